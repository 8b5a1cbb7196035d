package com.mimetra.scannernet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.mimetra.scannernet.bean.ScannerHost;

import standin.BarcodeServer;

/**
 * The look-up broadcasts from every non-loopback address, so it runs in a child process inside a
 * network namespace of its own (unshare -rn) with lo and a veth pair as its only links.
 */
public class BarServiceUdpLookClientTest {

	/** In the namespace: the stand-in with its look-up answer, then the client's look-up. */
	public static void main(String[] args) throws Exception {
		BarcodeServer server = BarcodeServer.start(0);
		server.startLook();
		System.out.println("SERVICE " + server.getPort());
		for (ScannerHost host : BarServiceUdpLookClient.LookScanner())
			System.out.println("HOST " + host.Port + " " + host.IpList);
		System.exit(0);
	}

	@Test
	public void lookUpFindsServiceInNamespace() throws Exception {
		String net = "ip link set lo up && ip link add v0 type veth peer name v1"
				+ " && ip addr add 10.9.0.1/24 dev v0 && ip link set v0 up && ip link set v1 up"
				+ " && exec \"$0\" -cp \"$1\" " + getClass().getName();
		Process p = new ProcessBuilder("unshare", "-rn", "sh", "-c", net,
				System.getProperty("java.home") + "/bin/java", System.getProperty("java.class.path"))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());

		Matcher m = Pattern.compile("SERVICE (\\d+)").matcher(out);
		assertTrue(out, m.find());
		assertTrue(out, out.contains("HOST " + m.group(1) + " [127.0.0.1]"));
	}
}
