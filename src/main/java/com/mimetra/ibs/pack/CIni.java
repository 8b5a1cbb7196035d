/*
 * Holds an INI-style text file in memory as a list of sections, each with its header line and its
 * raw lines, and edits that list in place. Load reads a gb2312 file into the list and Push writes
 * the list back out, so changes made by the SetIniItem and RemoveIniItem overloads reach disk only
 * after Push. Lookups build "[" + root + section + "]" and match headers and item names
 * case-insensitively, after stripping any comment that follows an unescaped ';'. Values are
 * decoded on read and escaped on write by matching rules. Most failures return -1 or -2 and leave
 * a message in strLastError.
 */
package com.mimetra.ibs.pack;

import com.mimetra.ibs.util.BoolWrapper;
import com.mimetra.ibs.util.ByteArrayWrapper;
import com.mimetra.ibs.util.FloatWrapper;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.StringWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class CIni {
	private BufferedReader aStreamReader;
	private BufferedWriter aStreamWriter;

	/**
	 * One entry per section, in file order. The "[]" entry holds lines that precede the first
	 * header. Headers are kept as read, with brackets and any trailing comment.
	 */
	private ArrayList<StructSeg> aSegList = new ArrayList<StructSeg>();
	/**
	 * Message for the most recent failure; no method resets it on success.
	 */
	public String strLastError = "没有错误";
	/**
	 * Prefix placed inside the brackets of every section name built by the get, set and remove
	 * methods; it is either empty or ends in '/'.
	 */
	private String strRoot = "";
	private String strKey = "";

	/**
	 * strSeg is the header line as read or as built by SetIniItem. ItemValue holds every following
	 * line, including blank and comment lines, until the next header.
	 */
	class StructSeg {
		public String strSeg;
		public ArrayList<String> ItemValue;

		public StructSeg(String strSeg) {
			this.strSeg = strSeg;
			this.ItemValue = new ArrayList<String>();
		}
	}

	@Deprecated
	public int SetCrypto(String strSetKey) {
		try {
			String strEnCoding = "gb2312";
			byte[] aBytes = strSetKey.getBytes(strEnCoding);

			// Stores the key only if it encodes to exactly 8 gb2312 bytes. Any exception is
			// swallowed and 0 is returned.
			if (aBytes.length != 8) {
				strLastError = "密钥长度错误";
				return -1;
			}

			strKey = strSetKey;
		} catch (Exception e) {
			// DO NOTHING :)
		}
		return 0;
	}

	@Deprecated
	public int SetRoot(String strSetRoot) {
		// For example, root " a " and section "b" later give "[a/b]"; a blank root clears the
		// prefix.
		String s = strSetRoot.trim();
		if (!s.equals(""))
			strRoot = s + "/";
		else
			strRoot = "";
		return 0;
	}

	/**
	 * Names come back without brackets or any comment after ']'. The "[]" entry yields "", and a
	 * header with no ']' after its '[' is returned as is.
	 */
	public ArrayList getAllSegName() {
		ArrayList al = new ArrayList();
		for (StructSeg aSeg : this.aSegList) {
			al.add(this.trimBracket(aSeg.strSeg));
		}
		return al;
	}

	private String trimBracket(String source) {
		int begin = source.indexOf('[');
		int end = source.indexOf(']');
		if (begin >= end || begin < 0 || end < 0) {
			return source;
		}
		return source.substring(begin + 1, end);
	}

	public int Load(String strFileName) {
		try {
			// The list is replaced before reading, so a read that fails midway leaves only the
			// sections gathered so far.
			this.aSegList = new ArrayList<StructSeg>();
			String encoding = "gb2312";
			File file = new File(strFileName);
			InputStreamReader read = new InputStreamReader(
					new FileInputStream(file), encoding);
			aStreamReader = new BufferedReader(read);

			String aLine = "", strHead = "";
			StructSeg aSeg = new StructSeg("[]");

			while ((aLine = aStreamReader.readLine()) != null) {
				aLine = aLine.trim();
				if (aLine.length() > 0)
					strHead = aLine.substring(0, 1);
				else
					strHead = "";
				// Any trimmed line starting with '[' opens a new section, even if its name repeats
				// an earlier one. Every other line, blank ones included, is stored trimmed under
				// the current section.
				if (strHead.equals("[")) {
					// Lines before the first header go into the "[]" section, which is kept when
					// it holds any line.
					if (!aSeg.strSeg.equals("[]") || aSeg.ItemValue.size() > 0) {
						aSegList.add(aSeg);
					}
					aSeg = new StructSeg(aLine);
				} else
					aSeg.ItemValue.add(aLine);
			}
			// The last section is always added, so an empty file yields one empty "[]" entry,
			// which Push writes as nothing.
			aSegList.add(aSeg);
		} catch (Exception e) {
			strLastError = "读文件失败,系统提示:" + e.toString();
			return -1;
		} finally {
			if (aStreamReader != null)
				try {
					aStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return 0;
	}

	public int Push(String strFileName) {
		try {
			File file = new File(strFileName);
			// false truncates the file. newLine later writes the platform line separator.
			FileOutputStream fs = new FileOutputStream(file, false);
			OutputStreamWriter writer = new OutputStreamWriter(fs, "gb2312");
			aStreamWriter = new BufferedWriter(writer);

			for (StructSeg aSeg : aSegList) {
				// The pseudo-section has no header of its own, so its lines are written without
				// one.
				if (!aSeg.strSeg.equals("[]")) {
					aStreamWriter.write(aSeg.strSeg);
					aStreamWriter.newLine();
				}
				for (String aLine : aSeg.ItemValue) {
					aStreamWriter.write(aLine);
					aStreamWriter.newLine();
				}
			}
		} catch (Exception e) {
			strLastError = "写文件失败,系统提示:" + e.toString();
			return -1;
		} finally {
			if (aStreamWriter != null)
				try {
					aStreamWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return 0;
	}

	public int GetIniItem(String strSeg, String strItem, StringWrapper strValue) {
		int iRetCode = 0;
		strSeg = "[" + strRoot + strSeg.trim() + "]";
		try {
			// Every section with a matching header is searched in order, so with repeated headers
			// the first matching item found wins.
			for (StructSeg aSeg : aSegList) {
				if (GetSeg(aSeg.strSeg).toUpperCase().equals(
						strSeg.toUpperCase())) {
					for (String aLine : aSeg.ItemValue) {
						if (GetItem(aLine).toUpperCase().equals(
								strItem.toUpperCase())) {
							strValue.setValue(GetValue(aLine));
							return 0;
						}
					}
				}
			}
			strLastError = "未找到数据:" + strSeg + " " + strItem;
			return -1;
		} catch (Exception e) {
			strLastError = "获取数据异常:" + strSeg + " " + strItem + " 系统提示:"
					+ e.toString();
			iRetCode = -2;
		}
		return iRetCode;
	}

	@Deprecated
	public int GetIniItemBlock(String strSeg, String strItem, Byte[] bytesValue) {
		return -1;
	}

	public int GetIniItem(String strSeg, String strItem, IntWrapper iValue) {
		StringWrapper strValue = new StringWrapper();
		// The default 0 is set before the lookup, so the caller sees 0 both when the item is
		// missing and when its text is not an integer. The second case still returns 0.
		iValue.setValue(0);
		int iRetCode = GetIniItem(strSeg, strItem, strValue);
		if (iRetCode >= 0) {
			try {
				iValue.setValue(Integer.parseInt(strValue.getValue().toString()));
			} catch (Exception e) {
			}
			iRetCode = 0;
		}
		return iRetCode;
	}

	@Deprecated
	public int GetIniItem(String strSeg, String strItem, FloatWrapper sValue) {
		StringWrapper strValue = new StringWrapper();
		// Same defaulting as the int overload: 0.0 for a missing or unparsable value.
		sValue.setValue(0.0F);
		int iRetCode = GetIniItem(strSeg, strItem, strValue);
		if (iRetCode >= 0) {
			try {
				sValue.setValue(Float.parseFloat(strValue.getValue()));
			} catch (Exception e) {
			}
			iRetCode = 0;
		}
		return iRetCode;
	}

	public int GetIniItem(String strSeg, String strItem, BoolWrapper bValue) {
		StringWrapper strValue = new StringWrapper();
		bValue.setValue(false);
		int iRetCode = GetIniItem(strSeg, strItem, strValue);
		if (iRetCode >= 0) {
			String stringValue = strValue.getValue();
			// Only these exact spellings give true. For example, "yes" and "是" are true, while "1"
			// or "On" are false.
			if (stringValue.equals("true") || stringValue.equals("TRUE")
					|| stringValue.equals("True") || stringValue.equals("是")
					|| stringValue.equals("yes") || stringValue.equals("YES")
					|| stringValue.equals("Yes")) {
				bValue.setValue(true);
			} else {
				bValue.setValue(false);
			}
			iRetCode = 0;
		}
		return iRetCode;
	}

	@Deprecated
	public int GetIniItem(String strSeg, String strItem,
			ByteArrayWrapper bytesValue) {
		StringWrapper strValue = new StringWrapper();

		int iRetCode = GetIniItem(strSeg, strItem, strValue);
		if (iRetCode >= 0) {
			// A found value that has odd length or contains a non-hex character turns into -1
			// here.
			iRetCode = HexToBytes(strValue.getValue(), bytesValue);
		}
		return iRetCode;
	}

	@Deprecated
	public int SetIniItem(String strSeg, String strItem, byte[] bytesValue) {
		
		return SetIniItem(strSeg, strItem, bytesValue, "");

	}
	
	@Deprecated
	public int SetIniItem(String strSeg, String strItem, byte[] bytesValue,String strDescription)
	{
		StringWrapper strHex = new StringWrapper();
		
		// Bytes are stored as lowercase hex, e.g. {0x1F, -1} gives "1fff".
		int iRetCode = BytesToHex(strHex, bytesValue);
		if (iRetCode >= 0) {
			iRetCode = SetIniItem(strSeg, strItem, strHex.toString(),
					strDescription);
		}
		return iRetCode;
	}

	public int SetIniItem(String strSeg, String strItem, int iValue) {
		String strValue = Integer.toString(iValue);
		return SetIniItem(strSeg, strItem, strValue,"");
	}

	public int SetIniItem(String strSeg, String strItem, String strValue) {

		return SetIniItem(strSeg, strItem, strValue, "");
	}

	public int SetIniItem(String strSeg, String strItem, boolean bValue) {
		String strValue;
		if (bValue)
			strValue = "true";
		else
			strValue = "false";
		return SetIniItem(strSeg, strItem, strValue, "");
	}

	public int SetIniItem(String strSeg, String strItem, String strValue,
			String strDescription) {
		int iRetCode = 0;
		strSeg = "[" + strRoot + strSeg.trim() + "]";
		// The value is escaped as GetValue decodes it, so a ';' in it stays part of the value.
		String aNewLine = strItem + "	=	" + CheckValue(String.valueOf(strValue));

		try {
			// Only the first section with a matching header is changed; a later duplicate is left
			// alone.
			for (int iSeg = 0; iSeg < aSegList.size(); iSeg++) {
				StructSeg aSeg = aSegList.get(iSeg);
				if (GetSeg(aSeg.strSeg).toUpperCase().equals(
						strSeg.toUpperCase())) {
					for (int iItem = 0; iItem < aSeg.ItemValue.size(); iItem++) {
						String aLine = aSeg.ItemValue.get(iItem);
						if (GetItem(aLine).toUpperCase().equals(
								strItem.toUpperCase())) {
							// A new description replaces the old one. With none given, the
							// existing description is carried over, so setting only a value keeps
							// its comment.
							if (!strDescription.equals(""))
								aNewLine += "	;" + strDescription;
							else if (!GetDescription(aLine).equals(""))
								aNewLine += "	;" + GetDescription(aLine);
							aSeg.ItemValue.set(iItem, aNewLine);
							aSegList.set(iSeg, aSeg);
							return iRetCode;
						}
					}
					// 没找到的情况
					if (!strDescription.equals(""))
						aNewLine += "	;" + strDescription;
					// A missing item is appended after the section's existing lines.
					aSeg.ItemValue.add(aNewLine);
					aSegList.set(iSeg, aSeg);
					return iRetCode;
				}
			}

			// 没找到组时的情况
			StructSeg aSeg = new StructSeg(strSeg);
			if (!strDescription.equals(""))
				aNewLine += "	;" + strDescription;
			aSeg.ItemValue.add(aNewLine);
			// A missing section is added at the end of the list with the built header, e.g.
			// "[a/b]" when the root is "a".
			aSegList.add(aSeg);
		} catch (Exception e) {
			strLastError = "设置数据异常:" + strSeg + " " + strItem + " 系统提示:"
					+ e.toString();
			iRetCode = -2;
		}
		return iRetCode;
	}

	@Deprecated
	public int RemoveIniItem(String strSeg, String strItem) {
		int iRetCode = 0;
		strSeg = "[" + strRoot + strSeg.trim() + "]";

		try {
			for (int iSeg = 0; iSeg < aSegList.size(); iSeg++) {
				StructSeg aSeg = aSegList.get(iSeg);
				if (GetSeg(aSeg.strSeg).toUpperCase().equals(
						strSeg.toUpperCase())) {
					for (int iItem = 0; iItem < aSeg.ItemValue.size(); iItem++) {
						String aLine = aSeg.ItemValue.get(iItem);
						if (GetItem(aLine).toUpperCase().equals(
								strItem.toUpperCase())) {
							// Only the first matching line is removed.
							aSeg.ItemValue.remove(iItem);
							aSegList.set(iSeg, aSeg);
							break;
						}
					}
					// A section left with no lines is dropped, so Push no longer writes its
					// header. Blank and comment lines count as lines and keep a section alive.
					if (aSeg.ItemValue.size() <= 0)
						aSegList.remove(iSeg);
					// Reached whenever the section is found, even if no item matched. A missing
					// section also ends with 0; only an exception gives -2.
					return 0;
				}
			}
		} catch (Exception e) {
			strLastError = "删除数据异常:" + strSeg + " " + strItem + " 系统提示:"
					+ e.toString();
			iRetCode = -2;
		}
		return iRetCode;
	}

	/**
	 * Cuts the line at the first ';' not preceded by a backslash, then trims. For example, "a=1\;2
	 * ;note" skips the escaped ';' at index 4 and cuts at index 7, giving "a=1\;2".
	 */
	private String Clear(String aLine) {
		int iPos = 0;
		while ((iPos = aLine.indexOf(';', iPos)) >= 0) {
			if ((iPos == 0)
					|| (!aLine.substring(iPos - 1, iPos).equals("\\"))) {
				break;
			}
			// Resumes the search past the escaped ';' and the character after it.
			iPos += 2;
		}
		if (iPos >= 0) {
			aLine = aLine.substring(0, iPos);
		}
		return aLine.trim();
	}

	private String GetSeg(String aLine) {
		return Clear(aLine);
	}

	private String GetItem(String aLine) {
		// A line with no '=' yields the whole cleared line as its name, and a blank line yields
		// "".
		return Clear(aLine).split("=")[0].trim();
	}

	private String GetValue(String aLine) {
		aLine = Clear(aLine);
		int iPos = aLine.indexOf("=");
		// With no '=', or '=' as the last character, the value is empty.
		if (iPos >= 0 && (iPos < (aLine.length() - 1))) {
			// The added space gives a trailing backslash a following character, so substring(iPos
			// + 1, iPos + 2) stays in range; the final trim removes the space.
			aLine = aLine.substring(iPos + 1).trim() + " ";
			iPos = 0;
			while (true) {

				iPos = aLine.indexOf('\\', iPos);
				if (iPos >= 0) {
					String subLine = aLine.substring(iPos + 1, iPos + 2);
					if (subLine.equals("r")) {
						aLine = aLine.substring(0, iPos) + "\r"
								+ aLine.substring(iPos + 2);
					} else if (subLine.equals("n")) {
						aLine = aLine.substring(0, iPos) + "\n"
								+ aLine.substring(iPos + 2);
					} else if (subLine.equals("t")) {
						aLine = aLine.substring(0, iPos) + "	"
								+ aLine.substring(iPos + 2);
					} else {
						// Any other escaped character loses its backslash, so "\;" becomes ";" and
						// "\\" becomes "\".
						aLine = aLine.substring(0, iPos)
								+ aLine.substring(iPos + 1);
					}
					// Stepping past the decoded character stops a backslash produced from "\\"
					// from being read as a new escape.
					iPos++;
				} else
					break;
			}
			// trim also drops whitespace decoded at either end, such as a value ending in \n.
			aLine = aLine.trim();
		} else {
			aLine = "";
		}
		return aLine;
	}

	/**
	 * Backslashes are doubled first so that the backslashes added by the later passes are not
	 * doubled again. Then ';', CR, LF and tab become \;, \r, \n and \t, so "a;b" becomes "a\;b".
	 */
	private String CheckValue(String strValue) {
		int iPos = 0;
		while (true) {
			iPos = strValue.indexOf('\\', iPos);
			if (iPos >= 0) {
				strValue = strValue.substring(0, iPos) + "\\"
						+ strValue.substring(iPos);
				// Skips both the inserted backslash and the original one.
				iPos += 2;
			} else
				break;
		}
		iPos = 0;
		while (true) {
			iPos = strValue.indexOf(';', iPos);
			if (iPos >= 0) {
				strValue = strValue.substring(0, iPos) + "\\"
						+ strValue.substring(iPos);
				iPos += 2;
			} else
				break;
		}
		iPos = 0;
		while (true) {
			iPos = strValue.indexOf('\r', iPos);
			if (iPos >= 0) {
				strValue = strValue.substring(0, iPos) + "\\r"
						+ strValue.substring(iPos + 1);
				iPos += 2;
			} else
				break;
			// Stops once the scan has passed the end of the string.
			if (iPos >= strValue.length())
				break;
		}
		iPos = 0;
		while (true) {
			iPos = strValue.indexOf('\n', iPos);
			if (iPos >= 0) {
				strValue = strValue.substring(0, iPos) + "\\n"
						+ strValue.substring(iPos + 1);
				iPos += 2;
			} else
				break;
			if (iPos >= strValue.length())
				break;
		}
		iPos = 0;
		while (true) {
			iPos = strValue.indexOf('	', iPos);
			if (iPos >= 0) {
				strValue = strValue.substring(0, iPos) + "\\t"
						+ strValue.substring(iPos + 1);
				iPos += 2;
			} else
				break;
			if (iPos >= strValue.length())
				break;
		}
		return strValue;
	}

	/**
	 * Uses the same unescaped-';' scan as Clear and returns the trimmed text after that ';', or ""
	 * when the line has none.
	 */
	private String GetDescription(String aLine) {
		int iPos = 0;
		while ((iPos = aLine.indexOf(';', iPos)) >= 0) {
			if ((iPos == 0)
					|| (!aLine.substring(iPos - 1, iPos).equals("\\"))) {
				break;
			}
			// skip the escaped ';'
			iPos += 2;
		}
		if (iPos >= 0) {
			return aLine.substring(iPos + 1).trim();
		}
		return "";
	}

	/**
	 * Case is folded first, so "1f" and "1F" both give 31: high digit 1 times 16 is 16, plus low
	 * digit F (15). For "FF", 15*16 = 240 narrows to -16, and adding 15 gives -1, the byte 0xFF.
	 */
	public int HexToBytes(String strHex, ByteArrayWrapper aBytes) {
		int iRetCode = -1;
		char[] tmpCharArray = strHex.toUpperCase().toCharArray();
		byte[] temp = new byte[0];
		// An odd-length string returns -1 with an empty array.
		if (tmpCharArray.length % 2 != 0) {
			strLastError = "HEX数据长度错误";
			aBytes.setValue(temp);
			return iRetCode;
		} else {
			temp = new byte[tmpCharArray.length / 2];
		}
		for (int iChar = 0; iChar < tmpCharArray.length; iChar += 2) {
			if ((tmpCharArray[iChar] >= 'A') && (tmpCharArray[iChar] <= 'F')) {
				temp[iChar / 2] = (byte) (16 * (byte) ((tmpCharArray[iChar] - 'A') + 10));
			} else if ((tmpCharArray[iChar] >= '0')
					&& (tmpCharArray[iChar] <= '9')) {
				temp[iChar / 2] = (byte) (16 * (byte) (tmpCharArray[iChar] - '0'));
			} else {
				// On a bad character the caller receives the full-length array with only the pairs
				// before it filled in.
				strLastError = "HEX数据中有非法字符";
				aBytes.setValue(temp);
				return iRetCode;
			}
			if ((tmpCharArray[iChar + 1] >= 'A')
					&& (tmpCharArray[iChar + 1] <= 'F')) {
				temp[iChar / 2] += (byte) ((tmpCharArray[(iChar + 1)] - 'A') + 10);
			} else if ((tmpCharArray[iChar + 1] >= '0')
					&& (tmpCharArray[(iChar + 1)] <= '9')) {
				temp[iChar / 2] += (byte) (tmpCharArray[(iChar + 1)] - '0');
			} else {
				strLastError = "HEX数据中有非法字符";
				aBytes.setValue(temp);
				return iRetCode;
			}
		}
		aBytes.setValue(temp);
		iRetCode = 0;
		return iRetCode;
	}

	public int BytesToHex(StringWrapper strHex, byte[] aBytes) {
		// Converts 16 bytes per format call, then the remainder one at a time. %02x prints a
		// negative Byte as its unsigned value, e.g. -1 as "ff", which HexToBytes reads back after
		// uppercasing.
		int iBlock = aBytes.length / 16;
		StringBuffer temp = new StringBuffer();
		for (int j = 0; j < iBlock; j++) {
			int i = j * 16;
			temp.append(String.format("%1$02x%2$02x%3$02x%4$02x%5$02x%6$02x%7$02x%8$02x%9$02x%10$02x%11$02x%12$02x%13$02x%14$02x%15$02x%16$02x",
							aBytes[i], aBytes[i + 1], aBytes[i + 2],
							aBytes[i + 3], aBytes[i + 4], aBytes[i + 5],
							aBytes[i + 6], aBytes[i + 7], aBytes[i + 8],
							aBytes[i + 9], aBytes[i + 10], aBytes[i + 11],
							aBytes[i + 12], aBytes[i + 13], aBytes[i + 14],
							aBytes[i + 15]));
		}
		for (int i = iBlock * 16; i < aBytes.length; i++) {
			temp.append(String.format("%1$02x", aBytes[i]));
		}
		strHex.setValue(temp.toString());
		return 0;
	}
}
