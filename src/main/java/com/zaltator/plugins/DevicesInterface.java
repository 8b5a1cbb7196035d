/*
 * Declares the contracts that device drivers implement for a PIN keypad, a card reader, a payment
 * channel, a receipt printer and an ID card reader, all nested in one holder class. The keypad,
 * card and printer contracts share one shape: a find call and an open call that take device or
 * port strings, operations that mostly return an int status or a String, a close call, and three
 * serial_ methods for raw port access. The ID card contract only opens, reads and closes, and the
 * payment contract only passes command buffers. DevicesManager holds one implementation each of
 * the keypad, card, printer and ID card contracts and forwards its calls to them.
 */
package com.zaltator.plugins;

/**
 * Has no fields and serves as the enclosing scope for the nested listener interfaces.
 */
public class DevicesInterface {

    public void DevicesInterface()
    {

    }

    /**
     * Contract for a PIN keypad driver: lifecycle, serial number and version queries, key loading
     * and activation, PIN entry and retrieval, encryption, decryption and MAC calculation, plus
     * raw serial access. Most calls take a timeout as their last argument.
     */
    public interface OnKeyboardListener{
        public int keyboard_find(String stid,String filter,String baudrate);
        public int keyboard_open(String portnum);
        public void keyboard_close();

        public int keyboard_reset(int timeout);
        public int keyboard_resetwithppin(int timeout);
        /**
         * One of two keyboard_getsn overloads; the other takes no timeout, and every
         * implementation has to provide both.
         */
        public String keyboard_getsn(int timeout);
        public int keyboard_setsn(String strSN,int timeout);
        public String keyboard_getversion(int timeout);

        /*key*/
        public int keyboard_setencryptmode(int nMode,int timeout);
        public int keyboard_dlmasterkey(int MKeyNo,String MKeyAsc,int timeout);
        /**
         * A work key is identified by a master key number together with its own number;
         * keyboard_activeworkkey takes the same pair.
         */
        public int keyboard_dlworkkey(int MKeyNo,int WKeyNo,String WKeyAsc,int timeout);
        public int keyboard_activeworkkey(int MKeyNo,int WKeyNo,int timeout);
        /*pin*/
        /*
        参数名:  ctlbyte输入密文格式控制字
        返回值:  0打开密码键盘
         */
        public int keyboard_openkeypad(int CTL,int timeout);
        /*
        参数名: pchCardNo    卡号(Asc)
        返回值: 0 提交成功
         */
        public int keyboard_dlcardno(String pchCardNo,int timeout);
        /*
        参数名: nPINLen    口令长度
        nLine      显示行(接口保留)
        nRow       显示列(接口保留)
        ctlbyte    输入密文格式控制字
        nTimeOut   键盘超时值
        返回值: 0 提交成功
         */
        public int keyboard_startpin(short nPINLen, short nLine, short nRow, short ctlbyte, short nTimeOut,int timeout);
        /*
        参数名: pchCardNo    卡号
        返回值: 0 提交成功,1 提交失败,2 空用户密码
         */
        public int keyboard_pinblock(String pchCardNo,int timeout);
        /*
        参数名: null
        返回值: 加密后的密码
         */
        public String keyboard_readpin(int timeout);
        /*
        参数:DataInput  输入数据
         */
        public String keyboard_encrypt(String DataInput,int timeout);
        /**
         * Like keyboard_encrypt, these take the input as a String and return the result as a
         * String.
         */
        public String keyboard_decrypt(String DataInput,int timeout);
        public String keyboard_calcmacdata(String DataInput,int timeout);
        public void keyboard_startreadkey(String memtype,int timeout);
        /**
         * The two keyboard_startallstep overloads differ by the port argument and the return type:
         * with port the result is an int status, without it the result is a String, and Java picks
         * one by argument count.
         */
        public int keyboard_startallstep(int mkey,int wkey,String wkeydata,String mcrypt,String memtype,String port,int timeout);
        public String keyboard_startallstep(int mkey,int wkey,String wkeydata,String mcrypt,String memtype,int timeout);
        /*
        参数名: nBlkNo    读卡记忆区号,取值0~19
        pwd      读记忆区密码
        返回值: 0为读取成功,其余为出错信息
         */
        public int keyboard_readcard_block(int nBlkNo,String pwd,int timeout);
        /*
        参数名: null
        返回值: 终端号
         */
        public String keyboard_getsn();
        /**
         * Unlike most keypad calls, the kk_pci pair take no timeout argument.
         */
        public int keyboard_kk_pciwritemkey(int mkey_no,String mkey_data,int mode);
        public String keyboard_kk_pcicaclmac(int mkeyid,int wkeyid,String wkeydata,int wtype,int encrytype,String macdata);

        /**
         * Raw serial access shared by the keypad, card and printer contracts: read returns bytes
         * and takes a timeout, write takes a buffer with an explicit length, and select takes its
         * wait split into seconds and microseconds.
         */
        public byte[]keyboard_serial_read(int timeout);
        public int keyboard_serial_write(byte[]data,int len);
        public int keyboard_serial_select(int sec,int usec);
    }

