/*
 * Static helpers for the application directory, dash grouping of codes, '/'-separated path
 * splitting, GB2312 byte and string conversion, date stamps, directory creation and file copying.
 * The directory lives in one static field shared by every caller. SetCurrentDirectory must run
 * before the directory getters return a usable value. Otherwise the methods are independent,
 * except that both copyFile overloads share one stream-copy loop.
 */
package com.mimetra.ibs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonUtil {
	/**
	 * Stays null until SetCurrentDirectory assigns it.
	 */
	static String fullAppPath = null;

	public static String GetCurrentDirectory() {
		return fullAppPath;
	}

	public static String GetFilePathAtCurrentDirectory(String filename) {
		// With no directory set, string concatenation yields "null/" followed by the name.
		return GetCurrentDirectory() + "/" + filename;
	}

	/**
	 * Strips any existing dashes, then inserts one after every four characters, so "ABCDEFGHIJ"
	 * becomes "ABCD-EFGH-IJ".
	 */
	public static String addSlash(String str) {
		String s = delSlash(str);
		String strTmp = "";
		for (int i = 0; i < s.length(); i += 4) {
			int iEnd = i + 4;
			if (iEnd > s.length())
				iEnd = s.length();
			strTmp += s.substring(i, iEnd) + "-";
		}
		// The loop leaves a trailing dash on any non-empty result, so "ABCDEFGH" gives
		// "ABCD-EFGH". The length check keeps empty input returning "".
		if (strTmp.length() > 0
				&& strTmp.substring(strTmp.length() - 1, strTmp.length())
						.equals("-"))
			strTmp = strTmp.substring(0, strTmp.length() - 1);
		return strTmp;
	}

	/**
	 * Removes every '-' character and keeps the rest in order.
	 */
	public static String delSlash(String str) {
		String strTmp = "";
		for (int i = 0; i < str.length(); i++) {
			if (str.substring(i, i + 1).equals("-"))
				continue;
			else
				strTmp += str.substring(i, i + 1);
		}
		return strTmp;
	}

	public static void SetCurrentDirectory(String path) {
		fullAppPath = path;
	}

	/**
	 * Returns the text after the last '/', or null when the path contains none.
	 */
	public static String GetFileName(String fileFullPath) {
		int pos = fileFullPath.lastIndexOf('/');
		if (pos < 0) {
			pos = fileFullPath.lastIndexOf('/');
			if (pos < 0)
				return null;
		}
		return fileFullPath.substring(pos + 1);
	}

	/**
	 * Returns the text before the last '/', so "a/b/c.txt" gives "a/b". Returns null when there is
	 * no '/'.
	 */
	public static String GetPath(String fileFullPath) {
		int pos = fileFullPath.lastIndexOf('/');
		if (pos < 0) {
			pos = fileFullPath.lastIndexOf('/');
			if (pos < 0)
				return null;
		}
		return fileFullPath.substring(0, pos);
	}

	/**
	 * Encodes with GB2312. Returns null if encoding fails.
	 */
	public static byte[] GetBytes(String str) {
		byte[] bytes;
		try {
			bytes = str.getBytes("gb2312");
		} catch (Exception ex) {
			ex.printStackTrace();
			bytes = null;
		}
		return bytes;
	}

	public static String GetString(byte[] bytes) {
		return GetString(bytes, 0, bytes.length);
	}

	/**
	 * Decodes GB2312 and cuts at the first NUL character, so a zero-padded buffer yields only its
	 * text. Returns "" on failure.
	 */
	public static String GetString(byte[] bytes, int offset, int length) {
		String s;
		try {
			s = new String(bytes, offset, length, "gb2312");
			int iIndex = s.indexOf(0);
			if (iIndex >= 0)
				s = s.substring(0, iIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
			s = "";
		}
		return s;
	}

	/**
	 * Moves today by dw.getValue() minus Date.getDay() (Sunday is 0). If today is Wednesday (3)
	 * and the value is 1, it goes back two days. The result is formatted as yyyyMMdd.
	 */
	public static String GetCurWeekDate(DayOfWeek dw) {
		Date d = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, dw.getValue() - d.getDay());
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	/**
	 * Six-digit stamp such as year, month and day each as two digits.
	 */
	public static String GetCurDate() {
		Date dt = new Date();
		return new SimpleDateFormat("yyMMdd").format(dt);
	}

	/**
	 * Twelve-digit stamp in yyMMddHHmmss order.
	 */
	public static String GetCurDateTime() {
		Date dt = new Date();
		return new SimpleDateFormat("yyMMddHHmmss").format(dt);

	}

	/**
	 * mkdirs also creates missing parent directories. An existing path is left untouched.
	 */
	public static void CreateDir(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Does nothing, without error, when the source does not exist.
	 */
	public static void copyFile(String oldPath, String newPath)
			throws IOException {
		File oldfile = new File(oldPath);
		if (oldfile.exists()) {
			InputStream inStream = new FileInputStream(oldPath);
			copyFile(inStream, newPath);
			inStream.close();
		}
	}

	/**
	 * Returns "" for null, empty, dotless or dot-terminated names. "a.tar.gz" gives "gz".
	 */
	public static String getExtensionName(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return "";
	}

	/**
	 * Creates or overwrites newPath and copies in 1444-byte chunks until read returns -1.
	 */
	public static void copyFile(InputStream inStream, String newPath)
			throws IOException {
		int bytesum = 0;
		int byteread = 0;
		FileOutputStream fs = new FileOutputStream(newPath);
		final int BYTE_SIZE = 1444;
		byte[] buffer = new byte[BYTE_SIZE];
		while ((byteread = inStream.read(buffer)) != -1) {
			bytesum += byteread; // 字节数
			fs.write(buffer, 0, byteread);
		}
		// The caller's stream is closed here as well, so the stream is already closed when this
		// returns.
		inStream.close();
		fs.close();
	}

	/**
	 * True for both files and directories.
	 */
	public static boolean fileExist(String fullName) {
		File file = new File(fullName);
		if (file.exists()) {
			return true;
		} else
			return false;
	}

}
