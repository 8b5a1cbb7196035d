/*
 * Plain JUnit test of ClientMQ delivery against a local IbsServer. A message given to
 * ClientService.MessageCall waits in the ClientMQ queue until startSender runs. The sender then
 * passes it to the server with its trancode and Text field intact.
 */
package com.mimetra.ibs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.util.StringWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IbsServer;

public class ClientMQTest {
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
        // ClientMQ is a singleton, so its sender is stopped here to keep it from running into
        // later tests.
        ClientMQ.getInstance().stopSender();
        server.stop();
        IbsTestSupport.restoreOut();
    }

    @Test
    public void queuedMessageIsDeliveredBySender() throws Exception {
        CPackClient msg = new CPackClient(SystemTrancode.ServiceMsgTest);
        msg.AddPack("Text", "盘点完成");
        assertTrue(new ClientService().MessageCall(msg));
        ClientMQ mq = ClientMQ.getInstance();
        // MessageCall only queues: one message waits and the server has received nothing before
        // startSender.
        assertEquals(1, mq.getMessageCount());
        assertTrue(server.messages.isEmpty());

        mq.startSender();
        for (int i = 0; i < 100 && mq.getMessageCount() > 0; i++)
            Thread.sleep(100);
        // popInfoList goes into the failure message to show what the sender logged if the queue
        // did not empty within the 10 s poll.
        assertEquals(String.valueOf(mq.popInfoList()), 0, mq.getMessageCount());
        CPack taken = server.messages.get(0);
        StringWrapper text = new StringWrapper();
        taken.GetPack("Text", text);
        assertEquals(SystemTrancode.ServiceMsgTest, taken.iTranCode);
        assertEquals("盘点完成", text.getValue());
    }
}
