package com.mimetra.ibs.util;

public class Base32Util {
	// 不含字母O和数字0、1、2，与Base32EditText接受的字符相同
	private static final String Base32 = "ABCDEFGHIJKLMNPQRSTUVWXYZ3456789";

	/**
	 * Five bits per character, most significant bit first; 10 bytes give 16 characters. A last
	 * group of fewer than five bits is filled with zero bits.
	 */
	public static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder((bytes.length * 8 + 4) / 5);
		int buffer = 0;
		int bitsLeft = 0;
		for (byte b : bytes) {
			buffer = (buffer << 8) | (b & 0xff);
			bitsLeft += 8;
			while (bitsLeft >= 5) {
				sb.append(Base32.charAt((buffer >> (bitsLeft - 5)) & 0x1f));
				bitsLeft -= 5;
			}
		}
		if (bitsLeft > 0) {
			sb.append(Base32.charAt((buffer << (5 - bitsLeft)) & 0x1f));
		}
		return sb.toString();
	}
}
