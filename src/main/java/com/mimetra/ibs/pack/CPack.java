/*
 * Builds and reads a binary message made of a name table and a data area, and parses a received
 * buffer into those fields. Each AddPack overload first calls AddPackName, which appends a
 * length-prefixed name followed by the current end offset of bytesData, then writes a type byte
 * and the value at that offset. GetPack overloads use getDataPos to find the first entry with a
 * matching name, check the type byte and decode the value. Integers are written little-endian in
 * sign-magnitude form by IntToByte and LongToByte and read back by ByteToInt and ByteToLong.
 * Methods report failure through negative return codes and the text in strLastError rather than by
 * throwing, and a static synchronized counter keeps client timestamps strictly increasing.
 */
package com.mimetra.ibs.pack;

import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.util.ByteArrayWrapper;
import com.mimetra.ibs.util.ByteTwoArrayWrapper;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.IntArrayWrapper;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.LongArrayWrapper;
import com.mimetra.ibs.util.LongWrapper;
import com.mimetra.ibs.util.StringArrayWrapper;
import com.mimetra.ibs.util.StringTwoArrayWrapper;
import com.mimetra.ibs.util.StringWrapper;

import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CPack {

	public PackVersion version;// 数据版本
	public String clientid;// 客户端编号
	public String deviceid;// 设备编号
	public PackType packtype;// 数据类型
	public int headLen;// 包头长度
	public int bodylen;// 报文主体长度
	public String timestamp;// 时间戳信息
	public int iTranCode;// 交易代码

	public int iNameSize;// 名称集合长度
	public byte[] bytesName;// 名称集合
	public int iDataSize;// 数据集合长度
	public byte[] bytesData;// 数据集合

	public CTcpClient tcpClient;// 通信管道

	protected byte[] lastPackarr;// 上一个数据包

	public String strLastError;// 错误信息
	public int iErrCode;// 错误代码

	public enum PackVersion {
		v10, v11, v12, v13
	}

	public enum PackType {
		Sync, Msg
	}

	/**
	 * Sets the transaction code but leaves tcpClient null, strLastError null and iErrCode 0, so
	 * strLastError reads null until a pack, lookup or parse call assigns it.
	 */
	public CPack(int transcode) {
		this.version = PackVersion.v12;
		this.clientid = "";
		this.deviceid = CDeviceID.GetStrDeviceIDNoSlash();
		this.packtype = PackType.Sync;
		this.headLen = 64;
		this.bodylen = 0;
		this.timestamp = "";
		this.iTranCode = -1;

		this.iNameSize = 0;
		this.bytesName = new byte[0];
		this.iDataSize = 0;
		this.bytesData = new byte[0];

		this.iTranCode = transcode;

		// Overwrites the empty string set above with the shared static client ID, which is null if
		// it was never assigned.
		this.clientid = clientid_client;
	}

	/**
	 * Like the transcode constructor but binds the channel and clears the error state; iTranCode
	 * stays -1 until it is set or parsed.
	 */
	public CPack(CTcpClient client) {
		this.version = PackVersion.v12;
		this.clientid = "";
		this.deviceid = CDeviceID.GetStrDeviceIDNoSlash();
		this.packtype = PackType.Sync;
		this.headLen = 64;
		this.bodylen = 0;
		this.timestamp = "";
		this.iTranCode = -1;

		this.iNameSize = 0;
		this.bytesName = new byte[0];
		this.iDataSize = 0;
		this.bytesData = new byte[0];

		tcpClient = client;
		strLastError = "";
		iErrCode = 0;

		this.clientid = clientid_client;

	}

	/**
	 * Only constructor whose client ID comes from the caller rather than from the static
	 * clientid_client.
	 */
	public CPack(CTcpClient client, String clientid) {
		this.version = PackVersion.v12;
		this.clientid = "";
		this.deviceid = CDeviceID.GetStrDeviceIDNoSlash();
		this.packtype = PackType.Sync;
		this.headLen = 64;
		this.bodylen = 0;
		this.timestamp = "";
		this.iTranCode = -1;

		this.iNameSize = 0;
		this.bytesName = new byte[0];
		this.iDataSize = 0;
		this.bytesData = new byte[0];

		tcpClient = client;
		this.clientid = clientid;

		strLastError = "";
		iErrCode = 0;
	}

	/**
	 * getErrString has text for 1000 through 1006; Success and AppErr have no case there and get
	 * the generic numbered form.
	 */
	public static class PackErrCode {
		public final static int Success = 0;
		public final static int UnknownPackErr = 1000;// 未知报文类型
		public final static int InitKeyErr = 1001;	// 初始化工作密钥失败
		public final static int NullKeyErr = 1002;	// 工作密钥未初始化
		public final static int DecPackErr = 1003;	// 工作密钥不一致，报文解密失败
		public final static int MD5Err = 1004;		// 报文MD5检查失败
		public final static int CliUNRegErr = 1005;	// 客户端未注册
		public final static int CliUNRegStop = 1006;// 客户端已停用
		public final static int AppErr = 1099;		// 应用处理失败
	}

	/**
	 * Example: 1004 yields the MD5 text, while 1099 (AppErr) or 0 has no case and yields
	 * 错误代码<1099> or 错误代码<0>.
	 */
	public String getErrString(int errcode) {
		String str = "";
		switch (errcode) {
		case PackErrCode.UnknownPackErr:
			str = "未知报文类型";
			break;
		case PackErrCode.InitKeyErr:
			str = "初始化工作密钥失败";
			break;
		case PackErrCode.NullKeyErr:
			str = "工作密钥未初始化";
			break;
		case PackErrCode.DecPackErr:
			str = "工作密钥不一致，报文解密失败";
			break;
		case PackErrCode.MD5Err:
			str = "报文MD5检查失败";
			break;
		case PackErrCode.CliUNRegErr:
			str = "客户端未注册";
			break;
		case PackErrCode.CliUNRegStop:
			str = "客户端已停用";
			break;
		default:
			str = "错误代码<" + Integer.toString(errcode) + ">";
			break;
		}

		return str;
	}

	public static boolean bSecret = true;// 使用工作密钥进行加密
	public static byte[] bytesSecretKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// 密钥

	public static int iKeyMode = 1;// 密钥管理模式
	public static int iSecretMode = 0;// 密钥管理模式

	public static Map htSecretKey = new HashMap();// 密钥集合
	public static int resendTimes = 0;// 重发次数

	public static String strDebugName = "debug.txt";

	/**
	 * Shared by every instance: the first two constructors copy it into clientid and getClientId
	 * encodes it, with a fixed fallback when it is null.
	 */
	public static String clientid_client;

	public static boolean serverFlag = false;

	/**
	 * Last millisecond value issued on the client path of getPackTimeStamp; it starts at
	 * class-load time, so the first client stamp is strictly later than that moment.
	 */
	private static long lastTicks = new Date().getTime();

	/**
	 * Sequence value appended to each timestamp; getPackTimeStamp keeps it in 0..255 so it fits in
	 * two hex digits.
	 */
	public static int iNumber = 0;

	protected static Object deslock = new Object();

	/**
	 * Every current constant has a case, so UNKNOW is returned only for a constant added without
	 * one.
	 */
	public String getVersionString(PackVersion version) {
		String s = "UNKNOW";
		switch (version) {
		case v10:
			s = "IP10";
			break;
		case v11:
			s = "IP11";
			break;
		case v12:
			s = "IP12";
			break;
		case v13:
			s = "IP13";
			break;
		}
		return s;
	}

	/**
	 * Copies only the identifying header fields, so a reply built from a request keeps its
	 * version, type, IDs and transaction code while the outpack's timestamp, name table and data
	 * are left as they were.
	 */
	public static void in2out(CPack inpack, CPack outpack) {
		outpack.version = inpack.version;// 数据版本
		outpack.packtype = inpack.packtype;// 数据类型
		outpack.clientid = inpack.clientid;// 客户端编号
		outpack.deviceid = inpack.deviceid;// 设备编号
		outpack.iTranCode = inpack.iTranCode;// 交易代码
	}

	/********************************************************************************************************************************
	 * 业务函数
	 ********************************************************************************************************************************/
	public static byte[] getClientId() throws UnsupportedEncodingException {
		// Encodes the shared client ID as GB2312 bytes, substituting a fixed ID when none has been
		// set.
		if (clientid_client != null) {
			return clientid_client.getBytes("GB2312");
		} else {
			return "123456".getBytes("GB2312");
		}
	}

	/**
	 * The parameter shadows the static serverFlag, so the caller decides which path is taken;
	 * being static synchronized, the method updates iNumber and lastTicks under one class-wide
	 * lock.
	 */
	protected static synchronized byte[] getPackTimeStamp(boolean serverFlag)
			throws UnsupportedEncodingException {
		long curticks = (new Date()).getTime();
		// Incremented before use and wrapped after 255, so successive values run 1, 2, ..., 255,
		// 0, 1, and so on.
		iNumber++;
		if (iNumber > 255) {
			iNumber = 0;
		}

		// On the client path a stamp is forced strictly above the previous one: if two calls land
		// in the same millisecond 1000, the second gets 1001 and lastTicks becomes 1001.
		if (serverFlag == false) {// 客户端，调整发送时间戳
			if (curticks <= lastTicks) {
				curticks = lastTicks + 1;
			}
			lastTicks = curticks;
		}

		// Sixteen hex digits of milliseconds plus two of the counter give 18 characters, the width
		// ParsePack reads for the timestamp; millis 0x18F with counter 5 gives 000000000000018F05.
		return String.format("%016X%02X", curticks, iNumber).getBytes("GB2312");
	}

	/**
	 * Appends one name-table entry: a length byte, the encoded name, then a 4-byte offset equal to
	 * the current iDataSize, which is where the caller writes the value's type byte next. It must
	 * run before the data write so that the offset points at that type byte.
	 */
	private int AddPackName(String strName) {
		int iRetCode = 0;

		strLastError = "没有错误";
		try {
			byte[] tmpByte;

			// v12 and v13 encode names as GB2312, older versions as GBK; the 255-byte cap exists
			// because the length is stored in a single byte.
			if (version == PackVersion.v12 || version == PackVersion.v13) {
				tmpByte = strName.getBytes("GB2312");
				if (tmpByte.length > 255) {
					strLastError = "名称长度超出255个字节";
					return -1;
				}
			} else {
				tmpByte = strName.getBytes("GBK");
				if (tmpByte.length > 255) {
					strLastError = "名称长度超出255个字节";
					return -1;
				}
			}

			// Grows the table by 1 length byte, the name bytes and a 4-byte offset. For a 3-byte
			// name added to an empty table that is 8 bytes: length at 0, name at 1..3, offset at
			// 4..7, leaving iNameSize at 8.
			bytesName = ResetLen(bytesName, iNameSize + tmpByte.length + 4 + 1);
			bytesName[iNameSize] = (byte) tmpByte.length;
			iNameSize++;
			System.arraycopy(tmpByte, 0, bytesName, iNameSize, tmpByte.length);
			iNameSize += tmpByte.length;

			iRetCode = IntToByte(bytesName, iNameSize, iDataSize);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iNameSize += 4;
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 0：整数
	public int AddPack(String strName, int xValue) {
		// Writes type 0 followed by a 4-byte value, 5 bytes in all; the name entry added first
		// records the offset of the type byte.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode >= 0) {
				bytesData = ResetLen(bytesData, iDataSize + 4 + 1);
				bytesData[iDataSize] = (byte) 0;
				iDataSize++;

				iRetCode = IntToByte(bytesData, iDataSize, xValue);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataSize += 4;
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 100：整型数组
	public int AddPack(String strName, int[] xValue) {
		// Type 100 layout: type byte, 4-byte count, then count 4-byte values, so three ints take
		// 1+4+12 = 17 bytes.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}

			// This local count shadows the static iNumber, so packing an array leaves the
			// timestamp counter untouched.
			int iNumber = xValue.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1 + iNumber * 4);
			bytesData[iDataSize] = (byte) 100;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			for (int k = 0; k < iNumber; k++) {
				iRetCode = IntToByte(bytesData, iDataSize, xValue[k]);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataSize += 4;
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 1：长整数
	public int AddPack(String strName, long xValue) {
		// Type 1 layout: type byte then an 8-byte sign-magnitude long, 9 bytes in all.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			bytesData = ResetLen(bytesData, iDataSize + 8 + 1);
			bytesData[iDataSize] = (byte) 1;
			iDataSize++;

			iRetCode = LongToByte(bytesData, iDataSize, xValue);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 8;
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 101：长整型数组
	public int AddPack(String strName, long[] xValue) {
		// Type 101 layout: type byte, 4-byte count, then 8 bytes per element; two longs take
		// 1+4+16 = 21 bytes.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			int iNumber = xValue.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1 + iNumber * 8);
			bytesData[iDataSize] = (byte) 101;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			for (int k = 0; k < iNumber; k++) {
				iRetCode = LongToByte(bytesData, iDataSize, xValue[k]);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataSize += 8;
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 2：字节数组
	public int AddPack(String strName, byte[] xValue) {
		// Type 2 layout: type byte, 4-byte length, raw bytes; an empty array still writes 5 bytes
		// with length 0.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			int iValueLen = xValue.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1 + iValueLen);
			bytesData[iDataSize] = (byte) 2;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iValueLen);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			System.arraycopy(xValue, 0, bytesData, iDataSize, iValueLen);
			iDataSize += iValueLen;
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 102：二维字节数组
	public int AddPack(String strName, byte[][] xValue) {
		// Type 102 layout: type byte and a 4-byte row count, then for each row a 4-byte length and
		// its bytes. The buffer grows once for the header and again per row, because each row's
		// size is known only inside the loop.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			int iNumber = xValue.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1);
			bytesData[iDataSize] = (byte) 102;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			for (int k = 0; k < iNumber; k++) {
				int iValueLen = xValue[k].length;
				bytesData = ResetLen(bytesData, iDataSize + 4 + iValueLen);

				iRetCode = IntToByte(bytesData, iDataSize, iValueLen);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataSize += 4;

				System.arraycopy(xValue[k], 0, bytesData, iDataSize, iValueLen);
				iDataSize += iValueLen;
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 3：字符串
	public int AddPack(String strName, String xValue) {
		// Type 3 layout: type byte, 4-byte length, encoded bytes; the length counts bytes after
		// encoding, not characters.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byte[] tmpByte;

			// Same version rule as for names: GB2312 for v12 and v13, GBK otherwise.
			if (version == PackVersion.v12 || version == PackVersion.v13) {
				tmpByte = xValue.getBytes("GB2312");
			} else {
				tmpByte = xValue.getBytes("GBK");
			}

			int iValueLen = tmpByte.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1 + iValueLen);
			bytesData[iDataSize] = (byte) 3;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iValueLen);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			System.arraycopy(tmpByte, 0, bytesData, iDataSize, iValueLen);
			iDataSize += iValueLen;
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 103：字符串数组
	public int AddPack(String strName, String[] xValue) {
		// Type 103 layout: type byte, 4-byte count, then a 4-byte length and the encoded bytes per
		// string; {"a","bc"} with one byte per character takes 1+4+(4+1)+(4+2) = 16 bytes.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			int iNumber = xValue.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1);
			bytesData[iDataSize] = (byte) 103;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			for (int k = 0; k < iNumber; k++) {
				byte[] tmpByte;

				if (version == PackVersion.v12 || version == PackVersion.v13) {
					tmpByte = xValue[k].getBytes("GB2312");
				} else {
					tmpByte = xValue[k].getBytes("GBK");
				}

				int iValueLen = tmpByte.length;
				bytesData = ResetLen(bytesData, iDataSize + 4 + iValueLen);

				iRetCode = IntToByte(bytesData, iDataSize, iValueLen);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataSize += 4;

				System.arraycopy(tmpByte, 0, bytesData, iDataSize, iValueLen);
				iDataSize += iValueLen;
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	// 类型码 -53：字符串矩阵
	public int AddPack(String strName, String[][] xValue) {
		// Type -53 layout: type byte, 4-byte row count, and per row a 4-byte column count followed
		// by length-prefixed encoded strings; rows may differ in length.
		int iRetCode = 0;

		try {
			iRetCode = AddPackName(strName);
			if (iRetCode < 0) {
				return iRetCode;
			}
			int iNumber = xValue.length;
			bytesData = ResetLen(bytesData, iDataSize + 4 + 1);
			bytesData[iDataSize] = (byte) -53;
			iDataSize++;

			iRetCode = IntToByte(bytesData, iDataSize, iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataSize += 4;

			for (int k = 0; k < iNumber; k++) {
				int jNumber = xValue[k].length;
				bytesData = ResetLen(bytesData, iDataSize + 4);

				iRetCode = IntToByte(bytesData, iDataSize, jNumber);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataSize += 4;

				for (int j = 0; j < jNumber; j++) {
					byte[] tmpByte;

					if (version == PackVersion.v12
							|| version == PackVersion.v13) {
						tmpByte = xValue[k][j].getBytes("GB2312");
					} else {
						tmpByte = xValue[k][j].getBytes("GBK");
					}

					int iValueLen = tmpByte.length;
					bytesData = ResetLen(bytesData, iDataSize + 4 + iValueLen);

					iRetCode = IntToByte(bytesData, iDataSize, iValueLen);
					if (iRetCode < 0) {
						return iRetCode;
					}
					iDataSize += 4;

					System.arraycopy(tmpByte, 0, bytesData, iDataSize,
							iValueLen);
					iDataSize += iValueLen;
				}
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "打包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Scans the name table from the start, reading each length byte, name and 4-byte offset.
	 * Returns 0 with the offset of the matching entry's type byte, -1 if no name matches, or -3 on
	 * an exception. The first match wins, so a name added twice resolves to its earlier value.
	 */
	private int getDataPos(String strName, IntWrapper iDataPos) {
		int iRetCode = 0;

		strLastError = "没有错误";
		iDataPos.setValue(0);

		try {
			int iNamePos = 0, iNameLen = 0;
			String strTmpName;

			while (iNamePos < iNameSize) {
				// 名称长度按无符号字节读取
				iNameLen = bytesName[iNamePos] & 0xff;
				iNamePos += 1;

				strTmpName = CommonUtil.GetString(bytesName, iNamePos,
						iNameLen);
				iNamePos += iNameLen;

				if (strTmpName.equals(strName)) {
					// The offset follows the name directly; the += 4 below only steps past it for
					// entries that do not match.
					iRetCode = ByteToInt(bytesName, iNamePos, iDataPos);
					if (iRetCode < 0) {
						return iRetCode;
					}
					return 0;
				}

				iNamePos += 4;
			}
			strLastError = "解包数据名称不存在,数据名:" + strName;
			iRetCode = -1;
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据名解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;

	}

	/**
	 * Resets the output to 0 first, so a caller sees 0 whenever lookup or decoding fails; returns
	 * -2 when the name exists but its type byte is not 0.
	 */
	public int GetPack(String strName, IntWrapper xValue) {
		int iRetCode = 0;

		xValue.setValue(0);
		strLastError = "没有错误";

		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			// The offset from the name table points at the type byte; an offset outside bytesData
			// throws and is reported as -3.
			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) 0) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), xValue);
			if (iRetCode < 0) {
				return iRetCode;
			}
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Unlike the scalar overloads this does not reset xValue, so on an early failure it keeps
	 * whatever it held before the call.
	 */
	public int GetPack(String strName, IntArrayWrapper xValue) {
		int iRetCode = 0;

		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) 100) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iNumber = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 4);

			// Checks that count times 4 bytes remain before allocating, so a count such as
			// 0x7FFFFFFF read from a short buffer is rejected with -3 before any array is created.
			if (!isLenInRange(bytesData, iDataPos.getValue(), iNumber.getValue(), 4)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			xValue.setValue(new Integer[iNumber.getValue()]);
			for (int i = 0; i < iNumber.getValue(); i++) {
				IntWrapper iwxValue = new IntWrapper();
				iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iwxValue);
				xValue.getValue()[i] = iwxValue.getValue();
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataPos.setValue(iDataPos.getValue() + 4);
			}
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Decodes type 1 as eight sign-magnitude bytes after the type byte; xValue is preset to 0L, so
	 * any failure leaves it at zero.
	 */
	public int GetPack(String strName, LongWrapper xValue) {
		int iRetCode = 0;

		xValue.setValue(0L);
		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byteType = bytesData[iDataPos.getValue()];

			if (byteType != (byte) 1) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			iRetCode = ByteToLong(bytesData, iDataPos.getValue(), xValue);
			if (iRetCode < 0) {
				return iRetCode;
			}
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Same layout as type 100 but with 8 bytes per element, so the range check uses unit 8.
	 */
	public int GetPack(String strName, LongArrayWrapper xValue) {
		int iRetCode = 0;

		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) 101) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iNumber = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 4);

			if (!isLenInRange(bytesData, iDataPos.getValue(), iNumber.getValue(), 8)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			xValue.setValue(new Long[iNumber.getValue()]);
			for (int i = 0; i < iNumber.getValue(); i++) {
				LongWrapper xwValue = new LongWrapper();
				iRetCode = ByteToLong(bytesData, iDataPos.getValue(), xwValue);
				xValue.getValue()[i] = xwValue.getValue();
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataPos.setValue(iDataPos.getValue() + 8);
			}
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Copies exactly the declared length after confirming it lies within bytesData; a zero length
	 * yields an empty array.
	 */
	public int GetPack(String strName, ByteArrayWrapper xValue) {
		int iRetCode = 0;

		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}

			byteType = bytesData[iDataPos.getValue()];

			if (byteType != (byte) 2) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}

			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iValueLen = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iValueLen);

			if (iRetCode < 0) {

				return iRetCode;

			}

			iDataPos.setValue(iDataPos.getValue() + 4);

			if (!isLenInRange(bytesData, iDataPos.getValue(), iValueLen.getValue(), 1)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			xValue.setValue(new byte[iValueLen.getValue()]);

			System.arraycopy(bytesData, iDataPos.getValue(), xValue.getValue(),
					0, iValueLen.getValue());

		} catch (Exception e) {

			iRetCode = -3;

			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * The outer check uses unit 4 because each row takes at least its 4-byte length prefix; each
	 * row's bytes are then checked separately before copying.
	 */
	public int GetPack(String strName, ByteTwoArrayWrapper xValue) {
		int iRetCode = 0;

		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) 102) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iNumber = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 4);

			if (!isLenInRange(bytesData, iDataPos.getValue(), iNumber.getValue(), 4)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			xValue.setValue(new Byte[iNumber.getValue()][]);
			IntWrapper iValueLen = new IntWrapper();
			for (int i = 0; i < iNumber.getValue(); i++) {
				iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iValueLen);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataPos.setValue(iDataPos.getValue() + 4);

				if (!isLenInRange(bytesData, iDataPos.getValue(), iValueLen.getValue(), 1)) {
					strLastError = "数据解包错误,数据名:" + strName;
					return -3;
				}
				xValue.getValue()[i] = new Byte[iValueLen.getValue()];
				// byte[] 不能直接复制到 Byte[]，逐个装箱
				for (int n = 0; n < iValueLen.getValue(); n++) {
					xValue.getValue()[i][n] = bytesData[iDataPos.getValue() + n];
				}
				iDataPos.setValue(iDataPos.getValue() + iValueLen.getValue());
			}
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Bytes are copied out and turned into text by CommonUtil.GetString, whichever encoding the
	 * version selected when packing.
	 */
	public int GetPack(String strName, StringWrapper xValue) {
		int iRetCode = 0;

		xValue.setValue("");
		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) 3) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iValueLen = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iValueLen);
			if (iRetCode < 0) {

				return iRetCode;

			}
			iDataPos.setValue(iDataPos.getValue() + 4);

			if (!isLenInRange(bytesData, iDataPos.getValue(), iValueLen.getValue(), 1)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			byte[] tmpByte = new byte[iValueLen.getValue()];
			for (int i = 0; i < iValueLen.getValue(); i++) {
				tmpByte[i] = bytesData[iDataPos.getValue() + i];
			}

			xValue.setValue(CommonUtil.GetString(tmpByte, 0, tmpByte.length));// 进行转码
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Presets an empty array so a failed lookup returns no earlier strings; if an element fails
	 * after allocation, the array keeps the strings already decoded and null in the remaining
	 * slots.
	 */
	public int GetPack(String strName, StringArrayWrapper xValue) {
		int iRetCode = 0;

		xValue.setValue(new String[0]);
		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}

			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) 103) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iNumber = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 4);

			IntWrapper iValueLen = new IntWrapper();
			if (!isLenInRange(bytesData, iDataPos.getValue(), iNumber.getValue(), 4)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			xValue.setValue(new String[iNumber.getValue()]);
			for (int i = 0; i < iNumber.getValue(); i++) {
				iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iValueLen);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataPos.setValue(iDataPos.getValue() + 4);

				if (!isLenInRange(bytesData, iDataPos.getValue(), iValueLen.getValue(), 1)) {
					strLastError = "数据解包错误,数据名:" + strName;
					return -3;
				}
				byte[] tmpByte = new byte[iValueLen.getValue()];
				for (int n = 0; n < iValueLen.getValue(); n++) {
					tmpByte[n] = bytesData[iDataPos.getValue() + n];
				}
				xValue.getValue()[i] = CommonUtil.GetString(tmpByte, 0,
						tmpByte.length);// 进行编码转换

				iDataPos.setValue(iDataPos.getValue() + iValueLen.getValue());
			}
		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * Three levels of range checks: the row count and each column count assume at least 4 bytes
	 * per item, and each string's byte length is checked before its bytes are read.
	 */
	public int GetPack(String strName, StringTwoArrayWrapper xValue) {
		int iRetCode = 0;

		strLastError = "没有错误";
		IntWrapper iDataPos = new IntWrapper();
		try {
			byte byteType;

			iRetCode = getDataPos(strName, iDataPos);
			if (iRetCode < 0) {
				return iRetCode;
			}
			byteType = bytesData[iDataPos.getValue()];
			if (byteType != (byte) -53) {
				strLastError = "解包数据类型错误,数据名:" + strName;
				iRetCode = -2;
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 1);

			IntWrapper iNumber = new IntWrapper();
			iRetCode = ByteToInt(bytesData, iDataPos.getValue(), iNumber);
			if (iRetCode < 0) {
				return iRetCode;
			}
			iDataPos.setValue(iDataPos.getValue() + 4);

			IntWrapper iValueLen = new IntWrapper();
			if (!isLenInRange(bytesData, iDataPos.getValue(), iNumber.getValue(), 4)) {
				strLastError = "数据解包错误,数据名:" + strName;
				return -3;
			}
			xValue.setValue(new String[iNumber.getValue()][]);
			for (int i = 0; i < iNumber.getValue(); i++) {
				IntWrapper jNumber = new IntWrapper();
				iRetCode = ByteToInt(bytesData, iDataPos.getValue(), jNumber);
				if (iRetCode < 0) {
					return iRetCode;
				}
				iDataPos.setValue(iDataPos.getValue() + 4);

				if (!isLenInRange(bytesData, iDataPos.getValue(), jNumber.getValue(), 4)) {
					strLastError = "数据解包错误,数据名:" + strName;
					return -3;
				}
				String[] strTmp = new String[jNumber.getValue()];
				for (int j = 0; j < jNumber.getValue(); j++) {
					iRetCode = ByteToInt(bytesData, iDataPos.getValue(),
							iValueLen);
					if (iRetCode < 0) {
						return iRetCode;
					}
					iDataPos.setValue(iDataPos.getValue() + 4);

					if (!isLenInRange(bytesData, iDataPos.getValue(), iValueLen.getValue(), 1)) {
						strLastError = "数据解包错误,数据名:" + strName;
						return -3;
					}
					byte[] tmpByte = new byte[iValueLen.getValue()];
					for (int n = 0; n < iValueLen.getValue(); n++) {
						tmpByte[n] = bytesData[iDataPos.getValue() + n];
					}
					strTmp[j] = CommonUtil.GetString(tmpByte, 0, tmpByte.length);
					iDataPos
							.setValue(iDataPos.getValue() + iValueLen.getValue());
				}

				xValue.getValue()[i] = strTmp;
			}

		} catch (Exception e) {
			iRetCode = -3;
			strLastError = "数据解包错误,数据名:" + strName + " 系统信息:" + e.toString();
		}

		return iRetCode;
	}

	/**
	 * True when iCount items of iUnit bytes fit between iPos and the end of buf. The product is
	 * taken as a long so that, for example, 600,000,000 times 4 does not wrap to a negative int
	 * and pass the test.
	 */
	private static boolean isLenInRange(byte[] buf, int iPos, int iCount, int iUnit) {
		return iCount >= 0 && iPos >= 0 && iPos <= buf.length
				&& (long) iCount * iUnit <= buf.length - iPos;
	}

	/**
	 * Returns a new array of exactly iLength bytes with the old content copied in, truncated if
	 * iLength is smaller; callers must reassign their field to the result. Because each append
	 * grows the buffer by one record, every append copies the whole buffer.
	 */
	private byte[] ResetLen(byte[] bytesBuffer, int iLength) {
		byte[] newBuffer = new byte[iLength];
		int iCopyLength = bytesBuffer.length;
		if (iCopyLength > iLength) {
			iCopyLength = iLength;
		}
		System.arraycopy(bytesBuffer, 0, newBuffer, 0, iCopyLength);

		return newBuffer;
	}

	/**
	 * Reads four little-endian bytes in which the top bit of the fourth byte is a sign flag, not
	 * two's complement: 05 00 00 80 gives -5 and 2C 01 00 00 gives 300. Returns -1 without
	 * touching iwValue if the four bytes run past the array.
	 */
	public static int ByteToInt(byte[] bytesTo, int iFrom, IntWrapper iwValue) {
		int iValue = -1;

		try {
			int[] iBuffer = new int[4];

			for (int k = 0; k < 4; k++) {
				iBuffer[k] = bytesTo[k + iFrom] & 0xff;
			}

			if (iBuffer[3] > 127) {
				iValue = -(iBuffer[0] + (iBuffer[1] + (iBuffer[2] + (iBuffer[3] - 0x80) * 256) * 256) * 256);
			} else {
				iValue = iBuffer[0] + (iBuffer[1] + (iBuffer[2] + iBuffer[3] * 256) * 256) * 256;
			}
		} catch (Exception e) {
			return -1;
		}

		iwValue.setValue(iValue);

		return 0;
	}

	/**
	 * Inverse of ByteToInt: negative values are stored as their magnitude with 0x80 set in the
	 * last byte, so -5 becomes 05 00 00 80. Returns -1 when fewer than four bytes remain at iFrom;
	 * bytes written before that point stay written.
	 */
	public static int IntToByte(byte[] bytesTo, int iFrom, int iValue) {
		int iRetCode = -1;
		try {
			if (iValue < 0) {
				int iAbs = -iValue;

				bytesTo[iFrom] = (byte) (iAbs & 0xff);
				bytesTo[iFrom + 1] = (byte) ((iAbs >> 8) & 0xff);
				bytesTo[iFrom + 2] = (byte) ((iAbs >> 16) & 0xff);
				bytesTo[iFrom + 3] = (byte) (((iAbs >> 24) | 0x80) & 0xff);
			} else {
				bytesTo[iFrom] = (byte) (iValue & 0xff);
				bytesTo[iFrom + 1] = (byte) ((iValue >> 8) & 0xff);
				bytesTo[iFrom + 2] = (byte) ((iValue >> 16) & 0xff);
				bytesTo[iFrom + 3] = (byte) ((iValue >> 24) & 0xff);
			}
			iRetCode = 0;
		} catch (Exception e) {
		}

		return iRetCode;
	}

	/**
	 * Eight-byte form of ByteToInt with the sign flag in the top bit of the eighth byte; each byte
	 * is widened to long before the multiplications.
	 */
	public static int ByteToLong(byte[] bytesTo, int iFrom, LongWrapper iwValue) {
		int iRetCode = -1;
		long iValue = 0;
		try {
			long[] iBuffer = new long[8];

			for (int k = 0; k < 8; k++) {
				iBuffer[k] = bytesTo[k + iFrom] & 0xff;
			}

			if (iBuffer[7] > 127) {
				iValue = -(iBuffer[0] + (iBuffer[1] + (iBuffer[2] + (iBuffer[3] + (iBuffer[4] + (iBuffer[5] + (iBuffer[6] + (iBuffer[7] - 0x80) * 256) * 256) * 256) * 256) * 256) * 256) * 256);
			} else {
				iValue = iBuffer[0] + (iBuffer[1] + (iBuffer[2] + (iBuffer[3] + (iBuffer[4] + (iBuffer[5] + (iBuffer[6] + iBuffer[7] * 256) * 256) * 256) * 256) * 256) * 256) * 256;
			}
		} catch (Exception e) {
			return iRetCode;
		}

		iwValue.setValue(iValue);

		return 0;
	}

	/**
	 * Eight-byte form of IntToByte; -1 becomes 01 00 00 00 00 00 00 80.
	 */
	public static int LongToByte(byte[] bytesTo, int iFrom, long iValue) {
		int iRetCode = -1;
		try {
			if (iValue < 0) {
				long lAbs = -iValue;

				bytesTo[iFrom] = (byte) (lAbs & 0xff);
				bytesTo[iFrom + 1] = (byte) ((lAbs >> 8) & 0xff);
				bytesTo[iFrom + 2] = (byte) ((lAbs >> 16) & 0xff);
				bytesTo[iFrom + 3] = (byte) ((lAbs >> 24) & 0xff);
				bytesTo[iFrom + 4] = (byte) ((lAbs >> 32) & 0xff);
				bytesTo[iFrom + 5] = (byte) ((lAbs >> 40) & 0xff);
				bytesTo[iFrom + 6] = (byte) ((lAbs >> 48) & 0xff);
				bytesTo[iFrom + 7] = (byte) (((lAbs >> 56) | 0x80) & 0xff);
			} else {
				bytesTo[iFrom] = (byte) (iValue & 0xff);
				bytesTo[iFrom + 1] = (byte) ((iValue >> 8) & 0xff);
				bytesTo[iFrom + 2] = (byte) ((iValue >> 16) & 0xff);
				bytesTo[iFrom + 3] = (byte) ((iValue >> 24) & 0xff);
				bytesTo[iFrom + 4] = (byte) ((iValue >> 32) & 0xff);
				bytesTo[iFrom + 5] = (byte) ((iValue >> 40) & 0xff);
				bytesTo[iFrom + 6] = (byte) ((iValue >> 48) & 0xff);
				bytesTo[iFrom + 7] = (byte) ((iValue >> 56) & 0xff);
			}
			iRetCode = 0;
		} catch (Exception e) {
		}

		return iRetCode;
	}

	/**
	 * Returns 0 for null or non-numeric text, so a stored 0 cannot be told apart from a parse
	 * failure.
	 */
	public int StringToInt(String aString) {
		int iRetCode = 0;

		try {
			iRetCode = Integer.parseInt(aString); // 转换失败时返回0
		} catch (Exception e) {
		}

		return iRetCode;
	}

	/**
	 * Writes a readable dump of every entry, headed by strName and the transaction code, and
	 * appends it to strDebugName in the current directory. It walks the name table itself to get
	 * each name and offset, reads the type byte, then calls the matching GetPack, which looks the
	 * name up again. Returns the last decode code, -1 on an exception while formatting, or -2 if
	 * the file write fails.
	 */
	public int WriteUnPack(String strName) {
		int iRetCode = 0;
		IntWrapper iDataPos = new IntWrapper();
		strLastError = "没有错误";
		String strTmp = strName + "\r\n";
		StringWrapper stringTmp = new StringWrapper();
		StringArrayWrapper stringArrayTmp = new StringArrayWrapper();
		StringTwoArrayWrapper stringArray2Tmp = new StringTwoArrayWrapper();
		ByteArrayWrapper bytesTmp = new ByteArrayWrapper();
		ByteTwoArrayWrapper bytesArrayTmp = new ByteTwoArrayWrapper();
		IntWrapper intTmp = new IntWrapper();
		IntArrayWrapper intArrayTmp = new IntArrayWrapper();
		LongWrapper longTmp = new LongWrapper();
		LongArrayWrapper longArrayTmp = new LongArrayWrapper();
		int iNamePos = 0;
		try {
			strTmp += String.format("TranCode: %d\r\n", iTranCode);
			String strTmpName;
			while (iNamePos < iNameSize) {
				// 名称长度按无符号字节读取
				int iNameLen = bytesName[iNamePos] & 0xff;
				iNamePos += 1;

				byte[] tmpByte = new byte[iNameLen];

				System.arraycopy(bytesName, iNamePos, tmpByte, 0, iNameLen);

				strTmpName = new String(tmpByte, "GB2312");
				iNamePos += iNameLen;

				iRetCode = ByteToInt(bytesName, iNamePos, iDataPos);
				if (iRetCode < 0) {
					break;
				}
				iNamePos += 4;

				switch (bytesData[iDataPos.getValue()]) {
				case 0:// Int
					iRetCode = GetPack(strTmpName, intTmp);
					if (iRetCode < 0) {
						// This break leaves only the switch; the check after the switch ends the
						// loop.
						break;
					}
					strTmp += "int " + strTmpName + "= \r\n"
							+ intTmp.getValue().toString() + "\r\n";
					break;
				case -53:// string_Arr2
					iRetCode = GetPack(strTmpName, stringArray2Tmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "string [" + stringArray2Tmp.getValue().length
							+ "][] " + strTmpName + "= \r\n";
					for (int i = 0; i < stringArray2Tmp.getValue().length; i++) {
						strTmp += "string [" + i + "]["
								+ stringArray2Tmp.getValue()[i].length + "] "
								+ strTmpName + "= \r\n";
						for (int j = 0; j < stringArray2Tmp.getValue()[i].length; j++) {
							strTmp += stringArray2Tmp.getValue()[i][j] + "\t";
						}
						strTmp += "\r\n";
					}
					break;
				case 1:// Long
					iRetCode = GetPack(strTmpName, longTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "long " + strTmpName + "= \r\n"
							+ longTmp.getValue().toString() + "\r\n";
					break;
				case 2: {// bytes
					iRetCode = GetPack(strTmpName, bytesTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "byte [" + bytesTmp.getValue().length + "] "
							+ strTmpName + "= \r\n";
					int i;
					// Prints 16 bytes per line; i keeps its final value so a partly filled last
					// line still ends with a line break, so 20 bytes end with a break after byte
					// 15 and another after byte 19.
					for (i = 0; i < bytesTmp.getValue().length; i++) {
						strTmp += String.format("%02X ",
								bytesTmp.getValue()[i]);
						if (i % 16 == 15) {
							strTmp += "\r\n";
						}
					}
					if (i % 16 != 0) {
						strTmp += "\r\n";
					}
					break;
				}
				case 100:// Int_Arr1
					iRetCode = GetPack(strTmpName, intArrayTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "int [" + intArrayTmp.getValue().length + "] "
							+ strTmpName + "= \r\n";
					for (int i = 0; i < intArrayTmp.getValue().length; i++) {
						strTmp += intArrayTmp.getValue()[i] + "\r\n";
					}
					break;
				case 101:// Long_Arr1
					iRetCode = GetPack(strTmpName, longArrayTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "long [" + longArrayTmp.getValue().length + "] "
							+ strTmpName + "= \r\n";
					for (int i = 0; i < longArrayTmp.getValue().length; i++) {
						strTmp += longArrayTmp.getValue()[i] + "\r\n";
					}
					break;
				case 102:// bytes_Arr1
					iRetCode = GetPack(strTmpName, bytesArrayTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "byte [" + bytesArrayTmp.getValue().length
							+ "][] " + strTmpName + "= \r\n";
					for (int j = 0; j < bytesArrayTmp.getValue().length; j++) {
						strTmp += "[" + j + "]["
								+ bytesArrayTmp.getValue()[j].length + "]= \r\n";
						int k;
						for (k = 0; k < bytesArrayTmp.getValue()[j].length; k++) {
							strTmp += String.format("%02X ",
									bytesArrayTmp.getValue()[j][k]);
							if (k % 16 == 15) {
								strTmp += "\r\n";
							}
						}
						if (k % 16 != 0) {
							strTmp += "\r\n";
						}
					}
					break;
				case 3:// string
					iRetCode = GetPack(strTmpName, stringTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "string " + strTmpName + "= \r\n" + stringTmp
							+ "\r\n";
					break;
				case 103:// string_Arr1
					iRetCode = GetPack(strTmpName, stringArrayTmp);
					if (iRetCode < 0) {
						break;
					}
					strTmp += "string [" + stringArrayTmp.getValue().length
							+ "] " + strTmpName + "= \r\n";
					for (int i = 0; i < stringArrayTmp.getValue().length; i++) {
						strTmp += stringArrayTmp.getValue()[i] + "\r\n";
					}
					break;
				// An unknown type code is reported but does not stop the loop, since iRetCode
				// still holds 0 from reading the offset.
				default:
					strTmp += "未知数据类型="
							+ bytesData[iDataPos.getValue()] + "\r\n";
					break;
				}

				// 解包失败时记录错误并中止
				if (iRetCode < 0) {
					strTmp += "\r\n解包错误，处理中止,返回信息:" + strLastError + "\r\n";
					break;
				}
			}
		} catch (Exception e) {
			iRetCode = -1;
			strLastError = "输出解包错误,位置提示:" + strName + " 系统信息:" + e.toString();

			strTmp += "\r\n" + strLastError + "\r\n";
		}

		FileWriter aWriter = null;
		try {
			aWriter = new FileWriter(CommonUtil.GetCurrentDirectory() + "/"
					+ strDebugName, true);

			aWriter.write(strTmp);
		} catch (Exception e) {
			strLastError = "向DEBUG文件输出解包数据错误, 系统信息:" + e.toString();
			iRetCode = -2;
		}

		try {
			aWriter.close();
		} catch (Exception e) {
		}

		return iRetCode;
	}

	/********************************************************************************************************************************
	 * 报文解析函数
	 ********************************************************************************************************************************/
	public int ParsePack(byte[] buffer) {

		// Reads a fixed-position header, then the name table and data area, assigning fields as it
		// goes, so a failure part way leaves earlier fields updated. Returns iNameSize + iDataSize
		// + 9 on success, so 10 name bytes and 20 data bytes return 39, or -1 on any failure.
		int iRetCode = 0;

		int pos = 0;

		// The first four bytes are skipped without being read.
		pos += 4;

		try {
			// bodylen
			IntWrapper tmpbodylen = new IntWrapper();
			iRetCode = ByteToInt(buffer, pos, tmpbodylen);
			if (iRetCode < 0) {
				strLastError = "消息数据转换错误";
				return iRetCode;
			}
			bodylen = tmpbodylen.getValue();

			pos += 4;

			// clientid
			clientid = CommonUtil.GetString(buffer, pos, 16);
			// Client and device IDs are fixed 16-byte fields, so pos reaches 24 after the client
			// ID and 40 after the device ID.
			pos += 16;

			// deviceid
			deviceid = CommonUtil.GetString(buffer, pos, 16);
			pos += 16;

			// iTranCode
			IntWrapper tmpiTranCode = new IntWrapper();

			iRetCode = ByteToInt(buffer, pos, tmpiTranCode);
			if (iRetCode < 0) {

				strLastError = "消息数据转换错误";

				return iRetCode;
			}

			iTranCode = tmpiTranCode.getValue();

			pos += 4;

			// timestamp
			timestamp = CommonUtil.GetString(buffer, pos, 18);

			// The timestamp field is 18 bytes, the width getPackTimeStamp produces; pos is 62
			// after it.
			pos += 18;

			// packtype
			switch (buffer[pos]) {

			// The type byte is an ASCII digit: 49 is '1' for Sync and 50 is '2' for Msg; any other
			// value returns -1.
			case 49:

				packtype = PackType.Sync;

				break;

			case 50:

				packtype = PackType.Msg;

				break;

			default:

				strLastError = "未知的报文类型:" + buffer[pos];

				return -1;
			}

			pos += 1;

			// 未使用字段
			pos += 4;

			// 未使用字段
			pos += 4;

			// Name_len
			IntWrapper tmpiNameSize = new IntWrapper();

			// After the two skipped 4-byte fields the name-table length sits at offset 71 and the
			// names start at 75.
			iRetCode = ByteToInt(buffer, pos, tmpiNameSize);
			if (iRetCode < 0) {

				strLastError = "消息数据转换错误";

				return iRetCode;
			}

			iNameSize = tmpiNameSize.getValue();

			pos += 4;

			// Name

			if (!isLenInRange(buffer, pos, iNameSize, 1)) {
				strLastError = "消息数据转换错误";
				return -1;
			}
			bytesName = new byte[iNameSize];

			System.arraycopy(buffer, pos, bytesName, 0, bytesName.length);

			pos += iNameSize;

			// Data_len
			IntWrapper tmpiDataSize = new IntWrapper();

			iRetCode = ByteToInt(buffer, pos, tmpiDataSize);
			if (iRetCode < 0) {

				strLastError = "消息数据转换错误";

				return iRetCode;
			}

			iDataSize = tmpiDataSize.getValue();

			pos += 4;

			// Data
			if (!isLenInRange(buffer, pos, iDataSize, 1)) {
				strLastError = "消息数据转换错误";
				return -1;
			}
			bytesData = new byte[iDataSize];

			System.arraycopy(buffer, pos, bytesData, 0, bytesData.length);

			pos += iDataSize;

			iRetCode = iNameSize + iDataSize + 9;

		} catch (Exception e) {

			strLastError = "还原报文类异常:" + e.toString();

			iRetCode = -1;
		}

		return iRetCode;
	}

}
