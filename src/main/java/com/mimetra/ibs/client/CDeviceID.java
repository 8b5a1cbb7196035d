/*
 * Builds a 16-byte device identifier from the static values given to SetBaseInfo, caches it, and
 * uses it as the key for DES2_Encrypt in BaseMD5. Both string getters and BaseMD5 go through
 * GetDeviceIDBase32. SetBaseInfo must run before the first lookup, because later calls to it do
 * not rebuild a cached identifier.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.util.Base32Util;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.Des2Util;

import java.security.MessageDigest;

public class CDeviceID {

	private static String DeviceID = "";
	private static String SerialNumber = "";
	private static String Manufacture = "";
	private static String deviceidbase32 = "";
	private static byte[] deviceidbase32bytes = null;

	public static void SetBaseInfo(String DeviceID, String SerialNumber,
			String Manufacture) {
		CDeviceID.DeviceID = DeviceID;
		CDeviceID.SerialNumber = SerialNumber;
		CDeviceID.Manufacture = Manufacture;
	}
	
	/**
	 * Writes the MD5 of all but the last 8 bytes of bData into bMD5. If the length is a multiple
	 * of 8, it then fills that tail with "DTPT" plus bufHead bytes 40–43 and encrypts bData in
	 * place with the device ID. bufHead needs at least 44 bytes and bData at least 8.
	 */
	public static void BaseMD5(byte[] bData, byte[] bMD5,  byte[] bufHead) {
		int len = bData.length;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(bData, 0, len - 8);
			System.arraycopy(md5.digest(), 0, bMD5, 0, 16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (len % 8 == 0) {
			byte[] bDeviceID = GetDeviceIDBase32();
			int i = len / 8 - 1;
			byte[] bTmpEncData = new byte[8];
			System.arraycopy(CommonUtil.GetBytes("DTPT"), 0, bTmpEncData, 0, 4);
			System.arraycopy(bufHead,40,bTmpEncData,4,4);
			System.arraycopy(bTmpEncData, 0, bData, len - 8, 8);
			Des2Util.DES2_Encrypt(bData, bData, bDeviceID);
		}
	}

	public static String GetStrDeviceIDNoSlash() {
		String s = "";
		try {
			s = "";
			if (deviceidbase32 != "" && deviceidbase32.length() == 16)
				s = deviceidbase32;
			else
				s = CommonUtil.GetString(GetDeviceIDBase32(), 0,
						GetDeviceIDBase32().length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return s;
	}
	
	public static String GetStrDeviceID() {
		String strDeviceID = GetStrDeviceIDNoSlash();
		return CommonUtil.addSlash(strDeviceID);
	}
	
	private static byte[] GetDeviceIDBase32() {
		byte[] bs = null;
		try {

			// Rebuilds only when no 16-byte cache exists. With an empty DeviceID nothing is cached
			// and null is returned.
			if (deviceidbase32bytes == null || deviceidbase32bytes.length != 16) {
				String baseDeviceID = BaseGetDeviceID();
				byte[] bDeviceID = baseDeviceID.getBytes();
				int iRes = bDeviceID.length;
				if (iRes > 0) {
					deviceidbase32bytes = Base32Util.encode(hash(bDeviceID))
							.getBytes();

					Manufacture = Manufacture.toLowerCase();
					byte deviceType = '9';
					if (Manufacture.indexOf("pitech") >= 0)
						deviceType = 'B';
					else if (Manufacture.indexOf("lenovo") >= 0)
						deviceType = 'C';
					else if (Manufacture.indexOf("huawei") >= 0)
						deviceType = 'D';
					else if (Manufacture.indexOf("alps") >= 0)
						deviceType = 'E';
					else if (DeviceID.equals("000000000000000")
							&& SerialNumber.equals("unknown"))
						deviceType = 'A';

					// The last two Base32 characters are overwritten with the manufacturer code
					// and a fixed 'A'.
					deviceidbase32bytes[14] = deviceType;
					deviceidbase32bytes[15] = 'A';

					bs = deviceidbase32bytes;
				}
			} else {
				bs = deviceidbase32bytes;
			}
		} catch (Exception e) {
		}
		return bs;
	}

	private static String BaseGetDeviceID() throws Exception {
		return (DeviceID == "" ? "" : DeviceID + SerialNumber);
	}

	/**
	 * XORs input byte i into output byte i mod 8 and puts the low 16 bits of the signed byte sum
	 * in bytes 8–9; for example, "AB" gives 0x41, 0x42 and then 0x83, 0x00.
	 */
	private static byte[] hash(byte[] bFrom) {
		int j = 0;
		byte[] bOut = new byte[10];
		for (int i = 0; i < bFrom.length; i++) {

			bOut[i - (i / 8) * 8] = (byte) (bOut[i - (i / 8) * 8] ^ bFrom[i]);
			j += bFrom[i];

		}
		bOut[8] = (byte) (j & 0xff);
		bOut[9] = (byte) ((j >> 8) & 0xff);
		return bOut;
	}

}
