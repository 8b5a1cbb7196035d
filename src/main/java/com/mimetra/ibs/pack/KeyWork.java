/*
 * Runs a key-initialisation handshake over an already connected CTcpClient and, when the server
 * enables encryption, derives and stores a working key for the device. InitSecretKey sends one
 * fixed 40-byte request, then reads the reply field by field with WaitForRead and WaitBuffer,
 * checking each field before reading the next. Results land in CPack's static state (bSecret,
 * iSecretMode, htSecretKey). Failures return false with the reason in the static lastError, which
 * all callers share.
 */
package com.mimetra.ibs.pack;

import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.DesUtil;
import com.mimetra.ibs.util.IntWrapper;

public class KeyWork {

	public static String lastError;

	public static boolean InitSecretKey(CTcpClient tcpClient, String strClientID,
                                        String strDeviceID, int iTransCode) {
		boolean fRelt;
		if (tcpClient == null) {
			lastError = "未设置tcpClient";
			return false;
		}
		try {
			Bytebuffer bbInitKeyBuf = new Bytebuffer(1024);

			// The request is a 4-byte tag, then the device ID and client ID each zero-padded to 16
			// bytes, then the 4-byte transaction code: 4+16+16+4 = 40. An ID longer than 16 bytes
			// makes the padding size negative, which throws and ends in the catch.
			byte[] bfVersion = CommonUtil.GetBytes("IK12");
			bbInitKeyBuf.append(bfVersion);
			byte[] bfDeviceID = CommonUtil.GetBytes(strDeviceID);
			bbInitKeyBuf.append(bfDeviceID);
			bbInitKeyBuf.append(new byte[16 - bfDeviceID.length]);
			byte[] bfClientID = CommonUtil.GetBytes(strClientID);
			bbInitKeyBuf.append(bfClientID);
			bbInitKeyBuf.append(new byte[16 - bfClientID.length]);

            byte[] buffer = new byte[4];
			if (CPack.IntToByte(buffer, 0, iTransCode) < 0)
				return false;
			bbInitKeyBuf.append(buffer);


			byte[] bfEncKeyLen = new byte[4];

			if (tcpClient.SendBuffer(bbInitKeyBuf.getByteArray()) < 0) {
				lastError = tcpClient.strLastError;
				return false;
			}

			if (!tcpClient.WaitForRead()) {
				lastError = "等待请求/响应数据超时";
				return false;
			}

			if (tcpClient.WaitBuffer(bfVersion, 4, true) < 0) {
				lastError = tcpClient.strLastError;
				return false;
			}
			// The reply must echo the same tag; bfVersion is reused as the receive buffer.
			if (!CommonUtil.GetString(bfVersion, 0, bfVersion.length).equals("IK12")) {
				lastError = "密钥初始化服务端处理失败";
				return false;
			}

			bfDeviceID = new byte[16];
            if (tcpClient.WaitBuffer(bfDeviceID, 16, true) < 0) {
				lastError = tcpClient.strLastError;
				return false;
			}

			if (!CommonUtil.GetString(bfDeviceID, 0, bfDeviceID.length).equals(strDeviceID))
            {
                lastError = "应答报文客户端设备机器码不一致";
                return false;
            }

			//加密标志
			byte[] SecFlag = new byte[4];
			IntWrapper iSecFlag = new IntWrapper();
			if (tcpClient.WaitBuffer(SecFlag, 4, true) < 0) {
				lastError = tcpClient.strLastError;
				return false;
			}
			if (CPack.ByteToInt(SecFlag, 0, iSecFlag) < 0) {
				lastError = "接收数据转换错误";
				return false;
			}

			// A zero flag leaves encryption off and returns true without reading any key fields.
			CPack.bSecret = (iSecFlag.getValue() != 0);
			if (CPack.bSecret) {

				//加密密钥长度
				if (tcpClient.WaitBuffer(bfEncKeyLen, 4, true) < 0) {
					lastError = tcpClient.strLastError;
					return false;
				}
				IntWrapper iEncKeyLen = new IntWrapper();
				if (CPack.ByteToInt(bfEncKeyLen, 0, iEncKeyLen) < 0) {
					lastError = "接收数据转换错误";
					return false;
				}

				//加密密钥
				byte[] EncSecretKey = new byte[iEncKeyLen.getValue()];
				if (tcpClient.WaitBuffer(EncSecretKey, iEncKeyLen.getValue(), true) < 0) {
					lastError = tcpClient.strLastError;
					return false;
				}
				//工作密钥长度
				if (tcpClient.WaitBuffer(bfEncKeyLen, 4, true) < 0) {
					lastError = tcpClient.strLastError;
					return false;
				}
				IntWrapper iWorkKeyLen = new IntWrapper();
				if (CPack.ByteToInt(bfEncKeyLen, 0, iWorkKeyLen) < 0) {
					lastError = "接收数据转换错误";
					return false;
				}
				if (iWorkKeyLen.getValue() != 8) {
					lastError = "密钥长度错误";
					return false;
				}

				//工作密钥方式
				byte[] SecMode = new byte[4];
				if (tcpClient.WaitBuffer(SecMode, 4, true) < 0) {
					lastError = tcpClient.strLastError;
					return false;
				}

				IntWrapper iSecretMode = new IntWrapper();
				if (CPack.ByteToInt(SecMode, 0, iSecretMode) < 0) {
					lastError = "接收数据转换错误";
					return false;
				}
				if (iSecretMode.getValue() != 0) {
					lastError = "不支持的密钥方式";
					return false;
				}

				CPack.iSecretMode = iSecretMode.getValue();

				// 获取工作密钥
				byte[] byteKey = Key(strDeviceID).getBytes();
                byte[] SecretKey = new byte[iEncKeyLen.getValue()];
				System.arraycopy(EncSecretKey, 0, SecretKey, 0, SecretKey.length);
				DesUtil.LoopDes1(0, SecretKey, byteKey);

				if (CPack.htSecretKey.containsKey(strDeviceID))
					CPack.htSecretKey.remove(strDeviceID);

				CPack.htSecretKey.put(strDeviceID, SecretKey);
			}
			fRelt = true;
		} catch (Exception e) {
			lastError = "工作密钥获取失败!-"+e.toString();
			fRelt = false;
		}
		return fRelt;
	}

	/**
	 * Folds strKey into 8 chars: slot i starts at i, each char is added to slot i%8 and kept to a
	 * byte, then every slot is masked to 7 bits. Example: "AB" gives 65, 67, 2, 3, 4, 5, 6, 7, all
	 * below 128.
	 */
	private static String Key(String strKey) {

        char[] aKeyChar = new char[8];
		for (int i = 0; i < 8; i += 1) {
			aKeyChar[i] = (char) i;
        }
        char[] aChars = strKey.toCharArray();
		for (int i = 0; i < aChars.length; i += 1) {
			aKeyChar[i % 8] += aChars[i];
			aKeyChar[i % 8] &= 0xFF;
        }
		for (int i = 0; i < 8; i += 1) {
			aKeyChar[i] &= 0x7F;
        }

        String strNewKey = new String(aKeyChar);
		return strNewKey;
	}
}
