/*
 * Wraps a third native serial library with a byte-array interface: openSerialPort returns an
 * integer handle, write sends a caller's byte array, and read copies a native reply into a
 * caller's buffer and returns its length. read, write and select reject a handle of 0 or below
 * with -1.
 */
package com.zaltator.plugins;

import android.util.Log;

public class serialoem {
    static {
        try{
            System.loadLibrary("kkutils");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }
        try{
            System.loadLibrary("serialoem");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "serial library not found!");
        }
    }

    public int openSerialPort(String arg)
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
     * Rejects a non-positive fd or an empty buf with -1, and otherwise sends all of buf; a null
     * buf throws NullPointerException.
     */
    public int write(int fd, byte[] buf)
    {
        if (fd <= 0 || buf.length <= 0)
            return -1;
        return serial_write(fd,buf,buf.length);
    }
    /**
     * Returns the number of bytes copied into buf, or -1 when fd or len is not positive or nothing
     * arrived. buf must hold received.length bytes, or the copy throws
     * ArrayIndexOutOfBoundsException; with 5 bytes received, buf[0..4] is filled and 5 is
     * returned.
     */
    public int read(int fd,byte[] buf, int len)
    {
        if (fd <= 0 || len <= 0)
            return -1;
        int buf_len = len;
        // Reads up to len bytes with a fixed 1000 timeout and copies them into buf
        byte[] received = serial_read(fd,len,1000);
        buf_len = received.length;
        if (buf_len <= 0) {
            buf_len = -1;
        } else {
            int i = 0;
            while (i < buf_len) {
                buf[i] = received[i];
                i++;
            }
        }
        return buf_len;
    }
    public int select(int fd,int sec,int usec)
    {
        if(fd<=0)
            return -1;
        return serial_select(fd,sec,usec);
    }
    /**
     * Odd length returns null, and "0AFF" gives {10, -1}.
     */
    public static byte[] String2Byte(String hexString) {
        byte[] ret;
        if(hexString.length()%2 ==1)
            return null;
        ret = new byte[hexString.length()/2];
        for(int i=0;i<hexString.length();i+=2)
        {
            Integer value = Integer.decode("0x"+hexString.substring(i,i+2));
            ret[i/2] = value.byteValue();
        }
        return ret;
    }
    /**
     * Two lowercase hex digits per byte after masking with 0xFF: {10, -1} gives "0aff".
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
    public native byte[] serial_read(int fd,int len,int timeout);
    public native int serial_write(int fd,byte[] data,int len);
    public native int serial_select(int fd,int sec,int usec);
}
