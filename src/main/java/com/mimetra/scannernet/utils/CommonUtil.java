/*
 * Converts between Java strings and GB2312 byte arrays, printing and swallowing encoding errors so
 * that callers get null or an empty string instead of an exception; decoding treats buffers as
 * NUL-terminated text.
 */
package com.mimetra.scannernet.utils;

/**
 * 通用类
 * 1. GB2312字符串与Byte数组转换
 */
public class CommonUtil {
    /**
     * 转换为GB2312编码的Byte数组，失败时返回null
     */
    public static byte[] GetBytes(String str) {
        byte[] newbytes = null;
        try {
            newbytes = str.getBytes("gb2312");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newbytes;
    }

    /**
     * 按GB2312编码转换为String字符串，截止到第一个\0
     */
    public static String GetString(byte[] bytes) {
        return GetString(bytes, 0, bytes.length);
    }

    public static String GetString(byte[] bytes, int index, int count) {
        String str = "";
        try {
            str = new String(bytes, index, count, "gb2312");
            // A zero byte decodes to char 0, so the bytes "AB\0xy" yield "AB".
            int iIndex = str.indexOf(0);
            if (iIndex >= 0) str = str.substring(0, iIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
