/*
 * Plain JUnit test of ClientApi.CheckRegister against a local IbsServer that refuses registration.
 * The server check returns -1 with the server's refusal text. A following local check then returns
 * -2, because the typed code was kept but never confirmed.
 */
package com.mimetra.ibs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mimetra.ibs.util.BoolWrapper;
import com.mimetra.ibs.util.StringWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IbsServer;

public class ClientApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private IbsServer server;

    @Before
    public void setUp() throws Exception {
        server = IbsServer.start(0, tmp.newFolder("server"));
        IbsTestSupport.init(tmp.newFolder("ibs"), server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        IbsTestSupport.restoreOut();
    }

    @Test
    public void serverRefusesRegistration() {
        StringWrapper register = new StringWrapper();
        register.setValue("ABCD-EFGH-IJKL-MNPQ");
        StringWrapper appName = new StringWrapper();
        BoolWrapper onServer = new BoolWrapper();
        StringWrapper validity = new StringWrapper();
        StringWrapper err = new StringWrapper();
        // -1 means the server answered and refused; onServer stays false and err carries the
        // server's text after the fixed prefix.
        assertEquals(-1, ClientApi.CheckRegister(register, 0, appName, onServer, validity, err));
        assertFalse(onServer.getValue());
        assertEquals("服务器返回:" + IbsServer.REFUSED, err.getValue());
        // The typed code is kept locally, unconfirmed, so the local check still refuses.
        assertEquals(-2, ClientApi.CheckRegister(0, validity, err));
        assertEquals("未在服务器注册", err.getValue());
    }
}
