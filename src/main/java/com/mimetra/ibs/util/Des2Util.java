/*
 * Two-key triple DES. The first 8 key bytes form key1 and the next 8 form key2. Encryption runs
 * encrypt, decrypt, encrypt with key1, key2, key1, and decryption reverses it. lpKey must hold at
 * least 16 bytes, or arraycopy throws. The && chain stops at the first DesUtil step that returns
 * false.
 */
package com.mimetra.ibs.util;

public class Des2Util {

	public static boolean DES2_Encrypt(byte[] lpSour, byte[] lpDest,
			byte[] lpKey) {
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		System.arraycopy(lpKey, 0, key1, 0, 8);
		System.arraycopy(lpKey, 8, key2, 0, 8);

		return DesUtil.encrypt(lpSour, lpDest, key1)
				&& DesUtil.decrypt(lpDest, lpDest, key2)
				&& DesUtil.encrypt(lpDest, lpDest, key1);

	}

	public static boolean DES2_Decrypt(byte[] lpSour, byte[] lpDest,
			byte[] lpKey) {
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		System.arraycopy(lpKey, 0, key1, 0, 8);
		System.arraycopy(lpKey, 8, key2, 0, 8);
		return DesUtil.decrypt(lpSour, lpDest, key1)
				&& DesUtil.encrypt(lpDest, lpDest, key2)
				&& DesUtil.decrypt(lpDest, lpDest, key1);
	}
}
