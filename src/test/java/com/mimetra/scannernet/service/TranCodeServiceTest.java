package com.mimetra.scannernet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mimetra.scannernet.bean.TranCodeBean;

import standin.BarcodeServer;

/** The PC barcode service jobs through PackClient / TranCodeService, against the stand-in. */
public class TranCodeServiceTest {
	static final String DRUG = "81000010000000000017";
	static final String EAN = "6901234567892";

	private BarcodeServer server;

	@Before
	public void setUp() throws Exception {
		server = BarcodeServer.start(0);
		PackClient.hostname = "127.0.0.1";
		PackClient.listenPort = server.getPort();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Fails on a nonzero iRet, with strLastError as the message, so callers only get beans from
	 * round trips that succeeded.
	 */
	static TranCodeBean send(String workMode, String drugNumber, String ean13) {
		TranCodeBean sendBean = new TranCodeBean();
		sendBean.work_mode = workMode;
		sendBean.drug_number = drugNumber;
		sendBean.ean13 = ean13;
		TrancodeResult result = new TrancodeResult();
		TranCodeService.SendTranCodeSync(sendBean, result);
		assertEquals(result.strLastError, 0, result.iRet);
		return result.receiveCodeBean;
	}

	@Test
	public void addedPairIsFoundBothWays() {
		assertEquals("1", send(TranCodeBean.WORK_MODE_INSERT_EAN13, DRUG, EAN).ret_mode);

		TranCodeBean byDrug = send(TranCodeBean.WORK_MODE_ASK_INFO_DRUG_NUMBER, DRUG, "");
		assertEquals("1", byDrug.ret_mode);
		assertEquals(EAN, byDrug.ean13);

		TranCodeBean byEan = send(TranCodeBean.WORK_MODE_ASK_INFO_EAN13, "", EAN);
		assertEquals("1", byEan.ret_mode);
		// The EAN lookup may give back a shorter drug number, so only a non-empty prefix of DRUG
		// is required.
		assertTrue(byEan.drug_number, byEan.drug_number.length() > 0 && DRUG.startsWith(byEan.drug_number));
	}

	@Test
	public void addingAnExistingPairAnswersExists() {
		send(TranCodeBean.WORK_MODE_INSERT_EAN13, DRUG, EAN);
		TranCodeBean again = send(TranCodeBean.WORK_MODE_INSERT_EAN13, DRUG, EAN);
		assertEquals(TranCodeBean.RET_MODE_TRAN_CODE_EXIST, again.ret_mode);
		assertTrue(again.err_msg.length() > 0);
	}

	@Test
	public void drugCodeConvertsInMode0() {
		send(TranCodeBean.WORK_MODE_INSERT_EAN13, DRUG, EAN);
		// BarScannerCodeActivity puts the scanned text in both fields.
		TranCodeBean r = send(TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER, DRUG, DRUG);
		assertEquals("1", r.ret_mode);
		assertEquals(EAN, r.ean13);
		assertEquals(Collections.singletonList(EAN), server.getSent());
	}

	@Test
	public void deletedPairNoLongerConverts() {
		send(TranCodeBean.WORK_MODE_INSERT_EAN13, DRUG, EAN);
		assertEquals("1", send(TranCodeBean.WORK_MODE_DELETE_EAN13, DRUG, EAN).ret_mode);
		TranCodeBean r = send(TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER, DRUG, "");
		assertEquals(TranCodeBean.RET_MODE_NO_TRAN_CODE, r.ret_mode);
		assertEquals("", r.ean13);
		assertTrue(server.getSent().isEmpty());
	}

	@Test
	public void ean13IsSentInMode1() {
		assertEquals("1", send(TranCodeBean.WORK_MODE_SEND_EAN13, EAN, EAN).ret_mode);
		assertEquals(Collections.singletonList(EAN), server.getSent());
	}

	@Test
	public void codeIsSentAsIsInMode2() {
		send(TranCodeBean.WORK_MODE_INSERT_EAN13, DRUG, EAN);
		TranCodeBean r = send(TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER_FORCE, DRUG, "");
		assertEquals("1", r.ret_mode);
		assertEquals(Collections.singletonList(DRUG), server.getSent());
	}

	@Test
	public void frameWithBadChecksumIsAnsweredWithPcDccError() {
		TranCodeBean sendBean = new TranCodeBean();
		sendBean.work_mode = TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER_FORCE;
		sendBean.drug_number = DRUG;
		assertEquals(0, sendBean.pack());
		// The bit is flipped after pack(), so the length bytes stay valid and the frame still
		// arrives, but its check fails before the service acts on it.
		sendBean.packBuffer[sendBean.packBuffer.length - 1] ^= 1;

		PackClient packClient = PackClient.getInstance();
		// SendAndReceive is called directly to see its return code, which send() would hide behind
		// its iRet assertion.
		assertEquals(TranCodeBean.PC_DCC_ERROR, packClient.SendAndReceive(sendBean, new TranCodeBean()));
		assertTrue(packClient.strLastError, packClient.strLastError.startsWith("电脑接收数据校验错误"));
		assertTrue(server.getSent().isEmpty());
	}

	@Test
	public void stoppedServiceShowsLinkDown() {
		ConnectResult up = new ConnectResult();
		TranCodeService.TestConnectSync(up);
		assertEquals(0, up.iRet);
		assertEquals("已建立网络连接", up.strWhatSock);

		// After stop, the same static host and port no longer answer, so the link test reports -1.
		server.stop();
		ConnectResult down = new ConnectResult();
		TranCodeService.TestConnectSync(down);
		assertEquals(-1, down.iRet);
		assertEquals("未建立连接", down.strWhatSock);
	}

	@Test
	public void answerAfterTheTimeoutLeavesTheTimedOutResults() throws Exception {
		// A service that starts its answer at once and ends it 3 s later, past 1 s timeouts.
		final ServerSocket slow = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(new Runnable() {
			public void run() {
				try (Socket s = slow.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Reads a two-byte length, low byte first (<< binds tighter than |), and then
					// that many request bytes; bytes 0x10 0x00 mean 16.
					in.readFully(new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8]);
					TranCodeBean answer = new TranCodeBean();
					answer.ret_mode = TranCodeBean.RET_MODE_OK;
					answer.ean13 = EAN;
					answer.pack();
					// Only the first byte goes out at once, so the client has started receiving
					// but cannot finish within its 1 s timeout.
					s.getOutputStream().write(answer.packBuffer, 0, 1);
					Thread.sleep(3000);
					s.getOutputStream().write(answer.packBuffer, 1, answer.packBuffer.length - 1);
				} catch (Exception e) {
				}
			}
		}).start();
		PackClient.getInstance(); // its first call sets both timeouts to 5 s
		PackClient.listenPort = slow.getLocalPort();
		// Set after getInstance, since that first call would put both back to 5.
		CTcpClient.dTimeOut = 1;
		CTcpClient.dConnTimeOut = 1;
		try {
			TranCodeBean sendBean = new TranCodeBean();
			sendBean.work_mode = TranCodeBean.WORK_MODE_ASK_INFO_DRUG_NUMBER;
			sendBean.drug_number = DRUG;
			TrancodeResult sent = new TrancodeResult();
			TranCodeService.SendTranCodeSync(sendBean, sent);
			// The link test waits behind the unanswered request and times out as well.
			ConnectResult link = new ConnectResult();
			TranCodeService.TestConnectSync(link);
			Thread.sleep(2500); // the answer is in and both calls' threads have ended

			assertEquals(-1, sent.iRet);
			assertEquals("连接超时", sent.strLastError);
			// The late answer carries EAN, so an empty ean13 shows the bytes that came after the
			// timeout were not written into the result.
			assertEquals("", sent.receiveCodeBean.ean13);
			assertEquals(-1, link.iRet);
			assertEquals("未建立连接", link.strWhatSock);
		} finally {
			// Puts back the 5 s values that getInstance sets, then closes the slow listener and
			// calls Release, so later tests do not inherit this setup.
			CTcpClient.dTimeOut = 5;
			CTcpClient.dConnTimeOut = 5;
			slow.close();
			PackClient.getInstance().Release();
		}
	}
}
