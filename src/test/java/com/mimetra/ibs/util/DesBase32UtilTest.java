/*
 * Checks the DES, two-key DES and Base32 helpers against fixed byte vectors, and CommonUtil's date
 * strings against the system clock. hex turns the hex strings into bytes and concat joins keys and
 * blocks. The single-DES result CIPHER, fixed first for KEY and PLAIN, is then reused as the
 * expected output for the equal-halves two-key case and for every whole block of LoopDes1.
 */
package com.mimetra.ibs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DesBase32UtilTest {
	private static final byte[] KEY = hex("133457799BBCDFF1");
	private static final byte[] PLAIN = hex("0123456789ABCDEF");
	private static final byte[] CIPHER = hex("85E813540F0AB405");

	/**
	 * Parses two hex digits per byte, so "0E32" gives {0x0E, 0x32}; an odd-length string drops its
	 * last digit, and the byte cast turns values above 0x7F negative, e.g. "FF" gives -1.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/**
	 * Returns a new array holding a then b; copyOf pads the tail with zeros, which arraycopy then
	 * overwrites with b.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void desBlockMatchesKnownVectorAndDes2RoundTrips() {
		byte[] out = new byte[8];
		assertTrue(DesUtil.encrypt(PLAIN, out, KEY));
		assertArrayEquals(CIPHER, out);
		// The same array serves as input and output, so this also checks that decrypting in place
		// gives PLAIN back.
		assertTrue(DesUtil.decrypt(out, out, KEY));
		assertArrayEquals(PLAIN, out);

		// Two equal halves reduce the two-key triple DES to single DES.
		byte[] des2 = new byte[8];
		assertTrue(Des2Util.DES2_Encrypt(PLAIN, des2, concat(KEY, KEY)));
		assertArrayEquals(CIPHER, des2);

		// A second half unlike KEY must make the result differ from single DES, and decrypting
		// with the same 16-byte key must still restore PLAIN.
		byte[] key16 = concat(KEY, hex("0E329232EA6D0D73"));
		assertTrue(Des2Util.DES2_Encrypt(PLAIN, des2, key16));
		assertFalse(Arrays.equals(CIPHER, des2));
		assertTrue(Des2Util.DES2_Decrypt(des2, des2, key16));
		assertArrayEquals(PLAIN, des2);
	}

	@Test
	public void loopDes1WorksOnEveryWholeBlockInPlace() {
		// Three PLAIN blocks plus a 3-byte tail make 27 bytes, so only the first 24 form whole
		// blocks.
		byte[] data = concat(concat(concat(PLAIN, PLAIN), PLAIN), new byte[] { 1, 2, 3 });
		byte[] original = data.clone();
		// Mode 1 encrypts, as the CIPHER checks show; mode 0 below reverses it.
		DesUtil.LoopDes1(1, data, KEY);
		for (int i = 0; i < 3; i++)
			assertArrayEquals(CIPHER, Arrays.copyOfRange(data, i * 8, i * 8 + 8));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(data, 24, 27));
		DesUtil.LoopDes1(0, data, KEY);
		assertArrayEquals(original, data);
	}

	@Test
	public void base32GivesSixteenCharsMsbFirstOverDeviceAlphabet() {
		// Bits 00000 00001 ... 01111, then their complement 11111 11110 ... 10000.
		assertEquals("ABCDEFGHIJKLMNPQ", Base32Util.encode(hex("00443214C74254B635CF")));
		assertEquals("9876543ZYXWVUTSR", Base32Util.encode(hex("FFBBCDEB38BDAB49CA30")));
	}

	@Test
	public void timestampIsYearToSecondOnA24HourClockAndWeekDatesAreThisWeeksDays() {
		// Formats the time before the call and again after it, so a second boundary crossed during
		// the call still matches one of the two strings.
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		String before = f.format(new Date());
		String now = CommonUtil.GetCurDateTime();
		assertTrue(now, now.equals(before) || now.equals(f.format(new Date())));

		Calendar day = Calendar.getInstance();
		// Steps back to this week's Sunday: DAY_OF_WEEK runs from 1 (Sunday) to 7, so on a
		// Wednesday (4) it adds 1 - 4 = -3 days. Each DayOfWeek value, in declaration order, is
		// then paired with the next day.
		day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
		for (DayOfWeek dw : DayOfWeek.values()) {
			assertEquals(new SimpleDateFormat("yyyyMMdd").format(day.getTime()), CommonUtil.GetCurWeekDate(dw));
			day.add(Calendar.DATE, 1);
		}
	}
}
