/*
 * Wraps a native printer library: the static block loads the native code, most print* methods call
 * one native command and translate its status, and several natives are exposed for direct use
 * without a wrapper. Static helpers prepare text for printing: GB2312 encoding, masking the middle
 * of a long number, and formatting a ten-character time string. The hex conversion and serial*
 * methods follow the same pattern as pn532_rfidcard, sending raw bytes through this library's own
 * native serial_* calls.
 */
package com.zaltator.plugins;

import android.util.Log;

public class print {

    static {
        // As in the other plugins, a failed load is only logged, and native calls then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("kkutils");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }
        try {
            System.loadLibrary("print");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "print library not found!");
        }
    }

    /**
     * Returns the GB2312 bytes of the string, or null whenever encoding throws; this includes a
     * null argument, since the catch takes any Exception.
     */
    public static byte[] change(String utf8_value){
        byte[] b = null;
        try {
            b = utf8_value.getBytes("GB2312");
        }catch(Exception e){}
        return b;
    }

    /**
     * Keeps the first 3 and last 4 characters and writes a '*' for each one between them; strings
     * under 15 characters return "". For the 16-character "1234567890123456" the loop adds 9
     * stars, giving "123*********3456".
     */
    public static String changebc(String bc) {
        String strtemp="";
        String strcounts;
        if(bc.length()<15)
        {
            return "";
        }
        for(int x=0;x<(bc.length()-7);x++)
        {
            strtemp=strtemp+"*";
        }
        strcounts=bc.substring(0, 3)+strtemp+bc.substring(bc.length()-4,bc.length());
        return strcounts;
    }

    /**
     * Uses only the first 10 characters and ignores the rest, so "0315142530" becomes "03/15
     * 14:25:30"; shorter input returns "".
     */
    public static String changetime(String time){
        String dateTime="";
        if(time.length()<10)
        {
            return "";
        }
        dateTime=time.substring(0, 2)+"/"+time.substring(2, 4)+" "+time.substring(4,6)+":"+
                time.substring(6, 8)+":"+time.substring(8, 10);
        return dateTime;
    }

    public void OnPrintEvent(int code, String msg) {
        String commandString = String.format("0x%08X:%s\r\n", code, msg);
    }

    public native int find(String path, String filter, String arg);

    /**
     * Checks path, filter and arg in that order and returns a distinct code for the first one that
     * is null or empty: -1, -2 or -3. Otherwise the native find result comes back unchanged.
     */
    public int printFind(String path, String filter, String arg) {
        if (path == null || path.length() == 0)
            return -1;
        if (filter == null || filter.length() == 0)
            return -2;
        if (arg == null || arg.length() == 0)
            return -3;
        return find(path, filter, arg);
    }

    public native int open(String arg);

    /**
     * A null or empty arg is replaced by a fixed default device string before the native open; the
     * native result is returned as is, without the 0/1 translation of the later wrappers.
     */
    public int printOpen(String arg) {
        if (arg == null || arg.length() == 0)
            arg = "/dev/ttyUSB,115200,N,1,8";
        return open(arg);
    }

    public native int close();

    /**
     * printClose and every print* wrapper after it except printTest invert the native convention:
     * native 0 becomes 1 and any other value becomes 0, so callers test for 1.
     */
    public int printClose() {
        int _ret = -1;
        _ret = close();
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int newline(int n);

    public int printNewLine(int n) {
        int _ret = -1;
        _ret = newline(n);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_fontsize(int isize);

    public int printSetFontsize(int isize) {
        int _ret = -1;
        _ret = set_fontsize(isize);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_linewide(int isize);

    public int printSetLineWide(int isize) {
        int _ret = -1;
        _ret = set_linewide(isize);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int initialize();

    public int printInitialize() {
        int _ret = -1;
        _ret = initialize();
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_charDSize();

    public int printSetCharDSize() {
        int _ret = -1;
        _ret = set_charDSize();
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_charNSize();

    public int printSetCharNSize() {
        int _ret = -1;
        _ret = set_charNSize();
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_graph(char nHeight, char nWidth, char nPrintImgMode, String filename);

    public int printSetGraph(char nHeight, char nWidth, char nPrintImgMode, String filename) {
        int _ret = -1;
        _ret = set_graph(nHeight, nWidth, nPrintImgMode, filename);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_barcodeWide(char n);

    public int printSetBarcodeWide(char n) {
        int _ret = -1;
        _ret = set_barcodeWide(n);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int set_barcodeHigh(char n);

    public int printSetBarcodeHigh(char n) {
        int _ret = -1;
        _ret = set_barcodeHigh(n);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int out_barcode(char chwide, char chhigh, char nCodeAlign, char nShowMode, String buf);

    public int printOutBarcode(char chwide, char chhigh, char nCodeAlign, char nShowMode, String buf) {
        System.out.println("打印机条码测试开始");
        int _ret = -1;
        _ret = out_barcode(chwide, chhigh, nCodeAlign, nShowMode, buf);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int out_en(byte[] pEn, int length);

    /**
     * length is passed unchanged and is never compared with pEn.length.
     */
    public int printOutEN(byte[] pEn, int length) {
        int _ret = -1;
        _ret = out_en(pEn, length);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int cmdline(byte[] buf);

    public int printCmdline(byte[] buf) {
        int _ret = -1;
        _ret = cmdline(buf);
        if (_ret == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public native int test();

    /**
     * Always returns 0, whatever test() reports.
     */
    public int printTest() {
        System.out.println("printTest\r\n");
        test();
        return 0;
    }

    /**
     * These natives have no Java wrapper, so their results reach callers without the 0/1
     * translation.
     */
    public native int serial_write(byte[] data, int len);

    public native byte[] serial_read(int timeout);

    public native int serial_select(int sec, int usec);

    public native int SGT801_out_2Dimensional(int mode, byte[] buf0, int offset);

    public native int out_bitmap(byte[] buffer, int nMode, int x, int y, int nWidth, int nHeight);

    public native int set_align(int align);

    public native int stepline(byte[] buffer, int len);

    public native int out_ch(byte[] buffer, int len);

    /**
     * Sends default-charset bytes of the text, not hex; empty text returns -1.
     */
    public int serialwritestring(String data) {
        int len;
        if (data.length() <= 0) {
            return -1;
        }
        byte[] bytes = data.getBytes();
        len = bytes.length;
        return serial_write(bytes, len);
    }

    /**
     * Hex text only; empty or odd-length input returns -1 before String2Byte, which would return
     * null for odd length.
     */
    public int serialwrite(String data) {
        int len;
        if (data.length() <= 0 || data.length() % 2 == 1) {
            return -1;
        }
        byte[] bytes = String2Byte(data);
        len = bytes.length;
        return serial_write(bytes, len);
    }

    public byte[] serialread(int timeout) {
        return serial_read(timeout);
    }

    public int serialselect(int sec,int usec)
    {
        return serial_select(sec,usec);
    }

    public native int getstatus(int timeout);

    public native int getfactory(int timeout);

    public native int WHE25_getstatus(int timeout);

    public native int cut(byte[] buf0, int offset);

    public native int out_2Dimensional(String type, String code, int ecmode);

    public native int set_charwide();

    /**
     * Odd length returns null here, unlike serial.String2Byte, which pads with a leading zero;
     * "0AFF" gives {10, -1}.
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
     * Two lowercase hex digits per byte, with the 0xFF mask stopping sign extension: {10, -1}
     * gives "0aff".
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
}
