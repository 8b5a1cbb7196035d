package com.mimetra.ibs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.client.CPackClient;
import com.mimetra.ibs.client.ClientService;
import com.mimetra.ibs.client.IbsTestSupport;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.StringWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IbsServer;

/** AdbService's USB tunnel; Robolectric for Build. The stand-in is the PC-side peer. */
@RunWith(RobolectricTestRunner.class)
public class AdbServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private IbsServer server;
    private final AdbService adb = AdbService.getInstance();

    @Before
    public void setUp() throws Exception {
        server = IbsServer.start(0, tmp.newFolder("server"));
        // PORT is not the stand-in's: a request can reach it only through the tunnel on PORT + 10000.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        free.close();
        IbsTestSupport.init(tmp.newFolder("ibs"), free.getLocalPort() - 10000);
        adb.bAdbWork = true; // ADBWORK on
        adb.Start();
    }

    @After
    public void tearDown() {
        adb.Stop();
        server.stop();
        IbsTestSupport.restoreOut();
    }

    @Test
    public void requestGoesThroughTheUsbTunnel() throws Exception {
        String device = null;
        for (int i = 0; i < 50 && device == null; i++) {
            try {
                device = server.connectTunnel(CTcpClient.iPort + 10000); // as adb forward would
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(device);
        assertTrue(device, device.startsWith("AndroidIbs|"));
        for (int i = 0; i < 50 && adb.getSocket() == null; i++)
            Thread.sleep(100);
        assertTrue(adb.strSeverMsg, adb.strSeverMsg.contains(IbsServer.HOST_NAME));

        ClientService service = new ClientService();
        CPackClient rspn = new CPackClient(null);
        assertEquals(service.lastError, 0, service.SynCall(new CPackClient(800016), rspn));
        assertEquals(2, service.whatSock);
        StringWrapper path = new StringWrapper();
        rspn.GetPack("UpLoadPath", path);
        assertEquals("retail/upload", path.getValue());
    }
}
