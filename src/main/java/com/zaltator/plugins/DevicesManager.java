/*
 * Owns the device configuration and the active driver for each device kind. Construction makes
 * sure the log directory exists and loads the configuration JSON from define.zbdevicesConf,
 * writing a default file there when none exists. Callers then choose drivers with CreateIDCard,
 * CreatePrint, CreateCard or CreateKeyboard, which map a define constant to a concrete class, and
 * afterwards use the thin wrappers that forward each call to the stored driver. Any wrapper called
 * while its m_ field is still null throws NullPointerException, because the fields start null.
 */
package com.zaltator.plugins;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicesManager {

    /**
     * The Activity handed to each driver when a Create method builds it.
     */
    public Activity ctx = null;
    public DevicesInterface.OnIdCardListener m_idcard = null;
    public DevicesInterface.OnPrintListener m_print = null;
    public DevicesInterface.OnCardListener m_card = null;
    public DevicesInterface.OnKeyboardListener m_keyboard = null;
    /**
     * Parsed configuration; it starts as an empty object, is replaced by loading, and keeps its
     * previous value when a parse fails.
     */
    public JSONObject devicesInfo = new JSONObject();

    public DevicesManager(Activity activity)
    {
        ctx = activity;
        // The log directory sits beneath define.zbdevicesConfpath, so mkdirs also creates that
        // parent when it is missing.
        File logDir = new File(String.format("%s/log",define.zbdevicesConfpath));
        if(!logDir.exists())
        {
            System.out.printf("%s does not exist ,try to create \r\n",define.zbdevicesConfpath);
            logDir.mkdirs();
        }

        // Loading runs inside the constructor, so devicesInfo is filled before any caller can read
        // it.
        loadConfigFromServer();
    }

    /**
     * Reads only the local file at define.zbdevicesConf; no network access happens in this method.
     */
    public void loadConfigFromServer()
    {
        loadConfigFromFile(define.zbdevicesConf);
    }

    /**
     * Three outcomes: a missing file yields the defaults, which are then written to
     * define.zbdevicesConf whatever confFile names; a readable file is parsed as JSON; an open or
     * read error yields the defaults in memory only.
     */
    public void loadConfigFromFile(final String confFile)
    {
        File file = new File(confFile);
        if(file.exists()==false)
        {
            devicesInfo = getDefaultDevicesConfig();
            writeMeteredInfo(define.zbdevicesConf);
        }
        else
        {
            try {
                byte[]buffer = new byte[4096];
                FileInputStream conf = new FileInputStream(file);
                try {

                    // At most 4096 bytes are read; for example, a 5000-byte file contributes only
                    // its first 4096 bytes, while a 300-byte file is read whole.
                    long byteCount = file.length();
                    if(byteCount>4096)
                        byteCount = 4096;
                    conf.read(buffer,0,(int)byteCount);
                    // The String spans the whole 4096-byte buffer in the platform charset, so with
                    // a 300-byte file the text is followed by 3796 zero bytes decoded as NUL
                    // characters.
                    String confContext = new String(buffer);
                    // A parse error here does not switch to the defaults; loadConfigFromString
                    // leaves the earlier devicesInfo in place.
                    loadConfigFromString(confContext);

                    conf.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                    // After a read error the defaults are used but not written to disk.
                    devicesInfo = getDefaultDevicesConfig();
                    try {
                        conf.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                devicesInfo = getDefaultDevicesConfig();
            }
        }
    }

    public void loadConfigFromString(String buffer)
    {
        try {
            // devicesInfo is replaced only when the whole string parses; on JSONException the old
            // object stays and the error is only printed.
            devicesInfo = new JSONObject(buffer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the fallback configuration, with a display-name key and a dev_ key holding a device
     * node path for each of print, card, keyboard and idcard; for example, dev_card is /dev/ttyS2
     * and dev_idcard is /dev/ttyUSB0. Each call returns a new object.
     */
    public JSONObject getDefaultDevicesConfig()
    {
        JSONObject mInfo = new JSONObject();
        try {
            mInfo.put("print","公达数码PM58串口型打印机");
            mInfo.put("dev_print","/dev/ttyS0");
            mInfo.put("card","铭特MT138读卡器");
            mInfo.put("dev_card","/dev/ttyS2");
            mInfo.put("keyboard", "凯明杨3501型密码键盘");
            mInfo.put("dev_keyboard","/dev/ttyS3");
            mInfo.put("idcard","华视CVR100D串口型身份证阅读器");
            mInfo.put("dev_idcard","/dev/ttyUSB0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mInfo;
    }

    /**
     * Overwrites confFile with devicesInfo, creating the file first when it is missing; errors are
     * only printed, so the caller cannot tell whether the write happened.
     */
    public void writeMeteredInfo(final String confFile)
    {

        File file = new File(confFile);
        if(file.exists()==false)
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream conf = new FileOutputStream(file);
            try {
                // An indent of 4 makes the stored JSON pretty-printed, one key per line.
                String strConf = devicesInfo.toString(4);
                try {
                    // getBytes uses the platform default charset, matching how loadConfigFromFile
                    // decodes the file.
                    conf.write(strConf.getBytes());

                    conf.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 1 when id equals define.idcard_xzx_usb or define.idcard_hs_serial and a driver is
     * stored, otherwise 0; an unknown id returns before touching m_idcard, so any earlier driver
     * stays in place.
     */
    public int CreateIDCard(int id)
    {
        int i=0;
        if(id==define.idcard_xzx_usb)
        {
            m_idcard=new idcard(ctx);

        }
        else if(id==define.idcard_hs_serial)
        {
            m_idcard=new kkidreader(ctx);
        }
        else
            return i;
        if(m_idcard!=null)
            i = 1;
        return i;
    }

    public int CreatePrint(int id)
    {

        // Unlike the other Create methods, every id yields a printer: only define.print_pm58
        // selects pm58_print, while define.print_ez58 or any other value selects et58_print, so
        // the result is always 1.
        if(id==define.print_pm58)
        {
            m_print=new pm58_print(ctx);

        }
        else if(id==define.print_ez58)
        {
            m_print=new et58_print(ctx);
        }
        else
        {
            m_print=new et58_print(ctx);
        }
        return m_print != null ? 1 : 0;
    }

    public int CreateCard(int id)
    {
        int i=0;
        // define.card_mt138 and define.card_rfm13 both select kkcard; for example,
        // CreateCard(define.card_rfm13) returns 1 with the same driver class as card_mt138, and an
        // unknown id returns 0 and leaves m_card unchanged.
        if(id==define.card_mt138)
            m_card=new kkcard(ctx);
        else if(id==define.card_rc100r)
            m_card=new kkmifareonecard(ctx);
        else if(id==define.card_hx)
            m_card=new pn532_rfidcard(ctx);
        else if(id==define.card_rfm13)
            m_card=new kkcard(ctx);
        else
            return i;
        if(m_card!=null)
            i = 1;
        return i;
    }

    public int CreateKeyboard(int id)
    {
        int i=0;
        // Two ids are recognised; any other id returns 0 and keeps the previous m_keyboard.
        if(id==define.keyboard_kmy3501)
            m_keyboard=new kkkmy(ctx);
        else if(id==define.keyboard_onekeyboard)
            m_keyboard=new kkonekeyboard(ctx);
        else
            return i;

        if(m_keyboard!=null)
            i = 1;
        return i;
    }

    /**
     * Each idcard_ wrapper dereferences m_idcard, so CreateIDCard must have returned 1 first.
     */
    public int idcard_open(int rate, String portnum)
    {
        return m_idcard.idcard_open(rate, portnum);
    }

    public int idcard_openserial(String portnum)
    {
        return m_idcard.idcard_openserial(portnum);
    }

    public int idcard_openusb(int vid, int pid, int interval)
    {
        return m_idcard.idcard_openusb(vid, pid, interval);
    }

    public void idcard_close()
    {
        m_idcard.idcard_close();
    }

    public int idcard_readidcard(int timeout)
    {
        return m_idcard.idcard_readidcard(timeout);
    }

    /**
     * The print_ wrappers dereference m_print, which CreatePrint fills for any id.
     */
    public int print_open(String portnum)
    {
        return m_print.print_open(portnum);
    }
    /**
     * The int that the driver's print_close returns is discarded.
     */
    public void print_close()
    {
        m_print.print_close();
    }
    public int print_find(String idevices,String filter,String baudrate)
    {
        return m_print.print_find(idevices,filter,baudrate);
    }

    public int print_newline(int nLine)
    {
        return m_print.print_newline(nLine);
    }
    public int print_set_fontsize(int font)
    {
        return m_print.print_set_fontsize(font);
    }
    public int print_set_linewide(int linewidth)
    {
        return m_print.print_set_linewide(linewidth);
    }
    public int print_initialize()
    {
        return m_print.print_initialize();
    }
    public int print_set_charDSize()
    {
        return m_print.print_set_charDSize();
    }

    public int print_set_charNSize()
    {
        return m_print.print_set_charNSize();
    }
    public int print_set_graph(char nVCIFlag, char nHCIFlag, char nBMPNum, String strPath)
    {
        return m_print.print_set_graph(nVCIFlag,nHCIFlag,nBMPNum,strPath);
    }
    public int print_set_barcodeHigh(char n)
    {
        return m_print.print_set_barcodeHigh(n);
    }
    public int print_set_barcodeWide(char wide)
    {
        return m_print.print_set_barcodeWide(wide);
    }
    public int print_out_barcode(char align, char high, char wide, char barcodeid, String data)
    {
        return m_print.print_out_barcode(align, high, wide, barcodeid, data);
    }
    public int print_out_en(byte[] pEn,int nLen)
    {
        return m_print.print_out_en(pEn,nLen);
    }

    public int print_cmdline(byte[] cmd)
    {
        return m_print.print_cmdline(cmd);
    }

    public int print_out_2Dimensional(String strdata,int nlen)
    {
        return m_print.print_out2Dimensional(strdata,nlen);
    }
    /**
     * Several wrappers forward to a differently named driver method: print_cut calls
     * print_cutline, print_stepline calls print_step, print_getstatus calls print_getstatu and
     * print_getfactory calls print_getfactoryinfo.
     */
    public int print_cut(int nline)
    {
        return m_print.print_cutline(nline);
    }
    public int print_stepline(int nLine)
    {
        return m_print.print_step(nLine);
    }
    public int print_out_ch(byte[] pCh,int nLen)
    {
        return m_print.print_outch(pCh,nLen);
    }
    public int print_set_charwide()
    {
        return m_print.print_setcharwide();
    }
    public int print_getstatus(int sbusy)
    {
        return m_print.print_getstatu(sbusy);
    }
    public int print_getfactory(int n)
    {
        return m_print.print_getfactoryinfo(n);
    }

    public int print_set_align(int n)
    {
        return m_print.print_setalign(n);
    }
    public byte[] print_change(String sss)
    {
        return m_print.print_change(sss);
    }
    public int print_WHE25_getstatus(int sbusy)
    {
        return m_print.print_whe25_getstatus(sbusy);
    }
    public byte[]print_serial_read(int timeout)
    {
        return m_print.print_serial_read( timeout);
    }
    public int print_serial_write(byte[]data,int len)
    {
        return m_print.print_serial_write( data, len);
    }
    public int print_serial_select(int sec,int usec)
    {
        return m_print.print_serial_select( sec, usec);
    }

    /**
     * The card_ wrappers need CreateCard to have stored a driver; m_card is public, so callers can
     * reach interface methods such as card_writeid that have no wrapper here.
     */
    public int card_find(String devicesid,String filter,String baudrate)
    {
        return m_card.card_find(devicesid, filter, baudrate);
    }
    public int card_open(String address)
    {
        return m_card.card_open(address);
    }

    public void card_close()
    {
        m_card.card_close();
    }
    public int card_reset(int timeout)
    {
        return m_card.card_reset(timeout);
    }
    /**
     * memType reaches the driver's first parameter, which the interface names readdata.
     */
    public int card_readcard(String memType,int timeout)
    {
        return m_card.card_readcard(memType, timeout);
    }
    public int card_ring(int timeout)
    {
        return m_card.card_ring(timeout);
    }
    /**
     * Arguments pass by position: nSector reaches the driver's first parameter, stype, and type
     * reaches sectorid.
     */
    public int card_ChangeSectorsPwd(int nSector, int type, String oldPwd , String newPwd,int timeout)
    {
        return m_card.card_ChangeSectorsPwd(nSector, type, oldPwd, newPwd,timeout);
    }
    public int card_readguid(String type,int timeout)
    {
        return m_card.card_readguid( type,timeout);
    }
    /**
     * By position, sectorBlock reaches the driver's nsector and bKey reaches nNSec.
     */
    public int card_readmifarecard(String memType, int sectorBlock, int bKey,int timeout)
    {
        return m_card.card_readmifarecard(memType, sectorBlock, bKey,timeout);
    }
    public int card_readnfccard(String memType, int sectorBlock , String strSectorsPwd,int timeout)
    {
        return m_card.card_readnfccard(memType,sectorBlock,strSectorsPwd,timeout);
    }
    public byte[]card_serial_read(int timeout)
    {
        return m_card.card_serial_read(timeout);
    }
    public int card_serial_write(byte[]data,int len)
    {
        return m_card.card_serial_write(data,len);
    }
    public int card_serial_select(int sec,int usec)
    {
        return m_card.card_serial_select(sec,usec);
    }

    /**
     * The keyboard_ wrappers need CreateKeyboard to have returned 1 first.
     */
    public int keyboard_find(String stid,String filter,String baudrate)
    {
        return m_keyboard.keyboard_find(stid, filter, baudrate);
    }
    public int keyboard_open(String portnum)
    {
        return m_keyboard.keyboard_open(portnum);
    }
    public void keyboard_close()
    {
        m_keyboard.keyboard_close();
    }

    public int keyboard_reset(int timeout)
    {
        return m_keyboard.keyboard_reset(timeout);
    }
    public int keyboard_resetwithppin(int timeout)
    {
        return m_keyboard.keyboard_resetwithppin( timeout);
    }
    public String keyboard_getsn(int timeout)
    {
        return m_keyboard.keyboard_getsn( timeout);
    }
    public int keyboard_setsn(String strSN,int timeout)
    {
        return m_keyboard.keyboard_setsn( strSN,timeout);
    }
    public String keyboard_getversion(int timeout)
    {
        return m_keyboard.keyboard_getversion( timeout);
    }

    public int keyboard_setencryptmode(int nMode,int timeout)
    {
        return m_keyboard.keyboard_setencryptmode(nMode, timeout);
    }
    public int keyboard_dlmasterkey(int MKeyNo, String MKeyAsc,int timeout)
    {
        return m_keyboard.keyboard_dlmasterkey(MKeyNo, MKeyAsc,timeout);
    }
    public int keyboard_dlworkkey(int MKeyNo, int WKeyNo,String WKeyAsc,int timeout)
    {
        return m_keyboard.keyboard_dlworkkey(MKeyNo, WKeyNo, WKeyAsc , timeout);
    }
    public int keyboard_activeworkkey(int MKeyNo, int WKeyNo,int timeout)
    {
        return m_keyboard.keyboard_activeworkkey(MKeyNo, WKeyNo, timeout);
    }

    public int keyboard_openkeypad(int CTL,int timeout)
    {
        return m_keyboard.keyboard_openkeypad( CTL,timeout);
    }
    public int keyboard_dlcardno(String pchCardNo,int timeout)
    {
        return m_keyboard.keyboard_dlcardno( pchCardNo,timeout);
    }
    /**
     * By position, DispMode reaches the interface's nLine, AddMode reaches nRow and PromMode
     * reaches ctlbyte, while nTimeOut and timeout keep their places.
     */
    public int keyboard_startpin(short PinLen, short DispMode, short AddMode, short PromMode, short nTimeOut,int timeout)
    {
        return m_keyboard.keyboard_startpin( PinLen, DispMode, AddMode, PromMode, nTimeOut, timeout);
    }
    public int keyboard_pinblock(String pchCardNo,int timeout)
    {
        return m_keyboard.keyboard_pinblock( pchCardNo,timeout);
    }
    public String keyboard_readpin(int timeout)
    {
        return m_keyboard.keyboard_readpin( timeout);
    }
    public String keyboard_encrypt(String DataInput,int timeout)
    {
        return m_keyboard.keyboard_encrypt( DataInput,timeout);
    }
    public String keyboard_decrypt(String DataInput,int timeout)
    {
        return m_keyboard.keyboard_decrypt( DataInput,timeout);
    }
    public String keyboard_calcmacdata(String DataInput,int timeout)
    {
        return m_keyboard.keyboard_calcmacdata(  DataInput,timeout);
    }
    public void keyboard_startreadkey(String memtype,int timeout)
    {
        m_keyboard.keyboard_startreadkey(memtype,timeout);
    }
    /**
     * Mirrors the port-taking overload, which returns an int status; the overload without port
     * further down returns a String.
     */
    public int keyboard_startallstep(int mkey,int wkey,String wkeydata,String mcrypt,String memtype,String port,int timeout)
    {

        return m_keyboard.keyboard_startallstep( mkey, wkey, wkeydata, mcrypt , memtype, port,timeout);
    }
    public int keyboard_readcard_block(int BlkNo, String pwd,int timeout)
    {

        return m_keyboard.keyboard_readcard_block( BlkNo, pwd,timeout);
    }

    /**
     * The only keyboard call forwarded without a timeout besides the kk_pci pair.
     */
    public String keyboard_getsn()
    {
        return m_keyboard.keyboard_getsn();
    }
    public int keyboard_kk_pciwritemkey(int mkey_no,String mkey_data,int mode)
    {
        return m_keyboard.keyboard_kk_pciwritemkey( mkey_no,mkey_data,mode);
    }

    public String keyboard_startallstep(int mkey,int wkey,String wkeydata,String mcrypt,String memType,int timeout)
    {
        return m_keyboard.keyboard_startallstep( mkey, wkey, wkeydata, mcrypt,  memType, timeout);
    }
    public String keyboard_kk_pcicaclmac(int mkeyid,int wkeyid,String wkeydata,int wtype,int encrytype,String macdata)
    {
        return m_keyboard.keyboard_kk_pcicaclmac( mkeyid, wkeyid, wkeydata, wtype, encrytype, macdata);
    }

    /**
     * Raw serial wrappers pass buffers and lengths straight to the keypad driver.
     */
    public byte[]keyboard_serial_read(int timeout)
    {
        return m_keyboard.keyboard_serial_read( timeout);
    }
    public int keyboard_serial_write(byte[]data,int len)
    {
        return m_keyboard.keyboard_serial_write( data,len);
    }
    public int keyboard_serial_select(int sec,int usec)
    {
        return m_keyboard.keyboard_serial_select( sec,usec);
    }

}
