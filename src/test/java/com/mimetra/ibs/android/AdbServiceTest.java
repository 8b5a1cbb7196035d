/*
 * Robolectric tests of AdbService's USB tunnel against a local IbsServer acting as the PC side.
 * setUp picks a free port for the tunnel and starts AdbService with bAdbWork set. The tests then
 * connect the server through the tunnel and check several things: that ClientService calls go
 * through it (whatSock 2), and that a peer sending a short greeting is disconnected. They also
 * check that a direct connection made first stays in use, and that the ClientMQ sender leaves the
 * tunnel open afterwards.
 */
package com.mimetra.ibs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.client.CPackClient;
import com.mimetra.ibs.client.ClientMQ;
import com.mimetra.ibs.client.ClientService;
import com.mimetra.ibs.client.IbsTestSupport;
import com.mimetra.ibs.client.SystemTrancode;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.StringWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
    /**
     * AdbService is shared through getInstance; tearDown stops it and the next setUp starts it
     * again.
     */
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
        // The sender on the shared ClientMQ is stopped before the tunnel so it does not keep
        // running into later tests.
        ClientMQ.getInstance().stopSender();
        adb.Stop();
        server.stop();
        IbsTestSupport.restoreOut();
    }

    /** The stand-in connects as adb forward would, once AdbService listens on devicePort. */
    private String tunnel(int devicePort) throws Exception {
        String device = null;
        // AdbService begins listening some time after Start, so the connect is retried up to 50
        // times, 100 ms apart, about 5 s, before a null result fails the test.
        for (int i = 0; i < 50 && device == null; i++) {
            try {
                device = server.connectTunnel(devicePort);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(device);
        return device;
    }

    @Test
    public void requestGoesThroughTheUsbTunnel() throws Exception {
        String device = tunnel(CTcpClient.iPort + 10000);
        assertTrue(device, device.startsWith("AndroidIbs|"));
        // getSocket can still be null just after the greeting, so it is polled for up to 5 s
        // before strServerMsg is checked.
        for (int i = 0; i < 50 && adb.getSocket() == null; i++)
            Thread.sleep(100);
        assertTrue(adb.strServerMsg, adb.strServerMsg.contains(IbsServer.HOST_NAME));

        ClientService service = new ClientService();
        CPackClient rspn = new CPackClient(null);
        assertEquals(service.lastError, 0, service.SynCall(new CPackClient(800016), rspn));
        // whatSock 2 marks a call carried by the tunnel; the race test expects 1 for a direct
        // connection.
        assertEquals(2, service.whatSock);
        StringWrapper path = new StringWrapper();
        rspn.GetPack("UpLoadPath", path);
        assertEquals("retail/upload", path.getValue());
    }

    @Test
    public void thePeerThatSendsNoWholeGreetingIsClosed() throws Exception {
        Socket peer = null;
        for (int i = 0; i < 50 && peer == null; i++) {
            try {
                peer = new Socket(InetAddress.getByName("127.0.0.1"), CTcpClient.iPort + 10000);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(peer);
        // Ten bytes are too few for a whole greeting, so the device side must close the connection
        // and read must return -1. The 5 s timeout turns a hang into a failure rather than a stuck
        // test.
        peer.getOutputStream().write(new byte[10]);
        peer.setSoTimeout(5000);
        assertEquals(-1, peer.getInputStream().read());
        peer.close();
    }

    @Test
    public void aDirectConnectThatWinsTheRaceStaysTheWinner() throws Exception {
        int devicePort = CTcpClient.iPort + 10000;
        // The wait for the listening socket comes first because iPort changes next, and the tunnel
        // has to be open on devicePort, computed from the old value.
        for (int i = 0; i < 50 && (adb.serverSocket == null || adb.serverSocket.isClosed()); i++)
            Thread.sleep(100); // listening on devicePort before the port changes
        CTcpClient.iPort = server.getPort(); // the direct connect succeeds too
        CTcpClient.dConnTimeOut = 6; // the adb side waits 3 s for a peer
        ClientService service = new ClientService();
        // With iPort now the server's port, getConnect reaches it directly, so whatSock is 1
        // before any adb peer exists.
        Socket direct = service.getConnect();
        assertEquals(1, service.whatSock);
        tunnel(devicePort); // the adb peer arrives while that wait goes on
        // The late tunnel peer is given up to 4 s to take over; whatSock must still be 1
        // afterwards.
        for (int i = 0; i < 40 && service.whatSock == 1; i++)
            Thread.sleep(100);
        assertEquals(1, service.whatSock);
        direct.close();
    }

    @Test
    public void theMessageSenderLeavesTheTunnelOpen() throws Exception {
        tunnel(CTcpClient.iPort + 10000);
        for (int i = 0; i < 50 && adb.getSocket() == null; i++)
            Thread.sleep(100);
        CPackClient msg = new CPackClient(SystemTrancode.ServiceMsgTest);
        msg.AddPack("Text", "盘点完成");
        ClientService service = new ClientService();
        // MessageCall only queues the message; it is delivered once the sender starts.
        assertTrue(service.MessageCall(msg));
        ClientMQ mq = ClientMQ.getInstance();
        mq.startSender();
        for (int i = 0; i < 100 && server.messages.isEmpty(); i++)
            Thread.sleep(100);
        assertEquals(1, server.messages.size());
        Thread.sleep(500); // the sender is done with its connection
        // A synchronous call made after the sender's delivery must still go through the tunnel,
        // showing the sender did not close it.
        assertEquals(service.lastError, 0, service.SynCall(new CPackClient(800016), new CPackClient(null)));
        assertEquals(2, service.whatSock);
    }
}
