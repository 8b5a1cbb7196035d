/*
 * Plain JUnit tests of IBSFileTransfer against a local IbsServer, using 20000 seeded random bytes
 * as file content. Folder paths come from ClientService calls. Every progress value reported by
 * the transfer is recorded and compared as a whole sequence. The tests cover a block-wise download
 * and an upload, and a download of a file the server lacks. They also cover a download whose
 * server stops after the first block, which must leave no local file behind.
 */
package com.mimetra.ibs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.util.StringWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IbsServer;

public class IBSFileTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private IbsServer server;
    private final List<Integer> progress = new ArrayList<Integer>();
    private final IBSFileTransfer transfer = new IBSFileTransfer();
    private final byte[] data = new byte[20000]; // three blocks

    @Before
    public void setUp() throws Exception {
        server = IbsServer.start(0, tmp.newFolder("server"));
        IbsTestSupport.init(tmp.newFolder("ibs"), server.getPort());
        // A fixed seed gives the same content on every run, so a failing comparison can be
        // repeated.
        new Random(7).nextBytes(data);
        transfer.addProcessListener((mode, p, msg) -> progress.add(p));
    }

    @After
    public void tearDown() {
        server.stop();
        IbsTestSupport.restoreOut();
    }

    /**
     * Asks the server for a transfer folder with trancode and returns the named field, failing the
     * test if the call or the field lookup does not return 0.
     */
    private String path(int trancode, String field) {
        ClientService service = new ClientService();
        CPackClient rspn = new CPackClient(null);
        assertEquals(service.lastError, 0, service.SynCall(new CPackClient(trancode), rspn));
        StringWrapper path = new StringWrapper();
        assertEquals(0, rspn.GetPack(field, path));
        return path.getValue();
    }

    @Test
    public void downloadsTheServersFileInBlocks() throws Exception {
        Files.write(new File(server.getRoot(), "retail/download/MUSEDrugCode.db").toPath(), data);
        File local = new File(tmp.getRoot(), "MUSEDrugCodeDownLoad.db");
        ResultInfo r = transfer.ClientDownLoadFile(path(800015, "DownLoadPath"), local.getPath(), "MUSEDrugCode.db");
        assertTrue(r.GetMsg(), r.GetSuccess());
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        // One progress value per block, ending at 100.
        assertEquals(Arrays.asList(40, 81, 100), progress);
    }

    @Test
    public void uploadsTheFileWholeToTheServer() throws Exception {
        File local = tmp.newFile("bill1.xml");
        Files.write(local.toPath(), data);
        // The upload is given a null third argument; the file arrives under the server's
        // retail/upload folder with its own name.
        ResultInfo r = transfer.ClientUpLoadFile(path(800016, "UpLoadPath"), local.getPath(), null);
        assertTrue(r.GetMsg(), r.GetSuccess());
        assertArrayEquals(data, Files.readAllBytes(new File(server.getRoot(), "retail/upload/bill1.xml").toPath()));
        assertEquals(Arrays.asList(40, 81, 100), progress);
    }

    @Test
    public void missingFileFailsWithTheServersReason() {
        File local = new File(tmp.getRoot(), "operator.txt");
        // The folder is given directly without asking the server, and with a null third argument
        // the name in the message comes from the local path.
        ResultInfo r = transfer.ClientDownLoadFile("retail/download", local.getPath(), null);
        assertFalse(r.GetSuccess());
        assertEquals("下载文件operator.txt失败:服务器返回:文件不存在:operator.txt", r.GetMsg());
        // A failure reports progress -1 once, and no partial local file is left.
        assertEquals(Arrays.asList(-1), progress);
        assertFalse(local.exists());
    }

    @Test
    public void droppedConnectionFailsAndLeavesNoFile() throws Exception {
        Files.write(new File(server.getRoot(), "retail/download/corporations.xml").toPath(), data);
        // A second listener stops the server on the first progress report, so the transfer loses
        // its connection after the first of three blocks.
        transfer.addProcessListener((mode, p, msg) -> server.stop()); // drop after the first block
        File local = new File(tmp.getRoot(), "corporations.xml");
        ResultInfo r = transfer.ClientDownLoadFile("retail/download", local.getPath(), null);
        assertFalse(r.GetSuccess());
        // The prefix 下载文件corporations.xml失败: is 23 characters long, so a length above 24 needs at
        // least two characters of reason after it.
        assertTrue(r.GetMsg(), r.GetMsg().startsWith("下载文件corporations.xml失败:") && r.GetMsg().length() > 24);
        // Neither the target file nor a .tmp file beside it may remain after the failure.
        assertFalse(local.exists() || new File(local.getPath() + ".tmp").exists());
    }
}
