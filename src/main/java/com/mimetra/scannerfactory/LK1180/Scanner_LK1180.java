/*
 * Reads barcodes from two serial ports at the same time, each through its own RcvThread. init
 * opens port 0 with no commands and port 1 with the commands from setInitCmd; if either open
 * fails, both ports are stopped. Each thread decodes the bytes it reads into a string buffer.
 * DealCode cuts complete codes from that buffer at the separators and posts them to the listeners
 * on the UI thread. start and stop only toggle isStart, which controls delivery. release stops
 * both ports and sends the release commands to port 1.
 */
package com.mimetra.scannerfactory.LK1180;

import android.app.Activity;
import android.widget.Toast;

import com.zaltator.plugins.serial;
import com.mimetra.scannerfactory.ScannerDevice;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerDeviceListenerEx;

import java.util.ArrayList;

public class Scanner_LK1180 extends ScannerDevice {

    /**
     * Each port string is passed whole to serial.open. Port 0 and port 1 each have their own
     * separator set and charset.
     */
    String portPara0="/dev/ttyS2,9600,N,1,8";
    /**
     * The first character is the cut point; DealCode maps every other entry onto it before
     * splitting.
     */
    char[] codeSplit0={'\r','\n',',',';'}; // 扫描分割符设置
    String portPara1="/dev/ttyS3,115200,N,1,8";
    char[] codeSplit1={'\r','\n',',',';'}; // 扫描分割符设置


    /**
     * Used by both receive threads as the read wait in ms. It also limits how long a loop takes to
     * notice that bRun was cleared.
     */
    int readTimeOut=500;
    private  String strEncode0="gb2312";
    private  String strEncode1="gb2312";


    /**
     * Controls delivery in DealCode. While it is false the ports keep reading and codes are still
     * cut from the buffer, but none is posted.
     */
    private boolean isStart=true;
    private RcvThread rcvThread0=new RcvThread(portPara0,codeSplit0,strEncode0);
    private RcvThread rcvThread1=new RcvThread(portPara1,codeSplit1,strEncode1);
    /**
     * Filled by setInitCmd and setReleaseCmd. init sends initCmd only if setInitCmd ran first, and
     * only port 1 ever receives these commands.
     */
    private ArrayList<byte[]> initCmd=null;
    private ArrayList<byte[]> releaseCmd=null;
    @Override
    public boolean addListenerEx(ScannerDeviceListenerEx listener) {
        this.listenerEx = listener;
        return false;
    }

    @Override
    public String getLastError() {
        return strLastError;
    }

    @Override
    public boolean init(Activity activity) {
        boolean bRet=false;
        this.activity=activity;

        isStart=true;
        // stop only writes to or closes a port whose fd is above 0, so calling it after a failed
        // open is harmless. If port 1 fails, port 0 is closed too and port 1 gets releaseCmd.
        if(!rcvThread0.start(null)){
            rcvThread0.stop(null);
            isStart=false;

        }else if(!rcvThread1.start(initCmd)){
            isStart=false;

            rcvThread0.stop(null);
            rcvThread1.stop(releaseCmd);
        }
        else {
            isStart=true;
            bRet=true;
        }

        return bRet;
    }

