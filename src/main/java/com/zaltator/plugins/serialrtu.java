/*
 * Wraps a native serial-port and RTU command library behind Java methods keyed by an integer file
 * descriptor. Callers open a path to get an fd, then pass that fd to write, read, select and the
 * rtu_* commands, and finally to close. The native side calls OnJniEvent to report events, which
 * are forwarded to the activity passed to the constructor when that activity implements
 * OnBackCall. The static helpers convert between hex text and byte arrays for write and for
 * displaying read data.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class serialrtu {
	Activity ctx = null;

	static {
		// If either library fails to load, the error is only logged, so the class still loads. Any
		// later call to a native method without a linked implementation then throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("kkutils");
		} catch (UnsatisfiedLinkError e) {
			Log.d("Debug", "usb library kkutils not found!");
		}

		try {
			System.loadLibrary("serialrtu");
		} catch (UnsatisfiedLinkError e) {
			Log.d("Debug", "serialrtu library not found!");
		}
	}

	public serialrtu(Activity _ctx) {
		ctx = _ctx;
	}

	// called from native code; forwards the event to the activity if it listens
	public void OnJniEvent(int wparam, String lparam) {
		String.format("%d:%s\r\n", wparam, lparam);
		// Events are dropped when the activity is null or does not implement OnBackCall.
		if (ctx != null && (ctx instanceof OnBackCall)) {
			// 2. 回传数据到调用线程
			OnBackCall listener =(OnBackCall) ctx;
			listener.onBackCallEvent(wparam, lparam);
		}
	}

	public int open(String arg) {
		// An empty path returns -1 without reaching native code. A null path throws
		// NullPointerException here.
		if (arg.length() <= 0)
			return -1;
		return serial_open(arg);
	}

	public void close(int fd) {
		serial_close(fd);
	}

	public int writestring(int fd, String data) {
		// The fd must be positive and the text non-empty, otherwise -1. The text is sent as raw
		// bytes in the platform default charset, not as hex.
		if (fd > 0 && data.length() > 0) {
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
			// Sends the text as hex. For example, "1A2" is padded to "01A2" and sent as the two
			// bytes 0x01 and 0xA2.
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

	/**
	 * A non-positive fd gives null instead of a byte array, so callers must check for null.
	 */
	public byte[] read(int fd, int len) {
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
	 * Each rtu_* command takes the fd and a unit id and goes straight to native code. The Java
	 * side checks neither value, and the meaning of the int result is set by the native library.
	 */
	public native int rtu_reset(int fd, int unit_id);

	public native int rtu_get_energy(int fd, int unit_id);

	public native int rtu_get_count(int fd, int unit_id);

	public native int rtu_get_timer(int fd, int unit_id);

	public native int rtu_power_add(int fd, int unit_id);

	public native int rtu_power_reduce(int fd, int unit_id);

	public native int rtu_light_add(int fd, int unit_id);

	public native int rtu_light_reduce(int fd, int unit_id);

	public native int rtu_frequency_add(int fd, int unit_id);

	public native int rtu_frequency_reduce(int fd, int unit_id);

	public native int rtu_testpower_add(int fd, int unit_id, int data);

	public native int rtu_testpower_reduce(int fd, int unit_id, int data);

	public native int rtu_get_pulse_count(int fd, int unit_id);

	public native int rtu_get_test_power(int fd, int unit_id);

	public native int rtu_get_max_power(int fd, int unit_id);

	public native int rtu_get_redlight_power(int fd, int unit_id);

	public native int rtu_set_power(int fd, float data, int unit_id);

	public native int rtu_set_time(int fd, int time_param, int unit_id);

	public native int rtu_set_frequency(int fd, int data, int unit_id);

	public native int rtu_set_testpower(int fd, int data, int unit_id);

	public native int rtu_set_pwm(int fd, int data, int unit_id);

	public native int rtu_set_pulsemode(int fd, int data, int unit_id);

	public native int rtu_set_count(int fd, int data, int unit_id);

	public native int rtu_light_standby(int fd, int status, int unit_id);

	public native int rtu_power_output(int fd, int unit_id);

	public native int rtu_temperature_output(int fd, int unit_id);

	public native int rtu_optical_fibre(int fd, int unit_id);

	public native int rtu_pwm_reduce(int fd, int unit_id);

	public native int rtu_pwm_add(int fd, int unit_id);

	public native int rtu_pulses_counter(int fd, int unit_id, int on_off);

	public native int rtu_preset_time(int fd, int on_off, int unit_id);

	public native int rtu_pedal(int fd, int unit_id);

	public native int rtu_light_alarm(int fd, int unit_id);

	public native int rtu_test(int fd, int on_off, int unit_id);

	public native int rtu_interlock(int fd, int unit_id);

	public native int rtu_glaring(int fd, int unit_id);

	public native int rtu_test_power(int fd, int power, int unit_id);

	/**
	 * An odd-length input gets a leading "0" so the digits pair up. Each pair is parsed with
	 * Integer.decode, so a non-hex character throws NumberFormatException. Values above 0x7F wrap
	 * in the byte cast, so "FF" becomes 255 and then (byte)-1.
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
			// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff". Single
			// digits are zero-padded, so 0x0A gives "0a". Output is lower case and two characters
			// per byte, which String2Byte reads back.
			String stmp = (Integer.toHexString(b[i] & 0xFF));
			if (stmp.length() == 1) {
				sb.append("0" + stmp);
			} else {
				sb.append(stmp);
			}
		}
		return sb.toString();
	}
}
