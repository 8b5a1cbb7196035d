/*
 * Adapts the inherited print class to DevicesInterface.OnPrintListener for an Android Activity.
 * Most print_ methods pass straight through to inherited print methods and return their codes. A
 * few local wrappers build a command, call an inherited method and turn its result into a flag: 1
 * when that call returns 0 and 0 otherwise, the reverse of a 0-for-success code. The status and
 * factory-info wrappers instead return their own argument on a positive result. Events arriving at
 * OnPrintEvent are forwarded to the Activity in ctx.
 */
package com.zaltator.plugins;

import android.app.Activity;

public class pm58_print extends print implements DevicesInterface.OnPrintListener {
    Activity ctx = null;

    public pm58_print(Activity _ctx) {
        super();
        this.ctx = _ctx;
    }

    //JNI 回调接口
    @Override
    public void OnPrintEvent(int code, String msg) {
        String ret = String.format("0x%08X:%s\r\n", code, msg);
        // Only a non-null ctx that implements OnBackCall receives the event; otherwise it is
        // dropped.
        if (this.ctx != null && this.ctx instanceof OnBackCall) {
            OnBackCall listener = (OnBackCall) this.ctx;
            listener.onBackCallEvent(code, msg);
        }
    }

    /**
     * The hex command text becomes bytes through String2Byte and goes with the line count to
     * stepline. A 0 result returns 1; anything else returns 0.
     */
    public int printStepLine(int iLines) {
        String sCode = "1b4a";
        byte[] cmd = String2Byte(sCode);
        int iRet = stepline(cmd, iLines);
        if (iRet == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "0a" gives 10. Odd length returns null, and
     * non-hex text throws NumberFormatException.
     */
    public static byte[] String2Byte(String hexString) {
        byte[] ret = null;
        if (hexString.length() % 2 == 1) {
            return ret;
        }
        ret = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i += 2) {
            ret[i / 2] = (byte) (Integer.decode("0x" + hexString.substring(i, i + 2)).intValue());
        }
        return (ret);
    }

    /**
     * The command text goes to out_2Dimensional as the literal stands, not converted through
     * String2Byte like the step and cut commands. A 0 result still maps to 1.
     */
    public int printOut2Dimensional(String pEn, int length) {
        String code = "\\x1d\\x28\\x51\\x07\\x0\\x0";
        int iRet = out_2Dimensional(code, pEn, length);
        if (iRet == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Follows the same pattern as printStepLine, passing the converted command and mode to cut.
     */
    public int printCut(int mode) {
        String sCode = "1b69";
        byte[] cmd = String2Byte(sCode);
        int iRet = cut(cmd, mode);
        if (iRet == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * printOutCH and printSetCharWide both map a 0 result to 1 and any other result to 0.
     */
    public int printOutCH(byte[] pCh, int length) {
        int iRet = out_ch(pCh, length);
        if (iRet == 0) {
            return 1;
        }
        return 0;
    }

    public int printSetCharWide() {
        int iRet = set_charwide();
        if (iRet == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * On a positive getfactory result this returns n itself, not the native value. With n 5,
     * native 3 returns 5, while native 0 or -2 returns 0.
     */
    public int printGetFactory(int n) {
        int iRet = 0;
        iRet = getfactory(n);
        if (iRet <= 0) {
            return 0;
        }
        return n;
    }

    /**
     * Works the same way with getstatus: the argument comes back on any positive result.
     */
    public int printGetStatus(int n) {
        int iRet = 0;
        iRet = getstatus(n);
        if (iRet <= 0) {
            return 0;
        }
        return n;
    }

    @Override
    public int print_find(String path, String key, String langen) {
        return printFind(path, key, langen);
    }

    @Override
    public int print_open(String dev_path) {
        return printOpen(dev_path);
    }

    @Override
    public int print_close() {
        return printClose();
    }

    @Override
    public int print_newline(int iLines) {
        return printNewLine(iLines);
    }

    @Override
    public int print_set_fontsize(int fontsize) {
        return printSetFontsize(fontsize);
    }

    @Override
    public int print_set_linewide(int iLineWide) {
        return printSetLineWide(iLineWide);
    }

    @Override
    public int print_initialize() {
        return printInitialize();
    }

    @Override
    public int print_set_charDSize() {
        return printSetCharDSize();
    }

    @Override
    public int print_set_charNSize() {
        return printSetCharNSize();
    }

    @Override
    public int print_set_graph(char nPrintWidth, char nJustify, char nLineSpace, String fileName) {
        return printSetGraph(nPrintWidth, nJustify, nLineSpace, fileName);
    }

    @Override
    public int print_set_barcodeHigh(char barCodeHigh) {
        return printSetBarcodeHigh(barCodeHigh);
    }

    @Override
    public int print_set_barcodeWide(char barCodeWide) {
        return printSetBarcodeWide(barCodeWide);
    }

    @Override
    public int print_out_barcode(char nAlign, char sHeight, char sHriPos, char sBarType, String sCode) {
        return printOutBarcode(nAlign, sHeight, sHriPos, sBarType, sCode);
    }

    @Override
    public int print_out_en(byte[] RsString, int RsLength) {
        return printOutEN(RsString, RsLength);
    }

    @Override
    public int print_cmdline(byte[] pCmd) {
        return printCmdline(pCmd);
    }

    @Override
    public int print_out2Dimensional(String pEn, int length) {
        return printOut2Dimensional(pEn, length);
    }

    @Override
    public int print_cutline(int mode) {
        return printCut(mode);
    }

    @Override
    public int print_step(int iLines) {
        return printStepLine(iLines);
    }

    @Override
    public int print_outch(byte[] pCh, int length) {
        return printOutCH(pCh, length);
    }

    @Override
    public int print_setcharwide() {
        return printSetCharWide();
    }

    @Override
    public int print_getstatu(int second) {
        return printGetStatus(second);
    }

    /**
     * Repeats printGetFactory's logic inline, so both paths return the passed value on success.
     */
    @Override
    public int print_getfactoryinfo(int second) {
        int iRet = getfactory(second);
        if (iRet <= 0) {
            return 0;
        }
        return second;
    }

    @Override
    public int print_setalign(int length) {
        return 0;
    }

    /**
     * Encodes str as GB2312. Any exception, including the NullPointerException from a null str, is
     * caught and null is returned.
     */
    @Override
    public byte[] print_change(String str) {
        byte[] tmp = null;
        try {
            tmp = str.getBytes("GB2312");
        } catch (Exception e) {

        }
        return tmp;
    }

    @Override
    public int print_whe25_getstatus(int second) {

        return 0;
    }

    /**
     * The serial and bitmap methods pass their arguments to the inherited methods and return the
     * results unchanged.
     */
    @Override
    public byte[] print_serial_read(int timeout) {
        return serial_read(timeout);
    }

    @Override
    public int print_serial_write(byte[] data, int len) {
        return serial_write(data, len);
    }

    @Override
    public int print_serial_select(int sec, int usec) {
        return serial_select(sec, usec);
    }

    @Override
    public int print_out_bitmap(byte[] image, int type, int left, int top, int width, int height) {
        return out_bitmap(image, type, left, top, width, height);
    }

}
