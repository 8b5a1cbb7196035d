/*
 * Builds and parses the binary packets that carry this record's string fields. pack writes a
 * 2-byte length slot, then each field as a name string and a value string, then a 2-byte checksum,
 * and finally fills in the slot; the result goes to packBuffer. Each string is a 2-byte
 * little-endian byte count followed by its GBK bytes. unpackClient verifies the checksum, lets
 * unpack and get read the fields by name through the shared seekIndex, and maps ret_mode to a
 * status. Every failure sets strLastError and returns a negative value.
 */
package com.mimetra.scannernet.bean;

import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class TranCodeBean {


    /**
     * Values carried in the work_mode field.
     */
    public final static String WORK_MODE_SEND_DRUG_NUMBER="0";
    public final static String WORK_MODE_SEND_EAN13="1";
    public final static String WORK_MODE_SEND_DRUG_NUMBER_FORCE="2";
    public final static String WORK_MODE_ASK_INFO_DRUG_NUMBER="3";
    public final static String WORK_MODE_ASK_INFO_EAN13="4";
    public final static String WORK_MODE_INSERT_EAN13="5";
    public final static String WORK_MODE_DELETE_EAN13="6";

    /**
     * Values carried in ret_mode. An empty value is not sent by pack.
     */
    public final static String RET_MODE_NOTSET="";
    public final static String RET_MODE_OK="1";
    public final static String RET_MODE_NO_TRAN_CODE="2";
    public final static String RET_MODE_ERROR_DATA="3";
    public final static String RET_MODE_DCC_ERROR="4";
    public static final String RET_MODE_UN_PACK_ERROR = "5";
    public static final String RET_MODE_OTHER_ERROR = "6";
    public static final String RET_MODE_TRAN_CODE_EXIST = "7";

    /**
     * Negative statuses: the CLIENT_ values are failures detected here, and the PC_ values report
     * failures the peer returned in ret_mode.
     */
    public final static int CLIENT_DCC_ERROR=-1001;
    public  final static int CLIENT_PACK_ERROR=-1002;
    public  final static int CLIENT_UN_PACK_ERROR=-1003;
    public  final static int CLIENT_OTHER_ERROR=-1004;

    public final static int PC_DCC_ERROR=-1101;
    public  final static int PC_PACK_ERROR=-1102;
    public  final static int PC_UN_PACK_ERROR=-1103;
    public  final static int PC_OTHER_ERROR=-1104;


    /**
     * unpack overwrites only the fields present in the packet; all others keep their earlier
     * values.
     */
    public String drug_number="";
    public String ean13="";
    public String code_level="";
    public String authorized_no="";
    public String drug_name="";
    public String manufacture="";

    public String work_mode="";
    public String ret_mode="";
    public String err_msg="";
    public String time_stamp = "";
    /**
     * result_status and scanCode are never packed, and unpack has no case for them.
     */
    public String result_status="";
    public String scanCode = "";

    public static boolean isClient=true;

    public byte[] packBuffer;
    /**
     * Read position in packBuffer, shared by unpack and get; each get moves it past one string.
     */
    private int seekIndex=0;
    public  String strLastError="";
    ByteArrayBuffer  packListBuffer;

    private static int order=1;
    /**
     * Millisecond time, '|' and a counter from 1 to 32768. After "...|32768" the counter becomes
     * 32769, which is reset to 1. synchronized because the counter is static.
     */
    private static synchronized String getTimeStamp()
    {
        String strRet=Long.toString(new Date().getTime())+'|' +Integer.toString(order);
        if(++order>32768) {
            order = 1;
        }
        return  strRet;
    }

    /**
     * Returns 0, or CLIENT_PACK_ERROR with strLastError set. time_stamp and work_mode are always
     * sent. Other fields are sent only when non-empty, so the receiver keeps its own value for
     * them.
     */
    public int pack() {
        try{
            packListBuffer = new ByteArrayBuffer(1024);
            // The two zero bytes reserve the length slot. Because they are zero they add nothing
            // to the checksum, so the checksum equals the sum over the fields alone, which is what
            // unpack checks.
            packListBuffer.append(0);
            packListBuffer.append(0);

            if(!add("time_stamp",getTimeStamp()))
                return CLIENT_PACK_ERROR;

            if(!add("work_mode",work_mode))
                return CLIENT_PACK_ERROR;

            if(!drug_number.equals("")) {
                if (!add("drug_number", drug_number))
                    return CLIENT_PACK_ERROR;
            }

            if(!ean13.equals("")) {
                if (!add("ean13", ean13))
                    return CLIENT_PACK_ERROR;
            }

            if(!code_level.equals("")) {
                if (!add("code_level", code_level))
                    return CLIENT_PACK_ERROR;
            }

            if(!drug_name.equals("")) {
                if (!add("drug_name", drug_name))
                    return CLIENT_PACK_ERROR;
            }

            if(!authorized_no.equals("")) {
                if (!add("authorized_no", authorized_no))
                    return CLIENT_PACK_ERROR;
            }

            if(!manufacture.equals("")) {
                if (!add("manufacture", manufacture))
                    return CLIENT_PACK_ERROR;
            }

            if(!ret_mode.equals("")) {
                if (!add("ret_mode", ret_mode))
                    return CLIENT_PACK_ERROR;
            }

            if(!err_msg.equals("")) {
                if (!add("err_msg", err_msg))
                    return CLIENT_PACK_ERROR;
            }

            // Checksum over all bytes written so far, appended low byte first.
            int iLen=packListBuffer.length();
            byte[] dccByte=getDccByte(packListBuffer.toByteArray(),0,iLen);
            packListBuffer.append(dccByte[0]);
            packListBuffer.append(dccByte[1]);

            packBuffer=packListBuffer.toByteArray();

            //====再把长度放到开头========//
            iLen=packBuffer.length-2;
            // The length counts the fields plus the checksum but not the slot: 30 bytes of fields
            // give 34 bytes in total, and 32 is written as 0x20, 0x00.
            byte[] lenByte=int2byte(iLen);
            packBuffer[0]=lenByte[0];
            packBuffer[1]=lenByte[1];

            return 0;
        }catch (Exception ex){
            strLastError="客户端打包异常:"+ex.toString();
        }finally {
            if(packListBuffer!=null)
            {
                packListBuffer.clear();
                packListBuffer=null;
            }
        }
        return  CLIENT_PACK_ERROR;
    }

    /**
     * Expects the fields followed by the two checksum bytes, without the leading length slot,
     * since parsing starts at index 0.
     */
    private int unpack(byte[] buffer)
    {
        if(buffer==null){
            strLastError="接收数据参数包为空";
            return CLIENT_UN_PACK_ERROR;
        }

        packBuffer=buffer;

        int iLen=packBuffer.length-2;

        byte[] dccByte=getDccByte(packBuffer,0,iLen);
        // Compares the low byte, then the high byte, of the sum over everything before the last
        // two bytes.
        if(dccByte[0]!=packBuffer[iLen]||dccByte[1]!=packBuffer[iLen+1]){
            strLastError="接收包数据校验错误";
            return CLIENT_DCC_ERROR;
        }

        seekIndex=0;
        // Each pass reads a name and then a value. A null or an unknown name fails the whole
        // unpack, but fields set by earlier passes stay set.
        while(seekIndex<iLen){
            String strName=get();
            String strValue=get();
            if(strName==null||strValue==null)
                return  CLIENT_UN_PACK_ERROR;

            if(strName.equals("work_mode"))
                this.work_mode=strValue;
            else if(strName.equals("drug_number"))
                drug_number=strValue;
            else if(strName.equals("ean13"))
                this.ean13=strValue;
            else if(strName.equals("code_level"))
                this.code_level=strValue;
            else if(strName.equals("drug_name"))
                this.drug_name=strValue;
            else if(strName.equals("authorized_no"))
                this.authorized_no=strValue;
            else if(strName.equals("manufacture"))
                this.manufacture=strValue;
            else if(strName.equals("ret_mode"))
                this.ret_mode=strValue;
            else if(strName.equals("time_stamp"))
                this.time_stamp=strValue;
            else if(strName.equals("err_msg"))
                this.err_msg=strValue;
            else{
                strLastError="未知字段名:"+strName;
                return  CLIENT_UN_PACK_ERROR;
            }
        }

        return 0;
    }

    /**
     * Returns the unpack error if there is one. Otherwise ret_mode "4", "5" and "6" become
     * PC_DCC_ERROR, PC_UN_PACK_ERROR and PC_OTHER_ERROR, with err_msg placed in strLastError. Any
     * other non-empty value, including "1", "2", "3" and "7", returns 0, so the caller still has
     * to read ret_mode.
     */
    public int unpackClient(byte[] buffer)
    {
        try{
            int iTemp=unpack(buffer);
            if(iTemp<0)
                return iTemp;

            if(this.ret_mode.equals("")){
                strLastError="未从接收包得到电脑处理状态:"+this.err_msg;
                return  CLIENT_UN_PACK_ERROR;
            }

            if(this.ret_mode.equals(RET_MODE_DCC_ERROR)){
                strLastError="电脑接收数据校验错误:"+this.err_msg;
                return  PC_DCC_ERROR;
            }
            else if(this.ret_mode.equals(RET_MODE_UN_PACK_ERROR)){
                strLastError="电脑接收数据解包错误:"+this.err_msg;
                return  PC_UN_PACK_ERROR;
            }
            else if(this.ret_mode.equals(RET_MODE_OTHER_ERROR)) {
                strLastError = "电脑处理异常错误:" + this.err_msg;
                return  PC_OTHER_ERROR;
            }
            else{
                return 0; //是正常数据
            }

        }catch(Exception ex)
        {
            strLastError="客户端解包异常:"+ex.toString();
        }finally {
            // Clears packBuffer on every exit, so it cannot be read after this call.
            packBuffer=null;
        }


        return  CLIENT_UN_PACK_ERROR;
    }

    private boolean add(String strName,String strValue)
    {
        if (add(strName))
        {
            if (add(strValue)) {
                return true;
            }
        }

        return false;
    }

    private boolean add(String strMsg){
        try {
            // Writes a 2-byte little-endian byte count, then the GBK bytes. Only the low 16 bits
            // of the count are kept.
            byte[] byteMsg=strMsg.getBytes("GBK");
            byte[] bytelen=int2byte(byteMsg.length);
            packListBuffer.append(bytelen[0]);
            packListBuffer.append(bytelen[1]);
            packListBuffer.append(byteMsg,0,byteMsg.length);

        }catch (Exception ex){
            strLastError="客户端添加字段异常:"+ex.toString();
            return false;
        }

        return true;
    }

    private String get(){
        String strRet=null;
        try {
            // Only positions up to length-2 pass this check. A field length that then runs past
            // the end makes new String throw, and the catch returns null.
            if (packBuffer.length - 2 < seekIndex) {
                strLastError = "接收包解析字段异常:接收包格式错误";
                return strRet;
            }

            int iFieldLen=byte2Int(packBuffer,seekIndex);
            seekIndex+=2;

            // A length of 0 yields an empty string without reading any bytes.
            if(iFieldLen==0){ // 字段为空
                strRet="";
            }else{
                strRet=new String(packBuffer, seekIndex, iFieldLen, "GBK");// 转换为GBK
                seekIndex+=iFieldLen;
            }
        }catch (Exception ex){
            strLastError="接收包解析字段异常:"+ex.toString();
            return  strRet;
        }


        return strRet;
    }


    /**
     * Sums the bytes as unsigned values 0..255 over [iStart, iEnd) and keeps the low 16 bits. For
     * example, bytes 0xFF and 0x01 give 256, which int2byte stores as 0x00, 0x01.
     */
    public static int getDcc(byte[] buffer,int iStart,int iEnd){

        int iDccValue=0;
        for(int i=iStart;i<iEnd;i++){
            if(buffer[i]>=0)
                iDccValue+=buffer[i];
            else
                iDccValue+=(256+buffer[i]);
        }

        iDccValue=(iDccValue&0x0000FFFF);

        return iDccValue;
    }

    /**
     * Reads two bytes as an unsigned little-endian value: 0x34, 0x12 gives 0x1234, which is 4660.
     * iStart+1 must lie inside the buffer.
     */
    public static int byte2Int(byte[] buffer,int iStart){
        int iTmp=0;
        if(buffer[iStart]>=0)
            iTmp+=buffer[iStart];
        else
            iTmp+=(256+buffer[iStart]);
        if(buffer[iStart+1]>=0)
            iTmp+=buffer[iStart+1]*0x100;
        else
            iTmp+=(256+buffer[iStart+1])*0x100;

        return iTmp;
    }

    /**
     * Writes the low byte first; only the low 16 bits survive, so 65536 becomes 0x00, 0x00.
     */
    public static byte[] int2byte(int value){
        byte[] retBuffer=new byte[2];

        retBuffer[0]=(byte)(value&0xFF);
        retBuffer[1]=(byte)((value>>8)&0xFF);

        return retBuffer;
    }

    public static byte[] getDccByte(byte[] buffer,int iStart,int iEnd)
    {
        int iDcc=getDcc(buffer,iStart,iEnd);
        return  int2byte(iDcc) ;
    }
}
