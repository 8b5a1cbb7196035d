package com.mimetra.ibs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimetra.ibs.android.AdbService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IbsServer;

/**
 * The look-up broadcasts from every non-loopback address, so it runs in a child JVM inside a
 * network namespace of its own (unshare -rn) with loopback and a veth pair, never on the machine's
 * real interfaces.
 */
public class UdpLookClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lookUpFindsTheServerInsideANetworkNamespace() throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + "/bin/java";
        String net = "PATH=/usr/sbin:/sbin:$PATH; ip link set lo up && ip link add v0 type veth peer name v1"
                + " && ip addr add 10.9.9.1/24 dev v0 && ip link set v0 up && ip link set v1 up"
                + " && exec \"$0\" -cp \"$1\" " + UdpLookClientTest.class.getName() + " \"$2\"";
        File log = tmp.newFile("child.log");
        Process p = new ProcessBuilder("unshare", "-rn", "sh", "-c", net, java, cp, tmp.newFolder("server").getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        boolean done = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()));
        assertTrue(out, done);
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("FOUND true " + IbsServer.HOST_NAME + " [127.0.0.1]"));
    }

    /** The child, inside the namespace: the stand-in with its look-up responder, then LookIbs. */
    public static void main(String[] args) throws Exception {
        IbsServer server = IbsServer.start(0, new File(args[0]));
        server.startLook();
        AdbService.getInstance().bAdbWork = false;
        for (IbsHost h : UdpLookClient.LookIbs())
            System.out.println("FOUND " + (h.Port == server.getPort()) + " " + h.HostName + " " + h.IpList);
        System.exit(0);
    }
}
