/*
 * Plain JUnit tests of ClientService.SynCall and KeyWork against a local IbsServer. They cover a
 * trancode the server refuses and a listener that never answers. They also cover a work key the
 * server does not share, a restarted server that no longer holds the key, and a key exchange with
 * a short device id. The work keys live in the static CPack.htSecretKey table under the device id
 * read in setUp, so tests that change it restore it.
 */
package com.mimetra.ibs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.pack.KeyWork;
import com.mimetra.ibs.util.StringWrapper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IbsServer;

/** Error paths of the packet protocol (CPackClient, KeyWork) as ClientService reports them. */
public class ClientServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private IbsServer server;
    private final ClientService service = new ClientService();
    private String deviceid;

    @Before
    public void setUp() throws Exception {
        server = IbsServer.start(0, tmp.newFolder("server"));
        IbsTestSupport.init(tmp.newFolder("ibs"), server.getPort());
        deviceid = CDeviceID.GetStrDeviceIDNoSlash();
    }

    @After
    public void tearDown() {
        server.stop();
        IbsTestSupport.restoreOut();
    }

    /**
     * Sends an empty request with the given trancode using CTcpClient's settings and returns
     * SynCall's code; any error text is left in service.lastError.
     */
    private int call(int trancode) {
        return service.SynCall(new CPackClient(trancode), new CPackClient(null));
    }

    @Test
    public void refusedCallGivesTheServersText() {
        // -2 marks a refusal the server answered; lastError holds its text after the server-reply
        // prefix.
        assertEquals(-2, call(SystemTrancode.CheckUpgrade));
        assertEquals("服务器返回:不支持的交易代码:911020", service.lastError);
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // Backlog 1 lets the client's connect complete while this socket never accepts or answers,
        // so SynCall waits out its timeout and returns -1.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        CTcpClient client = new CTcpClient();
        client.Connect("127.0.0.1", silent.getLocalPort());
        assertEquals(-1, service.SynCall(client, new CPackClient(800015), new CPackClient(null)));
        assertTrue(service.lastError, service.lastError.contains("等待请求/响应数据超时"));
        silent.close();
    }

    @Test
    public void staleWorkKeyFailsTheHashCheck() {
        assertEquals(service.lastError, 0, call(800015));
        // A first call has stored the device's work key; it is swapped for a different 8-byte key
        // the server does not share. The server then rejects the packet, and the entry is removed
        // so the static table does not affect other tests.
        CPack.htSecretKey.put(deviceid, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        assertEquals(-2, call(800015));
        assertEquals("服务器返回:工作密钥不一致，报文解密失败", service.lastError);
        CPack.htSecretKey.remove(deviceid);
    }

    @Test
    public void serverWithoutTheKeyMakesTheClientExchangeAgain() throws Exception {
        assertEquals(service.lastError, 0, call(800015));
        Object key = CPack.htSecretKey.get(deviceid);
        // A new server on the same root has the same files but no key for this device. The client
        // must run the key exchange again, which stores a new key object in place of the old one.
        IbsServer restarted = IbsServer.start(0, server.getRoot());
        CTcpClient.iPort = restarted.getPort();
        CPackClient rspn = new CPackClient(null);
        assertEquals(service.lastError, 0, service.SynCall(new CPackClient(211050), rspn));
        StringWrapper path = new StringWrapper();
        rspn.GetPack("UpLoadPath", path);
        assertEquals("wholesale/upload", path.getValue());
        assertNotSame(key, CPack.htSecretKey.get(deviceid));
        restarted.stop();
    }

    @Test
    public void keyExchangeTakesADeviceIdShorterThanSixteenBytes() {
        CTcpClient client = new CTcpClient();
        assertTrue(client.Connect("127.0.0.1", server.getPort()));
        boolean exchanged = KeyWork.InitSecretKey(client, "test", "DEVICE01", 800015);
        assertTrue(KeyWork.lastError, exchanged);
        // The 8-character device id is accepted, and the key stored under it is 8 bytes long.
        assertEquals(8, ((byte[]) CPack.htSecretKey.get("DEVICE01")).length);
        client.Close();
    }
}
