/*
 * Controls a card reader for two callers: the web-view JavaScript bridge, through onExecute, and
 * the DevicesInterface card listener, through the card_* methods. Both reach native calls via kk_*
 * helpers that validate arguments and fold native results into 1, 0 or -1. A card read started
 * from the bridge runs on a new background thread, so its outcome is not part of the bridge's
 * reply. Serial helpers convert plain or hex text to bytes before writing. OnJniEvent relays
 * native events to the hosting Activity.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class kkcard implements DevicesInterface.OnCardListener,WebviewFragment.OnJavaBridgePlugin {
	Activity ctx;
	static {
		// A failed load is only logged. Native methods from that library then throw
		// UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("kkutils");
		}
		catch(UnsatisfiedLinkError  ex) {
			Log.d("Debug","usb library kkutils not found!");
		}
		try {
			System.loadLibrary("kkcard");
		}
		catch(UnsatisfiedLinkError  ex) {
			Log.d("Debug","kkcard library not found!");
		}
	}
	
	public kkcard(Activity _ctx) {
		ctx = _ctx;
	}
	
	/**
	 * Unknown actions return success false with no message. Exceptions thrown by an action come
	 * back as success false with their message.
	 */
	@Override
	public JSONObject onExecute(String action, JSONObject args, String callbackId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("success", false);
			try
			{
				if (action.equals("open")) {
					String arg = args.optString("params");
					// kk_open yields 1 when the native Open returns non-zero, so success here
					// tracks a non-zero native result.
					if (card_open(arg) == 1) {
						obj.put("success", true);
					} else {
						obj.put("success", false);
					}
				} else if (action.equals("close")) {
					card_close();
					obj.put("success", true);
				} else if (action.equals("find")) {
					String path = args.optString("path");
					String filter = args.optString("filter");
					String arg = args.optString("params");
					System.out.printf("find %s/%s,%s \r\n",path,filter,arg);
					if (card_find(path,filter, arg) == 1) {
						obj.put("success", true);
					} else {
						obj.put("success", false);
					}
				} else if (action.equals("readcard")) {
					// Success is reported as soon as the thread starts, before any card is read.
					// The read's return value is not part of this reply.
					int timeout=15000;
					runReadCard(timeout);
					obj.put("success", true);
				}
			}catch(Exception e)
			{
					obj.put("success", false);
					obj.put("message", e.getLocalizedMessage());
			}
		} catch(JSONException e1) {
			e1.printStackTrace();
		}
		return obj;
	}
	/**
	 * Each call starts its own new thread, and the result of card_readcard is discarded.
	 */
	public void runReadCard(final int timeout) {
		Runnable prun = new Runnable(){
			@Override
			public void run()
			{
				System.out.println("开始读取");
				card_readcard("string",timeout);
				System.out.println("读取卡号线程结束");
			}
		};
		Thread pthread=new Thread(prun);
		pthread.start();
	}
	public void  OnJniEvent(int code,String msg){
		String strLog=String.format("%d:%s\r\n", code,msg);
		if(ctx!=null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall) ctx;
			listener.onBackCallEvent(code,msg);
		}
	}
	/**
	 * A null arg gives -1. Otherwise a native Open result of 0 maps to 0 and any other value to 1.
	 */
	public int kk_open(String arg)
	{
		int r=-1;
		if(arg==null)
		{
			return -1;
		}else
		{
			r=Open(arg);
			return r==0?0:1;
		}
	}
	public int kk_Find(String path,String filter,String arg)
	{
		if(path==null || arg==null || filter==null)
		{
			return -1;
		}else
		{
			// Returns 1 only when the native result contains "true" after its first character. A
			// null path, filter or arg returns -1 without a native call.
			return Find(path,filter,arg).indexOf("true")>0?1:0;
		}
	}
	public void kk_close(){
		Close();
	}
	public int kk_Reset(int timeout)
	{
		// Timeouts from 0 to 30000 inclusive are accepted. Any Reset result other than the empty
		// string counts as 1.
		if(timeout<0 || timeout>30000)
		{
			return -1;

		}
		return !"".equals(Reset(timeout))?1:0;
	}
	public int kk_ReadCard(String callback,int timeout)
	{
		int r=-1;
		// An empty callback, or a timeout outside 0 to 30000, returns -1. A positive native result
		// maps to 1, and zero or negative maps to 0.
		if("".equals(callback) ||timeout<0 || timeout>30000)
		{
			return -1;

		}
		r=ReadCard(callback, timeout);
		return r>0?1:0;
	}
	public int serialwritestring(String data)
	{
		if( data.length() <=  0 )
		{
			return -1;
		}
		else
		{
			// getBytes uses the platform default charset, so the bytes sent depend on the device's
			// default encoding.
			byte[] _byte=data.getBytes();
			int len=_byte.length;
			return serial_write(_byte,len);
		}
	}
	public int serialwrite(String data)
	{
		// Data is hex text, so "0aff" sends two bytes, 10 and -1. Empty or odd-length input
		// returns -1, and non-hex characters make String2Byte throw NumberFormatException.
		if( data.length() <=  0 || data.length()%2==1 )
		{
			return -1;
		}
		else
		{
			byte[] _byte=String2Byte(data);
			int len=_byte.length;
			return serial_write(_byte,len);
		 }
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
	 * Each two hex digits become one byte, with only the low 8 bits kept, and odd-length input
	 * returns null.
	 */
	public static byte[] String2Byte(String hexString) 
	{ 
		byte[] ret;
		if(hexString.length()%2==1)
			ret=null;
		else
		{
			ret = new byte[hexString.length()/2]; 
			for ( int  i= 0 ;i<hexString.length();i=i+ 2 ) 
			{
				ret[i/2] =  Integer.decode("0x"+hexString.substring(i,i+ 2 )).byteValue();
			}
		}
		return ret; 
	}
	/**
	 * bytes转换成十六进制字符串
	 * @param b byte[] b 要转换的bytes
	 * @return String 十六进制字符串
	 */
	public static String byte2HexString(byte[] b){
		StringBuffer sb = new StringBuffer();
	    for(int i = 0,length = b.length; i < b.length; i ++) {
	        // Masking with 0xFF turns -1 into "ff" instead of a sign-extended value. Single digits
	        // get a leading zero, so {10, -1} gives "0aff".
	        String stmp = Integer.toHexString(b[i] & 0xFF);
	        if (stmp.length() == 1) {
	        	 sb.append("0"+stmp);
	        }else {
	        	sb.append(stmp);
	        }
	    }
	    return sb.toString();
	}
	@Override
	public int card_find(String path, String filter, String arg) {
		return kk_Find(path,filter,arg);
	}
	@Override
	public int card_open(String arg) {
		return kk_open(arg);
	}
	@Override
	public void card_close() {
		kk_close();
	}
	@Override
	public int card_reset(int timeout) {
		return kk_Reset(timeout);
	}
	@Override
	public int card_readcard(String callback, int timeout) {
		return kk_ReadCard(callback,timeout);
	}
	/**
	 * The RFM_13 and MF_30 wrappers below treat a positive native result as success and map it to
	 * 1, and anything else to 0.
	 */
	@Override
	public int card_ring(int timeout) {
		int r= RFM_13_Ring(timeout);
		return r>0?1:0;
	}
	@Override
	public int card_ChangeSectorsPwd(int sectorid, int pwdmode, String oldpwd,String newpwd ,int timeout) {
		return 0;
	}
	@Override
	public int card_readguid(String callback, int timeout) {
		int r=RFM_13_ReadGuid(timeout);
		return r>0?1:0;
	}
	@Override
	public int card_readmifarecard(String callback, int sectorid, int pwdmode,
			int timeout) {
		return 0;
	}
	@Override
	public int card_readnfccard(String callback, int sectorid,
			String strSectorsPwd, int timeout) {
		return 0;
	}

	@Override
	public byte[] card_serial_read(int timeout) {
		return serialread(timeout);
	}
	/**
	 * Writes the bytes as given, without the empty or hex checks of serialwrite.
	 */
	@Override
	public int card_serial_write(byte[] data, int len)
	{
		return serial_write(data, len);
	}

	@Override
	public int card_serial_select(int sec, int usec) {
		return serialselect(sec, usec);
	}

	@Override
	public int card_writemifarecard(String callback, int sectorid, byte[] data0,
			int len0, byte[] data1, int len1, byte[] data2, int len2) {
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
	public int card_writeid(byte[] data, int len, int timeout) {
		return 0;
	}

	@Override
	public int card_writeuser(byte[] data, int len, int timeout) {
		return 0;
	}
	@Override
	public int card_readrfm13card(int sectorid, int timeout) {
		int r = RFM_13_ReadCard(sectorid,timeout);
		return r>0?1:0;
	}
	@Override
	public int card_writefm13card(int sectorid, byte[] data0, int len0,
			byte[] data1, int len1, byte[] data2, int len2) {
		int r = RFM_13_WriteCard(sectorid,data0,len0,data1,len1,data2,len2);
		return r>0?1:0;
	}
	@Override
	public int card_readmf30ard(int sectorid, int timeout) {
		int r = MF_30_ReadCard(sectorid,timeout);
		return r>0?1:0;
	}
	@Override
	public int card_writemf30card(int sectorid, byte[] data0, int len0) {
		int r = MF_30_WriteCard(sectorid,data0,len0);
		return r>0?1:0;
	}
	/**
	 * These are bound to the native libraries loaded in the static block. Find and Reset return
	 * strings that the helpers above test by their content.
	 */
	public native String Find(String path,String filter,String arg);
	public native int Open(String arg);
	public native void Close();
	public native String Reset(int timeout);
	public native int ReadCard(String callback, int timeout);
	public native int serial_write(byte[]data, int len);
	public native byte[] serial_read(int timeout);
	public native int serial_select(int sec,int usec);
	public native int RFM_13_Ring(int timeout);
	public native int RFM_13_ReadCard(int sectorid, int timeout);
	public native int RFM_13_WriteCard(int sectorid, byte[]data0, int len0,byte[]data1, int len1,byte[]data2, int len2);
	public native int RFM_13_ReadGuid(int timeout);
	public native int MF_30_ReadCard(int sectorid, int timeout);
	public native int MF_30_WriteCard(int sectorid, byte[]data0, int len0);
}
