/*
 * Wraps a native RFID card library for an Android app: the static block loads the native code, and
 * the Java methods check arguments, call one native method, and fold its result into 0, 1 or -1.
 * Two parallel entry sets exist, the pn532_rfidcard_* and serial* methods and the
 * DevicesInterface.OnCardListener card_* overrides. For open, close, GUID reading, card reading
 * and password change, both sets share the same native call and result mapping. Events reach the
 * app through OnJniEvent, which forwards them to the stored Activity when that Activity implements
 * OnBackCall.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class pn532_rfidcard implements DevicesInterface.OnCardListener {
    /**
     * The Activity that receives events from OnJniEvent; if the constructor was given null, every
     * event is dropped.
     */
    Activity ctx=null;

    static {
        // A failed load is only logged, so the class still loads; any native method whose library
        // is missing then throws UnsatisfiedLinkError when first called.
        try{
            System.loadLibrary("kkutils");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }
        try{
            System.loadLibrary("pn532_rfidcard");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "nfccard library not found!");
        }
    }

    public pn532_rfidcard(Activity context) {
        ctx = context;
    }

    /**
     * Passes code and msg unchanged to ctx when ctx implements OnBackCall; otherwise nothing
     * reaches the app.
     */
    public void OnJniEvent(int code,String msg)
    {
        String commandString=String.format("%d:%s\r\n",code,msg);;
        if (ctx != null) {
            if(ctx instanceof OnBackCall)
            {
                OnBackCall listener = ((OnBackCall) ctx);
                listener.onBackCallEvent(code,msg);
            }
        }
    }

    /**
     * A null arg returns -1 without calling native code; native 0 maps to 0 and any other native
     * value, negative included, maps to 1. card_open uses the same mapping.
     */
    public int pn532_rfidcard_open(String arg)
    {
        int _ret;
        if(arg==null)
        {
            return -1;
        }
        _ret = Open(arg);
        if(_ret == 0)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Only empty passwords are rejected with -1; a null password fails the "".equals test and
     * reaches ChangeSectorsPwd. Native 0 gives 0 and anything else gives 1.
     */
    public int pn532_rfidcard_changesectorspwd(int sectorId, int pwdMode, String oldPwd, String newPwd, int timeout)
    {
        int _ret;
        if ("".equals(oldPwd) || "".equals(newPwd))
            return -1;
        _ret=ChangeSectorsPwd(sectorId, pwdMode, oldPwd,newPwd, timeout);
        if(_ret==0)
        {
            return 0;
        }
        else
            return 1;
    }

    public void pn532_rfidcard_close()
    {
        Close();
    }

    /**
     * Rejects an empty callback or a timeout outside 0..30000 inclusive with -1. The mapping is
     * the reverse of open's: a positive native result gives 1, while 0 or a negative value gives
     * 0, so native -2 returns 0.
     */
    public int pn532_rfidcard_ReadGuid(String callback,int timeout)
    {
        int _ret;
        if ("".equals(callback) || timeout < 0 || timeout > 30000)
            return -1;
        _ret=ReadGuid(callback,timeout);
        if(_ret>0)
        {
            return 1;
        }
        else
            return 0;
    }

    /**
     * Same checks and mapping as pn532_rfidcard_ReadGuid; sectorId and strSectorsPwd pass through
     * unchecked.
     */
    public int pn532_rfidcard_ReadCard(String callback,int sectorId,String strSectorsPwd,int timeout)
    {
        int _ret;
        if ("".equals(callback) || timeout < 0 || timeout > 30000)
            return -1;
        _ret = ReadCard(callback, sectorId, strSectorsPwd, timeout);
        if(_ret>0)
        {
            return 1;
        }
        else
            return 0;
    }

    /**
     * Sends the characters of data as bytes in the platform default charset, not as hex; an empty
     * string returns -1 and a null one throws NullPointerException.
     */
    public int serialwritestring(String data)
    {
        int len;
        if(data.length()<=0)
        {
            return -1;
        }
        byte[] bytes = data.getBytes();
        len = bytes.length;
        return serial_write(bytes,len);
    }

    /**
     * Treats data as hex text, two characters per byte, so "0AFF" goes out as two bytes; empty or
     * odd-length text returns -1 before parsing.
     */
    public int serialwrite(String data)
    {
        int len;
        if(data.length()<=0||data.length()%2==1)
        {
            return -1;
        }
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return serial_write(bytes,len);
    }

    public byte[] serialread(int timeout)
    {
        return serial_read(timeout);
    }

    public int serialselect(int sec,int usec)
    {
        return serial_select(sec,usec);
    }

    /**
     * Parses each pair of hex digits through Integer.decode and keeps the low 8 bits: "0AFF" gives
     * {0x0A, (byte)0xFF} = {10, -1}. Odd length returns null, an empty string gives an empty
     * array, and a non-hex pair throws NumberFormatException.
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
     * Masks each byte with 0xFF so negative bytes print as two digits instead of a sign-extended
     * int, and pads single digits with 0: {10, -1} gives lowercase "0aff".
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
    /**
     * Native entry points resolved from the libraries loaded in the static block; both the
     * wrappers above and the card_* overrides below call them.
     */
    public native int Open(String arg);
    public native void Close();
    public native int ReadGuid(String callback,int timeout);
    public native int ReadCard(String callback,int sectorId,String strSectorsPwd,int timeout);
    public native int ChangeSectorsPwd(int sectorId, int pwdMode, String oldPwd, String newPwd, int timeout);
    public native int serial_write(byte[] data,int len);
    public native byte[] serial_read(int timeout);
    public native int serial_select(int sec,int usec);

    @Override
    public int card_find(String path, String filter, String arg) {
        return 0;
    }

    @Override
    public int card_open(String arg) {
        int _ret;
        if(arg==null)
        {
            return -1;
        }
        _ret = Open(arg);
        if(_ret == 0)
        {
            return 0;
        }
        return 1;
    }

    @Override
    public void card_close() {
        Close();
    }

    @Override
    public int card_reset(int timeout) {
        return 0;
    }

    @Override
    public int card_readcard(String callback, int timeout) {
        return 0;
    }

    @Override
    public int card_ring(int timeout) {
        return 0;
    }

    @Override
    public int card_ChangeSectorsPwd(int sectorId, int pwdMode, String oldPwd, String newPwd, int timeout) {
        int _ret;
        if ("".equals(oldPwd) || "".equals(newPwd))
            return -1;
        _ret=ChangeSectorsPwd(sectorId, pwdMode, oldPwd,newPwd, timeout);
        if(_ret==0)
        {
            return 0;
        }
        else
            return 1;
    }

    /**
     * card_readguid and card_readnfccard repeat the checks and mapping of pn532_rfidcard_ReadGuid
     * and pn532_rfidcard_ReadCard, so a change to one pair has to be mirrored in the other.
     */
    @Override
    public int card_readguid(String callback, int timeout) {
        int _ret;
        if ("".equals(callback) || timeout < 0 || timeout > 30000)
            return -1;
        _ret=ReadGuid(callback,timeout);
        if(_ret>0)
        {
            return 1;
        }
        else
            return 0;
    }

    @Override
    public int card_readmifarecard(String callback, int sectorId, int pwdMode,int timeout) {
        return 0;
    }

    @Override
    public int card_readnfccard(String callback, int sectorId, String strSectorsPwd, int timeout) {
        int _ret;
        if ("".equals(callback) || timeout < 0 || timeout > 30000)
            return -1;
        _ret = ReadCard(callback, sectorId, strSectorsPwd, timeout);
        if(_ret>0)
        {
            return 1;
        }
        else
            return 0;
    }

    /**
     * The card_serial_* overrides go straight to the native serial calls with no checks, so the
     * caller must keep len in card_serial_write consistent with data.
     */
    @Override
    public int card_serial_select(int sec, int usec) {
        return serial_select(sec,usec);
    }

    @Override
    public int card_serial_write(byte[] data, int len) {
        return serial_write(data,len);
    }

    @Override
    public byte[] card_serial_read(int timeout) {
        return serial_read(timeout);
    }

    @Override
    public int card_writemifarecard(String callback, int sectorId, byte[] passwordAB, int pwdLen, byte[] cBlockData, int blockLen,byte[] destKey, int Keylen) {
        return 0;
    }

    @Override
    public int card_readid(int timeout) {
        return 0;
    }

    @Override
    public int card_readuser(int timeout) {
        return 0;
    }

    @Override
    public int card_writeid(byte[] payload, int len, int timeout) {
        return 0;
    }

    @Override
    public int card_writeuser(byte[] payload, int len, int timeout) {
        return 0;
    }

    @Override
    public int card_readrfm13card(int sectorId, int timeout) {
        return 0;
    }

    @Override
    public int card_writefm13card(int sectorId, byte[] passwordAB, int pwdLen, byte[] cBlockData, int blockLen,byte[] destKey, int Keylen) {
        return 0;
    }

    @Override
    public int card_readmf30ard(int sectorId, int timeout) {
        return 0;
    }

    @Override
    public int card_writemf30card(int sectorId, byte[] cBlockData0, int blockLen) {
        return 0;
    }
}
