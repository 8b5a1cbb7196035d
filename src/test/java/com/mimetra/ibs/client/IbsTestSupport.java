package com.mimetra.ibs.client;

import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.android.AdbService;
import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.StringWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Sets the client up as the app does: ibsconfig.ini in the IBS folder, Config, CeClientFrameWork,
 * ADBWORK applied to AdbService; the server is the stand-in on 127.0.0.1.
 */
public final class IbsTestSupport {
    private static PrintStream out;

    private IbsTestSupport() {
    }

    public static void init(File ibsDir, int port) throws IOException {
        // CTcpClient.WaitForRead prints a line on every poll while it waits; keep it off the log.
        if (out == null) {
            out = System.out;
            System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        }
        CPack.htSecretKey.clear(); // a fresh start holds no work key
        CDeviceID.SetBaseInfo("860000000000001", "SN0001", "test");
        CommonUtil.SetCurrentDirectory(ibsDir.getPath());
        String ini = "[CONFIG]\nIPADDRESS=127.0.0.1\nPORT=" + port + "\nTIMEOUT=2\nCONNECT_TIMEOUT=2\n"
                + "SECRET=true\nSECRET_MODE=0\nADBWORK=false\nCLIENT_ID=test\nRESEND_TIMES=0\n";
        File file = new File(ibsDir, "ibsconfig.ini");
        Files.write(file.toPath(), ini.getBytes(Charset.forName("GB2312")));
        StringWrapper err = new StringWrapper();
        assertTrue(err.getValue(), Config.Init(file.getPath(), err));
        assertTrue(CeClientFrameWork.lastError, CeClientFrameWork.init());
        AdbService.getInstance().bAdbWork = Config.getInstance().bAdbwork;
    }

    public static void restoreOut() {
        if (out != null) {
            System.setOut(out);
            out = null;
        }
    }
}