    /**
     * Contract for card reader drivers: find, open, close and reset, generic and typed reads and
     * writes for several card kinds addressed by sector, segment or command value, sector password
     * changes, and raw serial access.
     */
    public interface OnCardListener{
        public int card_find(String devicesid,String filter,String baudrate);
        public int card_open(String portnum);
        public void card_close();
        public int card_reset(int timeout);
        public int card_readcard(String readdata,int timeout);
        public int card_ring(int timeout);
        /**
         * The type comes first and the sector second; any caller passes values in this order.
         */
        public int card_ChangeSectorsPwd(int stype,int sectorid,String spwd,String sparapwd,int timeout);
        public int card_readguid(String clientid,int timeout);
        public int card_readid(int timeout);
        public int card_writeid(byte[] data,int len,int timeout);
        public int card_readuser(int timeout);
        public int card_writeuser(byte[] data,int len,int timeout);
        public int card_readmifarecard(String addr,int nsector,int nNSec,int timeout);
        /**
         * The snr and sbuf buffers each come with a length argument, while pwd has none.
         */
        public int card_writemifarecard(String addr,int nsector,byte[]snr,int sbuflen,byte[]sbuf,int nNSec,byte[]pwd,int timeout);
        public int card_writefm13card(int nsector,byte[]DIVcard,int lcard,byte[]keycard,int lkey,byte[]cardkey,int lcardkey);
        public int card_readmf30ard(int bcmd,int timeout);
        public int card_writemf30card(int bcmd,byte[]cpuCmd,int lcmd);
        public int card_readrfm13card(int nSeg,int timeout);

        public int card_readnfccard(String memType,int sectorBlock,String strSectorsPwd,int timeout);

        public byte[]card_serial_read(int timeout);
        public int card_serial_write(byte[]data,int len);
        public int card_serial_select(int sec,int usec);
    }

    /**
     * Contract for a payment channel: sign-in, MAC block creation, rollback and consumption, each
     * taking a raw command buffer with its length and returning an int status.
     */
    public interface OnPayListener{
        public int pay_signin(byte[]cmd,int nlen);
        public int pay_createmacblock(byte[]cmd,int nlen);
        public int pay_rollback(byte[]cmd,int nlen);
        public int pay_consumer(byte[]cmd,int nlen);
    }

    /**
     * Contract for receipt printer drivers: format setters such as alignment, character size, line
     * width and barcode size, text output as byte buffers, barcodes, 2D codes, bitmaps and images
     * from a path, line feeds and cutting, status queries, and raw serial access.
     */
    public interface OnPrintListener {
        public int print_find(String idevices,String filter,String baudrate);
        public int print_open(String portnum);
        public int print_close();
        public int print_setalign(int n);
        public int print_setcharwide();
        public int print_set_linewide(int n);
        public int print_set_charDSize();
        /**
         * Barcode height and width are passed as char, a 16-bit unsigned value, rather than int.
         */
        public int print_set_barcodeHigh(char n);
        public int print_set_charNSize();
        public int print_set_barcodeWide(char n);

        public int print_newline(int nLine);
        public int print_set_fontsize(int font);


        public int print_out_barcode(char align, char high, char wide, char barcodeid, String data);

        public int print_initialize();
        /**
         * Text output takes byte arrays with a length; print_change maps a String to a byte array,
         * the type these output calls accept.
         */
        public int print_out_en(byte[] pEn,int nLen);
        public byte[] print_change(String sss);
        public int print_outch(byte[] pCh,int nLen);
        public int print_out2Dimensional(String strdata,int nlen);
        public int print_getstatu(int sbusy);
        public int print_whe25_getstatus(int n);
        public int print_step(int nLine);
        public int print_cutline(int nline);
        public int print_getfactoryinfo(int n);

        public int print_cmdline(byte[] cmd);
        public int print_set_graph(char nVCIFlag, char nHCIFlag, char nBMPNum, String strPath);
        /**
         * The bitmap bytes come with their width and height, an x and y placement and a quality
         * value.
         */
        public int print_out_bitmap(byte[] Bmp,int width,int height, int x,int y,int nQuality);

        public byte[]print_serial_read(int timeout);
        public int print_serial_write(byte[]data,int len);
        public int print_serial_select(int sec,int usec);
    }

    /**
     * Contract for ID card reader drivers, with no find call and no serial_ methods: a driver
     * opens by baud rate and port, by serial port alone, or by USB vendor and product id plus an
     * interval, then reads with a timeout.
     */
    public interface OnIdCardListener{
        public int idcard_open(int rate,String portnum);
        public int idcard_openserial(String portnum);
        public int idcard_openusb(int vid,int pid,int interval);
        public void idcard_close();
        public int idcard_readidcard(int timeout);
    }
}
