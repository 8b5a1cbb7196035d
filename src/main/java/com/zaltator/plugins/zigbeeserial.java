/*
 * Wraps a native serial library with Zigbee and temperature commands, using the same fd-based
 * open/read/write/select/close flow as the plain serial wrapper. Native code reports events
 * through OnJniEvent, which passes them to the constructor's activity when that activity
 * implements OnBackCall. The Zigbee methods take a device mac byte array, and each wrapper rejects
 * some bad input with -1 before calling native code. Hex conversion helpers turn text into bytes
 * for write and bytes back into text.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class zigbeeserial {
	Activity ctx = null;

	static {
		// A load failure is only logged, so later native calls throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("kkutils");
		} catch (UnsatisfiedLinkError e) {
			Log.d("Debug", "usb library kkutils not found!");
		}

		try {
			System.loadLibrary("zigbeeserial");
		} catch (UnsatisfiedLinkError e) {
			Log.d("Debug", "zigbeeserial library not found!");
		}
	}

	public zigbeeserial(Activity _ctx) {
		ctx = _ctx;
	}

	// called from native code; forwards the event to the activity if it listens
	public void OnJniEvent(int wparam, String lparam) {
		String.format("%d:%s\r\n", wparam, lparam);
		// Events are silently dropped unless the activity implements OnBackCall.
		if (ctx != null && (ctx instanceof OnBackCall)) {
			// 2. 回传数据到调用线程
			OnBackCall listener =(OnBackCall) ctx;
			listener.onBackCallEvent(wparam, lparam);
		}
	}

	public int open(String arg) {
		if (arg.length() <= 0)
			return -1;
		return serial_open(arg);
	}

	public void close(int fd) {

		// Non-positive descriptors are skipped, so closing a failed open result such as -1 does
		// not reach native code.
		if (fd > 0) {
			serial_close(fd);
		}
	}

	
	public int writestring(int fd, String data) {
		if (fd > 0 && data.length() > 0) {
			// Sends the text's bytes in the platform default charset; a non-positive fd or empty
			// text returns -1.
			byte _byte[] = data.getBytes();
			int len = _byte.length;
			return serial_write(fd, _byte, len);
		}

		else {
			return -1;
		}
	}

	public int write(int fd, String data) {
		if (fd > 0 && data.length() > 0) {
			// The text is parsed as hex, so "1A2" goes out as the two bytes 0x01 and 0xA2; a
			// non-hex character throws NumberFormatException.
			byte _byte[] = String2Byte(data);
			int len = _byte.length;

			if (len <= 0)
				return -2;
			return serial_write(fd, _byte, len);
		}

		else {
			return -1;
		}
	}

	public byte[] read(int fd, int len) {
		// Returns null rather than an empty array for a non-positive fd.
		if (fd <= 0)
			return null;

		return serial_read(fd, len);
	}

	public int select(int fd, int sec, int usec) {
		if (fd <= 0)
			return -1;

		return serial_select(fd, sec, usec);
	}

	public native int serial_open(String path);

	public native int serial_write(int fd, byte[] data, int len);

	public native void serial_close(int fd);

	public native byte[] serial_read(int fd, int len);

	public native int serial_select(int fd, int sec, int usec);

	/**
	 * Pads odd lengths with a leading zero and decodes each digit pair; "FF" becomes 255, which
	 * wraps to (byte)-1.
	 */
	public static byte[] String2Byte(String hexString) {
		StringBuffer strData = new StringBuffer();
		if ((hexString.length() % 2) == 1) {
			strData.append("0" + hexString);
		} else {
			strData.append(hexString);
		}
		byte[] ret = new byte[strData.length() / 2];
		for (int i = 0; i < strData.length(); i += 2) {
			ret[i / 2] = (byte) Integer.decode(
					"0x" + strData.substring(i, i + 2)).intValue();
		}
		return ret;
	}

	public static String byte2HexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0, length = b.length; i < b.length; i++) {
			// The 0xFF mask keeps negative bytes positive and single digits are zero-padded, so
			// the output is always two lower-case characters per byte.
			String stmp = (Integer.toHexString(b[i] & 0xFF));
			if (stmp.length() == 1) {
				sb.append("0" + stmp);
			} else {
				sb.append(stmp);
			}
		}
		return sb.toString();
	}

	public native int serial_find_zigbee(int fd);

	public native int serial_find_temperature(int fd, int modbus, int param,
			int timeout, byte[] registerData);

	public native int serial_open_zigbee(int fd, byte[] mac, int type, int info);

	/**
	 * find_temperature and findzigbee pass every argument to native code without any checks.
	 */
	public int find_temperature(int fd, int modbus, int param, int timeout, byte[] registerData) {
		return serial_find_temperature(fd, modbus, param, timeout, registerData);
	}

	public int findzigbee(int fd) {
		return serial_find_zigbee(fd);
	}

	public int open_zigbee(int fd, byte[] mac, int type, int info) {
		// Only an empty mac is rejected; the fd is not checked here.
		if (mac.length <= 0) { 
			return -1;
		}

		return serial_open_zigbee(fd, mac, type, info);
	}

	public native int serial_write_zigbee(int fd, byte[] mac, int time,
			byte[] data, int len);

	public int write_zigbee(int fd, byte[] mac, int time, byte data[], int len) {
		// An empty mac or empty data returns -1. len is passed on as given and is not compared
		// with data.length.
		if (mac.length <= 0 || data.length <= 0) {
			return -1;
		}

		return serial_write_zigbee(fd, mac, time, data, len);

	}

	public native int serial_cmd_io(int fd, byte[] mac, int time, int iodata);

	public int cmd_io(int fd, byte[] mac, int time, int iodata) {
		if (mac.length <= 0) {
			return -1;
		}

		return serial_cmd_io(fd, mac, time, iodata);
	}

	public native int serial_cmd_ioex(int fd, byte[] mac, byte time[],
			byte[] iodata, int iolen);

	/**
	 * Only the mac is checked; the time and iodata arrays and iolen go to native code unchecked.
	 */
	public int cmd_ioex(int fd, byte[] mac, byte time[], byte[] iodata, int iolen) {
		if (mac.length <= 0) {
			return -1;
		}

		return serial_cmd_ioex(fd, mac, time, iodata, iolen);
	}

	public native int serial_read_zigbee(int fd, int timeout);

	public int read_zigbee(int fd, int timeout) {
		// read_zigbee and test_zigbee reject a non-positive fd with -1, but test_zigbee does not
		// check the mac.
		if (fd <= 0) {
			return -1;
		}

		return serial_read_zigbee(fd, timeout);
	}

	public native int serial_test_zigbee(int fd, int timeout, byte[] mac);

	public int test_zigbee(int fd, int timeout, byte[] mac) {
		if (fd <= 0) {
			return -1;
		}

		return serial_test_zigbee(fd, timeout, mac);
	}
}
