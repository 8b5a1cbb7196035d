/*
 * Wraps a second native serial library around an integer handle in the same pattern as serial:
 * open returns the handle, and every fd-taking method except close rejects a handle of 0 or below.
 * Besides plain read and write, it pairs a send and a receive call for card, idcard,
 * mifareonecard, kmyboard and onekeyboard. Each send takes hex text; each receive takes only the
 * handle and a timeout, leaving the reply length to the native side.
 */
package com.zaltator.plugins;

import android.util.Log;

public class serialext {
    static {
        // A failed load is only logged; the native methods then throw UnsatisfiedLinkError when
        // called.
        try{
            System.loadLibrary("kkutils");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }
        try{
            System.loadLibrary("serialext");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "serialext library not found!");
        }
    }

    /**
     * Empty arg returns -1; a null arg throws NullPointerException.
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
     * Accepts hex text only. Unlike serial.String2Byte, this class's String2Byte does not pad an
     * odd-length string, so odd-length text returns -1.
     */
    public int write(int fd, String data)
    {
        int len;
        if (fd <= 0 || data.length() <= 0 || data.length() % 2 == 1)
            return -1;
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return serial_write(fd,bytes,len);
    }
    /**
     * Unlike serial.read, this takes no length, so the native call decides how many bytes come
     * back; an fd of 0 or below gives null.
     */
    public byte[] read(int fd, int timeout)
    {
        if (fd <= 0)
            return null;
        return serial_read(fd, timeout);
    }
    public int select(int fd,int sec,int usec)
    {
        if(fd<=0)
            return -1;
        return serial_select(fd,sec,usec);
    }

    /**
     * Odd length returns null, which is why write and every *write method reject odd-length text
     * before calling this; "0AFF" gives {10, -1}.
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
     * Masks each byte with 0xFF and pads to two lowercase digits: {10, -1} gives "0aff".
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
    public native byte[] serial_read(int fd,int timeout);
    public native int serial_select(int fd,int sec,int usec);

    /**
     * Each *read method below returns null for a non-positive fd and otherwise hands back the
     * native receive result unchanged.
     */
    public byte[] cardread(int fd,int timeout)
    {
        if(fd<=0)
        {
            return null;
        }
        return card_recv_by_len(fd,timeout);
    }
    /**
     * Each *write method below returns -1 for a non-positive fd or empty or odd-length data.
     * Otherwise it parses the hex text with String2Byte and sends it through the matching *_send_cmd.
     */
    public int cardwrite(int fd,String data)
    {
        int len;
        if(fd<=0||data.length()<=0||data.length()%2==1)
        {
            return -1;
        }
        // For "A0B1", card_send_cmd gets {(byte)0xA0, (byte)0xB1} and len 2.
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return card_send_cmd(fd,bytes,len);
    }
    public byte[] idcardread(int fd,int timeout)
    {
        if(fd<=0)
        {
            return null;
        }
        return idcard_recv_by_len(fd,timeout);
    }
    public int idcardwrite(int fd,String data)
    {
        int len;
        if(fd<=0||data.length()<=0||data.length()%2==1)
        {
            return -1;
        }
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return idcard_send_cmd(fd,bytes,len);
    }
    public byte[] mifareonecardread(int fd,int timeout)
    {
        if(fd<=0)
        {
            return null;
        }
        return mifareonecard_recv_by_len(fd,timeout);
    }
    public int mifareonecardwrite(int fd,String data)
    {
        int len;
        if(fd<=0||data.length()<=0||data.length()%2==1)
        {
            return -1;
        }
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return mifareonecard_send_cmd(fd,bytes,len);
    }
    public byte[] kmyboardread(int fd,int timeout)
    {
        if(fd<=0)
        {
            return null;
        }
        return kmyboard_recv_by_len(fd,timeout);
    }
    public int kmyboardwrite(int fd,String data)
    {
        int len;
        if(fd<=0||data.length()<=0||data.length()%2==1)
        {
            return -1;
        }
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return kmyboard_send_cmd(fd,bytes,len);
    }
    public byte[] onekeyboardread(int fd,int timeout)
    {
        if(fd<=0)
        {
            return null;
        }
        return onekeyboard_recv_by_len(fd,timeout);
    }
    public int onekeyboardwrite(int fd,String data)
    {
        int len;
        if(fd<=0||data.length()<=0||data.length()%2==1)
        {
            return -1;
        }
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return onekeyboard_send_cmd(fd,bytes,len);
    }

    /**
     * Native send/receive pairs behind the *write and *read wrappers; coming from those wrappers,
     * len is always half the hex text's length.
     */
    public native byte[] card_recv_by_len(int fd,int timeout);
    public native int card_send_cmd(int fd,byte[] data,int len);
    public native byte[] idcard_recv_by_len(int fd,int timeout);
    public native int idcard_send_cmd(int fd,byte[] data,int len);
    public native byte[] kmyboard_recv_by_len(int fd,int timeout);
    public native int kmyboard_send_cmd(int fd,byte[] data,int len);
    public native byte[] mifareonecard_recv_by_len(int fd,int timeout);
    public native int mifareonecard_send_cmd(int fd,byte[] data,int len);
    public native byte[] onekeyboard_recv_by_len(int fd,int timeout);
    public native int onekeyboard_send_cmd(int fd,byte[] data,int len);

}
