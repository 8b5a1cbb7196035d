/*
 * Wraps a native keyboard library for an Android Activity. It exposes native calls for find and
 * open, block reads, the serial number, master-key writing, keyboardstartallstep, MAC calculation
 * and raw serial I/O. The kk_ methods and the DevicesInterface.OnKeyboardListener methods forward
 * to the same natives and return native results unchanged. The only local checks reject empty
 * strings or odd-length hex with -1. Events reaching OnJniEvent go to the Activity in ctx when it
 * implements OnBackCall.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class kkonekeyboard implements DevicesInterface.OnKeyboardListener {

    static {
        try {
            System.loadLibrary("kkutils");

        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }

        try {
            System.loadLibrary("kkonekeyboard"); //Load library
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "kkonekeyboard library not found!");
        }
    }

    Activity ctx = null;

    public kkonekeyboard(Activity _ctx) {
        this.ctx = _ctx;
    }

    //JNI 回调接口
    public void OnJniEvent(int code, String msg) {
        String ret = String.format("0x%08X:%s\r\n", code, msg);
        // The event is dropped when ctx is null or does not implement OnBackCall.
        if (this.ctx != null && this.ctx instanceof OnBackCall) {
            OnBackCall listener = (OnBackCall) this.ctx;
            listener.onBackCallEvent(code, msg);
        }
    }

    public native int find(String path,String key,String langen);

    public native int open(String dev_path);

    public native void close();

    public native int readcard_block(int block_no, String pwd, int timeout);

    public native String getsn();

    public native int kk_pciwritemkey(int master_key_no, String master_key_data, int timeout);

    public native String keyboardstartallstep(int master_no, int work_no, String work_key, String stopchar, String chiptype, int timeout);

    public native String kk_pcicaclmac(int master_no, int mac_no, String macblock, int str_len, int slot, String optype);

    public native byte[] serial_read(int timeout);

    public native int serial_write(byte[] data, int length);

    public native int serial_select(int sec, int usec);

    /**
     * Each string must be non-empty or -1 is returned before find runs. Null values pass these
     * equals checks, and find's result is returned as is.
     */
    public int kk_find(String path, String key, String langen) {
        if ("".equals(path))
            return -1;
        if ("".equals(key))
            return -1;
        if ("".equals(langen))
            return -1;
        return find(path, key, langen);
    }

    /**
     * Only "" is rejected here, not null, and open's code is returned without being mapped to 0 or
     * 1.
     */
    public int kk_open(String dev_path) {
        if ("".equals(dev_path))
            return -1;
        return open(dev_path);
    }

    public void kk_close() {
        close();
    }

    public int kk_readcard_block(int blkno, String pwd, int timeout) {
        return readcard_block(blkno, pwd, timeout);
    }

    public String kk_getsn() {
        return getsn();
    }

    /**
     * The third argument, named mode, is passed into the timeout parameter of kk_pciwritemkey.
     */
    public int kk_writekey(int mkey_no, String mkey_data, int mode) {
        return kk_pciwritemkey(mkey_no, mkey_data, mode);
    }

    public String kk_startallstep(int master_no, int work_no, String work_key, String stopchar, String chiptype, int timeout) {
        return keyboardstartallstep(master_no, work_no, work_key, stopchar, chiptype, timeout);
    }

    public String kk_calcmac(int master_no, int mac_no, String macblock, int str_len, int slot, String optype) {
        return kk_pcicaclmac(master_no, mac_no, macblock, str_len, slot, optype);
    }

    /**
     * Uses the platform default charset, so the length sent is the byte count. Empty input returns
     * -1, and null input throws at length().
     */
    public int serialwritestring(String data) {
        if (data.length() <= 0)
            return -1;
        byte[] _byte = data.getBytes();
        int len = _byte.length;
        return serial_write(_byte, len);
    }

    /**
     * Needs even-length hex text, e.g. "0A1B" becomes two bytes. Empty or odd input returns -1
     * before String2Byte, which would return null for odd input.
     */
    public int serialwrite(int fd, String data) {
        if (data.length() <= 0 || data.length() % 2 == 1)
            return -1;
        byte[] _byte = String2Byte(data);
        int len = _byte.length;
        return serial_write(_byte, len);
    }

    public byte[] serialread(int second) {
        return serial_read(second);
    }

    public int serialselect(int sec, int usec) {
        return serial_select(sec, usec);
    }

    /**
     * Converts each two-character pair through Integer.decode, e.g. "ff" gives (byte)-1. Odd
     * length returns null, and non-hex text throws NumberFormatException.
     */
    public static byte[] String2Byte(String hexString) {
        byte[] ret = null;

        if (hexString.length() % 2 == 1)
            return ret;
        ret = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i += 2) {
            ret[i / 2] = (byte) (Integer.decode("0x" + hexString.substring(i, i + 2))).intValue();
        }
        return (ret);
    }

    /**
     * Bytes are masked to 0 to 255 and padded to two lowercase digits, so 10 gives "0a" and
     * (byte)-1 gives "ff".
     */
    public static String byte2HexString(byte[] b) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0, len = b.length; i < b.length; i++) {
            String stmp = Integer.toHexString(b[i] & 0xFF);
            if (stmp.length() == 1) {
                sb.append("0" + stmp);
            } else {
                sb.append(stmp);
            }
        }
        return (sb.toString());
    }

    /**
     * Repeats kk_find's empty-string checks, and keyboard_open repeats kk_open's, so both paths
     * reject the same input.
     */
    @Override
    public int keyboard_find(String path, String key, String langen) {
        if ("".equals(path))
            return -1;
        if ("".equals(key))
            return -1;
        if ("".equals(langen))
            return -1;
        return find(path, key, langen);
    }

    @Override
    public int keyboard_open(String dev_path) {
        if ("".equals(dev_path))
            return -1;
        return open(dev_path);
    }

    @Override
    public int keyboard_reset(int second) {
        // no use reset
        return 0;
    }

    @Override
    public int keyboard_resetwithppin(int second) {
        return 0;
    }

    @Override
    public int keyboard_dlmasterkey(int MKeyNo, String MKeyAsc, int second) {
        return 0;
    }

    @Override
    public int keyboard_dlworkkey(int MKeyNo, int WKeyNo, String WKeyAsc, int second) {
        return 0;
    }

    @Override
    public int keyboard_activeworkkey(int MKeyNo, int WKeyNo, int second) {
        return 0;
    }

    @Override
    public int keyboard_openkeypad(int CTL, int second) {
        return 0;
    }

    @Override
    public int keyboard_dlcardno(String pchCardNo, int second) {
        return 0;
    }

    @Override
    public int keyboard_startpin(short PinLen, short DispMode, short AddMode, short PromMode, short nTimeOut, int second) {
        return 0;
    }

    @Override
    public int keyboard_pinblock(String pchCardNo, int second) {
        return 0;
    }

    @Override
    public String keyboard_readpin(int second) {
        return null;
    }

    @Override
    public String keyboard_encrypt(String DataInput, int mode) {
        return null;
    }

    @Override
    public String keyboard_decrypt(String DataInput, int mode) {
        return null;
    }

    @Override
    public String keyboard_calcmacdata(String DataInput, int mode) {
        return null;
    }

    @Override
    public String keyboard_getsn(int second) {
        return null;
    }

    @Override
    public int keyboard_setsn(String sn, int second) {
        return 0;
    }

    @Override
    public String keyboard_getversion(int second) {
        return null;
    }

    @Override
    public int keyboard_setencryptmode(int mode, int second) {
        return 0;
    }

    @Override
    public void keyboard_startreadkey(String keyboardpw, int second) {

    }

    @Override
    public int keyboard_startallstep(int master_no, int work_no, String work_key, String stopchar, String chiptype, String keyboardpw, int timeout) {
        return 0;
    }

    @Override
    public void keyboard_close() {
        close();
    }

    @Override
    public int keyboard_readcard_block(int blkno, String pwd, int timeout) {
        return readcard_block(blkno, pwd, timeout);
    }

    @Override
    public String keyboard_getsn() {
        return getsn();
    }

    @Override
    public int keyboard_kk_pciwritemkey(int mkey_no, String mkey_data, int mode) {
        return kk_pciwritemkey(mkey_no, mkey_data, mode);
    }

    /**
     * Unlike the overload that also takes keyboardpw, this one reaches the native
     * keyboardstartallstep and returns its string.
     */
    @Override
    public String keyboard_startallstep(int master_no, int work_no, String work_key, String stopchar, String chiptype, int timeout) {
        return keyboardstartallstep(master_no, work_no, work_key, stopchar, chiptype, timeout);
    }

    @Override
    public String keyboard_kk_pcicaclmac(int master_no, int mac_no, String macblock, int str_len, int slot, String optype) {
        return kk_pcicaclmac(master_no, mac_no, macblock, str_len, slot, optype);
    }

    /**
     * The serial methods pass their arguments straight to the natives and return their results
     * unchanged.
     */
    @Override
    public byte[] keyboard_serial_read(int timeout) {
        return serial_read(timeout);
    }

    @Override
    public int keyboard_serial_write(byte[] data, int len) {
        return serial_write(data, len);
    }

    @Override
    public int keyboard_serial_select(int sec, int usec) {
        return serial_select(sec, usec);
    }
}
