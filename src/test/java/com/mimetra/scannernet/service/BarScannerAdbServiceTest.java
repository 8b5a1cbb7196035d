package com.mimetra.scannernet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.mimetra.scannernet.bean.TranCodeBean;

import standin.BarcodeServer;

@RunWith(RobolectricTestRunner.class)
public class BarScannerAdbServiceTest {

	/** An app port with nothing on it whose port + 10000 is free for the app's listener. */
	private static int freeAppPort() throws IOException {
		while (true) {
			int port;
			try (ServerSocket ss = new ServerSocket(0)) {
				port = ss.getLocalPort() - 10000;
			}
			if (port <= 0)
				continue;
			try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
				continue;
			} catch (IOException refused) {
				return port;
			}
		}
	}

	/** The PC side connects as adb forward would, tried until the app listens (about 10 s at most). */
	private static String connectUsb(BarcodeServer server, int appPort) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				return server.connectUsb(appPort);
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end)
					throw notYet;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void requestGoesThroughUsbTunnel() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The listener runs only while the device is charging.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		int appPort = freeAppPort();
		BarcodeServer server = BarcodeServer.start(0);
		BarScannerAdbService.instance = null;
		BarScannerAdbService adb = BarScannerAdbService.getInstance();
		adb.StartMonitor(context, "Camera", "1.0", appPort);
		try {
			String greetingAnswer = connectUsb(server, appPort);
			assertTrue(greetingAnswer, greetingAnswer.startsWith("AndroidBarService|"));
			// adb forward reaches the device's loopback; no other host is let in.
			assertTrue(adb.serverSocket.getInetAddress().isLoopbackAddress());
			assertEquals(server.getPort() + "\r", adb.strServerMsg.substring(0, adb.strServerMsg.indexOf('\r') + 1));

			// Nothing listens on the app's port over the network: only the tunnel can answer.
			PackClient.hostname = "127.0.0.1";
			PackClient.listenPort = appPort;
			ConnectResult link = new ConnectResult();
			TranCodeService.TestConnectSync(link);
			assertEquals("已建立USB连接", link.strWhatSock);

			TranCodeServiceTest.send(TranCodeBean.WORK_MODE_INSERT_EAN13, TranCodeServiceTest.DRUG, TranCodeServiceTest.EAN);
			Thread.sleep(1500); // past one of the monitor's urgent-byte probes of the link
			TranCodeBean r = TranCodeServiceTest.send(TranCodeBean.WORK_MODE_ASK_INFO_DRUG_NUMBER, TranCodeServiceTest.DRUG, "");
			assertEquals("1", r.ret_mode);
			assertEquals(TranCodeServiceTest.EAN, r.ean13);
			assertEquals(2, PackClient.getInstance().whatSock);
		} finally {
			adb.StopMonitor();
			server.stop();
		}
	}

	@Test
	public void scannerGoneBeforeTheReplyLeavesTheListenerUsable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		int appPort = freeAppPort();
		BarcodeServer server = BarcodeServer.start(0);
		BarScannerAdbService.instance = null;
		BarScannerAdbService adb = BarScannerAdbService.getInstance();
		adb.StartMonitor(context, "Camera", "1.0", appPort);
		Socket idle = null;
		try {
			// A link without a greeting holds the listener for its 1 s wait, while a scanner
			// sends its greeting and resets the link before the app can answer.
			long end = System.currentTimeMillis() + 10000;
			while (idle == null) {
				try {
					idle = new Socket(InetAddress.getByName("127.0.0.1"), appPort + 10000);
				} catch (IOException notYet) {
					if (System.currentTimeMillis() > end)
						throw notYet;
					Thread.sleep(100);
				}
			}
			Socket gone = new Socket(InetAddress.getByName("127.0.0.1"), appPort + 10000);
			gone.getOutputStream().write(new byte[1024]);
			gone.setSoLinger(true, 0);
			gone.close();

			String greetingAnswer = connectUsb(server, appPort);
			assertTrue(greetingAnswer, greetingAnswer.startsWith("AndroidBarService|"));
		} finally {
			if (idle != null)
				idle.close();
			adb.StopMonitor();
			server.stop();
		}
	}
}