    /**
     * Returns the text left after the last separator. Example with separators {'\r','\n',',',';'}:
     * "AB\r\nCD,9" becomes "AB\r\rCD\r9"; the loop posts "AB", skips the empty piece between the
     * two '\r', posts "CD" and returns "9".
     */
    final String DealCode(String strBuffer,char[] codeSplit){
        for(int i=1;i<codeSplit.length;i++){
            strBuffer=strBuffer.replace(codeSplit[i],codeSplit[0]);
        }

        while(true){
            int iIndex=strBuffer.indexOf(codeSplit[0]);
            if(iIndex<0){
                break;
            }

            final String strCode=strBuffer.substring(0,iIndex);

            if(strCode.length()>0){
                // isStart is read on the receive thread at the moment a code is cut, so calling
                // stop afterwards does not cancel codes that were already posted.
                if(listener!=null && isStart){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // release may have cleared the listener while this waited.
                            if(listener!=null)listener.ScanCode(strCode);
                        }
                    });
                }
                if(listenerEx!=null && isStart){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listenerEx!=null)listenerEx.ScanCode(strCode,"",0);
                        }
                    });
                }
            }

            // Drops the code and its separator. The remainder is returned to the caller and is
            // placed in front of the next chunk that is read.
            strBuffer=strBuffer.substring(iIndex+1);
        }

        return strBuffer;
    }

    @Override
    public boolean setCodeConfig(int iType, boolean bAdd) {
        // Only type 0 is accepted; bAdd is ignored.
        return (iType==0);
    }

    @Override
    public boolean setPromptConfig(int iType, boolean bAdd) {
        return true;
    }

    @Override
    public boolean start() {
        isStart=true;
        return false;
    }

    @Override
    public boolean stop() {
        isStart=false;
        return false;
    }

    @Override
    public boolean release() {
        boolean bRet=false;
        try {
            // isStart and the listeners are cleared before the ports close, so codes posted late
            // are dropped on the UI thread.
            isStart=false;
            listener=null;
            listenerEx = null;
            rcvThread0.stop(null);
            rcvThread1.stop(releaseCmd);

            bRet=true;
        }catch (Exception ex){
            strLastError = "释放扫描头异常:"+ex.getMessage();
        }

        return bRet;
    }

    @Override
    public void setInitCmd(String[] cmdList) {
        // Each string becomes one command through serial.String2Byte; a second call replaces the
        // earlier list.
        initCmd=new ArrayList<>();
        for(int i=0;i<cmdList.length;i++){
            byte[] buffer=serial.String2Byte(cmdList[i]);
            initCmd.add(buffer);
        }
    }

    @Override
    public void setReleaseCmd(String[] cmdList) {
        releaseCmd=new ArrayList<>();
        for(int i=0;i<cmdList.length;i++){
            byte[] buffer=serial.String2Byte(cmdList[i]);
            releaseCmd.add(buffer);
        }
    }

    @Override
    public boolean addListener(ScannerDeviceListener listener) {
        this.listener = listener;
        return false;
    }


    /**
     * On any decoding error it prints the exception and returns an empty string, so that chunk
     * adds nothing to the buffer.
     */
    static String GetString (byte[] buffer,int iStart,int iLen,String charset)
    {
        String strRet="";
        try{
            strRet=new String(buffer, iStart, iLen, charset);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return strRet;
    }

    /**
     * Owns one serial port. start opens it, sends optional commands and runs the read loop; stop
     * ends the loop, sends optional commands and closes the port.
     */
    class RcvThread{
        String strBuffer="";
        private Thread thread=null;

        /**
         * -1 marks a closed port.
         */
        int fd=-1;
        boolean bRun=false;
        String portPara;
        char[] codeSplit;
        String strEncode;
        serial serial_port;
        public RcvThread(String portPara, char[] codeSplit,String strEncode){
            this.portPara=portPara;
            this.codeSplit=codeSplit;
            this.strEncode=strEncode;
            serial_port=new serial();
        }

        public boolean start(ArrayList<byte[]> initCmdList){
            boolean bRet=false;
            try {
                fd = serial_port.open(portPara);
                // A descriptor of 0 or below counts as a failure, and no thread is started.
                if (fd <= 0) {
                    strLastError = "初始化扫描头<" + portPara + ">失败";
                    return bRet;
                }

                if(initCmdList!=null){
                    for(int i=0;i<initCmdList.size();i++){
                        byte[] buffer=initCmdList.get(i);
                        serial_port.serial_write (fd,buffer,buffer.length);
                        // Waits 400 ms after each command, both here and in stop.
                        Thread.sleep(400);
                    }
                }
            }catch (Exception ex){
                strLastError = "初始化扫描头<" + portPara + ">异常:"+ ex.getMessage();
                return bRet;
            }

            // Resetting the buffer before the thread starts keeps leftover text from an earlier
            // run from joining the new data.
            strBuffer="";

            // receive loop: collect port data and split it into codes
            thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    while(bRun) {
                            // Reads up to 256 bytes from this thread's own port, waiting at most
                            // readTimeOut ms. A null read (nothing read) goes round again.
                            byte[] buf=serial_port.read(fd,256,readTimeOut);
                            if(buf==null){
                                continue;
                            }

                            String strBufTemp = Scanner_LK1180.GetString(buf,0, buf.length,strEncode);
                            strBuffer += strBufTemp;
                            // If more than 256 characters build up without a separator, a toast is
                            // shown and the whole buffer is discarded, including any partial code.
                            if(strBuffer.length()>256){
                                activity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "<" + portPara + ">接收数据长度超出限制，请检查扫描条码的分割符设置", Toast.LENGTH_LONG).show();
                                    }
                                });
                                strBuffer="";
                            }
                            else {
                                strBuffer = DealCode(strBuffer, codeSplit);
                            }
                    }
                }
            });

            // bRun must be true before thread.start, or the loop would exit at once.
            bRun=true;
            thread.start();
            return true;
        }

        public void stop(ArrayList<byte[]> releaseCmdList){
            // With bRun cleared, the loop ends once its current read returns, within readTimeOut
            // ms.
            bRun=false;
            try{
                if(thread!=null) {
                    thread.interrupt();
                }
            }catch (Exception ex){}

            try{
                if(fd>0) {
                    // The release commands are written while the port is still open, just before
                    // close.
                    if(releaseCmdList!=null){
                        for(int i=0;i<releaseCmdList.size();i++){
                            byte[] buffer=releaseCmdList.get(i);
                            serial_port.serial_write (fd,buffer,buffer.length);
                            Thread.sleep(400);
                        }
                    }

                    serial_port.close(fd);
                    fd=-1;
                }
            }
            catch (Exception ex){}
        }
    }
}
