package com.mimetra.ibs.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

	/**
	 * Encrypts the first 8 bytes of src with the first 8 bytes of key (single DES, no padding)
	 * into the first 8 bytes of dst; src and dst may be the same array. Returns false on failure.
	 */
	public static boolean encrypt(byte[] src, byte[] dst, byte[] key) {
		return desBlock(Cipher.ENCRYPT_MODE, src, 0, dst, 0, key);
	}

	/**
	 * Decrypts the first 8 bytes of src into dst, as encrypt does.
	 */
	public static boolean decrypt(byte[] src, byte[] dst, byte[] key) {
		return desBlock(Cipher.DECRYPT_MODE, src, 0, dst, 0, key);
	}

	/**
	 * Encrypts (mode 1) or decrypts (mode 0) data in place, 8 bytes at a time; a tail shorter than
	 * 8 bytes is left as it is.
	 */
	public static boolean LoopDes1(int mode, byte[] data, byte[] key) {
		int cipherMode = (mode == 1) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		try {
			Cipher cipher = getCipher(cipherMode, key);
			for (int i = 0; i + 8 <= data.length; i += 8) {
				cipher.doFinal(data, i, 8, data, i);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * MD5 of the whole buffer, 16 bytes.
	 */
	public static byte[] GetHash(byte[] data) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return md5.digest(data);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[16];
		}
	}

	private static boolean desBlock(int cipherMode, byte[] src, int srcPos,
			byte[] dst, int dstPos, byte[] key) {
		try {
			byte[] block = getCipher(cipherMode, key).doFinal(src, srcPos, 8);
			System.arraycopy(block, 0, dst, dstPos, 8);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static Cipher getCipher(int cipherMode, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(cipherMode, new SecretKeySpec(key, 0, 8, "DES"));
		return cipher;
	}
}
