/*
 * Wraps native serial port calls around an integer handle: open returns the handle from
 * serial_open, and the write, read and select methods take it back, rejecting a handle of 0 or
 * below before reaching native code. Text goes out either as raw default-charset bytes through
 * writestring or as hex through write, whose parser pads odd-length input.
 */
package com.zaltator.plugins;

import android.util.Log;

public class serial {
    static {
        try{
            System.loadLibrary("kkutils");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }
        try{
            System.loadLibrary("serial");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "serial library not found!");
        }
    }

    /**
     * Empty arg returns -1; a null arg throws NullPointerException from length().
     */
    public int open(String arg)
    {

        if (arg.length() <= 0)
            return -1;
        return serial_open(arg);
    }
    public void close(int fd)
    {
        serial_close(fd);
    }
    /**
     * Sends the characters of data as default-charset bytes, not as hex.
     */
    public int writestring(int fd, String data)
    {
        int len;
        if (fd <= 0 || data.length() <= 0)
            return -1;
        byte[] bytes = data.getBytes();
        len = bytes.length;
        return serial_write(fd,bytes,len);
    }
    public int write(int fd, String data)
    {
        int len;
        if (fd <= 0 || data.length() <= 0)
            return -1;
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        if (len <= 0)
            return -2;
        return serial_write(fd,bytes,len);
    }
    /**
     * fd must be positive and len must lie in 0..256 inclusive; otherwise null comes back without
     * a native read.
     */
    public byte[] read(int fd,int len, int timeout)
    {
        if (fd <= 0 || len < 0 || len > 256)
            return null;
        return serial_read(fd,len, timeout);
    }
    public int select(int fd,int sec,int usec)
    {
        if(fd<=0)
            return -1;
        return serial_select(fd,sec,usec);
    }

    public static byte[] String2Byte(String hexString) {

        StringBuffer strData = new StringBuffer();
        // An odd-length string is padded with a leading zero
        if(hexString.length()%2 ==1)
        {
            strData.append("0"+hexString);
        }
        else
        {
            strData.append(hexString);
        }
        // For "ABC", strData holds "0ABC" and the loop yields {0x0A, (byte)0xBC}; empty text gives
        // an empty array.
        byte[] ret = new byte[strData.length()/2];
        for(int i=0;i<strData.length();i+=2)
        {
            Integer value = Integer.decode("0x"+strData.substring(i,i+2));
            ret[i/2] = value.byteValue();
        }
        return ret;
    }
    /**
     * Two lowercase digits per byte, masked with 0xFF: {10, -1} gives "0aff".
     */
    public static String byte2HexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        int length = b.length;
        for (int i = 0; i < b.length; i++) {
            String stmp = Integer.toHexString(b[i] & 0xFF);
            if (stmp.length() == 1) {
                sb.append("0"+stmp);
            } else {
                sb.append(stmp);
            }
        }
        return sb.toString();
    }
    public native int  serial_open(String arg);
    public native void serial_close(int fd);
    public native int serial_write(int fd,byte[] data,int len);
    public native byte[] serial_read(int fd,int len,int timeout);
    public native int zkb_open(int port,int baud);
    public native int serial_select(int fd,int sec,int usec);

}
