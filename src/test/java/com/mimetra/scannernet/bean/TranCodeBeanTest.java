/*
 * Packs an OK answer, strips its two length bytes, flips one bit in the byte before the last, and
 * checks that unpackClient refuses the frame with CLIENT_DCC_ERROR and leaves ret_mode empty.
 */
package com.mimetra.scannernet.bean;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TranCodeBeanTest {
	@Test
	public void answerWithBadChecksumIsRefused() {
		TranCodeBean answer = new TranCodeBean();
		answer.work_mode = TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER;
		answer.ret_mode = TranCodeBean.RET_MODE_OK;
		assertEquals(0, answer.pack());
		// unpackClient takes the frame without its length.
		byte[] body = Arrays.copyOfRange(answer.packBuffer, 2, answer.packBuffer.length);
		body[body.length - 2] ^= 1;

		TranCodeBean received = new TranCodeBean();
		assertEquals(TranCodeBean.CLIENT_DCC_ERROR, received.unpackClient(body));
		assertEquals("", received.ret_mode);
	}
}
