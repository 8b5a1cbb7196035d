/*
 * Wraps a native ID-card reader library behind Java argument checks. The kk_* methods and the
 * DevicesInterface.OnIdCardListener overrides both validate their input, then call the same native
 * find, open, close and readidcard methods, returning -1 when a check fails. Callbacks reaching
 * OnJniEvent are passed on to the Activity given to the constructor.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class kkidreader implements DevicesInterface.OnIdCardListener {

	Activity ctx = null;
	
	public kkidreader(Activity ctx)
	{
		this.ctx = ctx;
	}
	
	static {
		
		// Each library is loaded in its own try, so a missing one is only logged and the class
		// still loads; a native method whose library is absent throws UnsatisfiedLinkError when
		// called.
		try {
			System.loadLibrary("kkutils");
		}
		catch (UnsatisfiedLinkError ule) {
			Log.d("Debug", "usb library kkutils not found!");
		}
		
		try {
			System.loadLibrary("kkidreader");
		}
		catch (UnsatisfiedLinkError ule){
			Log.d("Debug", "kkidreader library not found!");
		}
	}
	
	public void OnJniEvent(int event, String msg) {
		String.format("0x%08X:%s\r\n", event, msg);
		// The event is handed on only when the Activity implements OnBackCall; otherwise it is
		// dropped.
		if (ctx != null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall)ctx;
			listener.onBackCallEvent(event, msg);
		}
	}
	
	public int kk_find(String path,String filter,String arg){
		if(!"".equals(path) && !"".equals(filter) && !"".equals(arg))
		{
			return find(path,filter,arg);
		}
		return -1;
	}
	
	public int kk_open(String arg){
		if("".equals(arg))
		{
			return -1;
		}
		return open(arg);
	}

	public void kk_close(){
		close();
	}

	
	public int kk_readidcard(int timeout){
		// The accepted range is 1 to 30000 ms; 0, negatives or 30001 return -1 without touching
		// the reader.
		if(timeout > 0 && timeout <= 30000)
		{
			return readidcard(timeout);
		}
		return -1;
	}



    native public int find(String path, String filter, String arg);

    native public int open(String arg);                    //开启串口

    native public void close();

	//通用串口操作函数
	native public int  serial_write(byte[] data, int len);

	native public byte[]  serial_read(int milliseconds);

	native public int  serial_select(int sec,int msec);

	public int serialwritestring(String data){
		if(data.length() <= 0)
		{
			return -1;
		}
		byte[] _byte = data.getBytes();
		int len = _byte.length;
		return serial_write(_byte,len);
	}
	
	public int serialwrite(String data){
		if(data.length() <= 0 || data.length()%2==1)
		{
			return -1;
		}
		// Odd lengths are rejected above, so String2Byte cannot return null here; "A5" becomes the
		// single byte 0xA5.
		byte[] _byte = String2Byte(data);
		int len = _byte.length;
		return serial_write(_byte,len);
	}
	
	public byte[] serialread(int mfd,int milliseconds){
		
		return serial_read(milliseconds);
	}
	
	public int serialselect(int sec,int msec)
	{
		return serial_select(sec,msec);
	}
	
	public static byte[] String2Byte(String hexString)
	{
		if(hexString.length()%2==1)
		{
			return null;
		}
		byte ret[] = new byte[hexString.length()/2];
		
		for(int i=0;i<hexString.length();i+=2)
		{
			// Each two-character pair is parsed as hex and narrowed, so "ff" gives 255 and
			// byteValue() turns it into -1; a non-hex pair throws NumberFormatException.
			ret[i/2] = Integer.decode("0x"+hexString.substring(i, i+2)).byteValue();
		}
		return ret;
	}
	
	public static String byte2HexString(byte[] b) { //二进制转字符串
		StringBuffer sb = new StringBuffer();
		String temp = null;
		for (byte aB : b) {
			temp = Integer.toHexString(aB & 0xFF);
			if (temp.length() == 1) {
				sb.append("0" + temp);
			} else {
				sb.append(temp);
			}
		}
		return sb.toString();
	}
	
	native public int  readidcard(int milliseconds);

	@Override
	public int idcard_open(int vid, String arg) {
		if("".equals(arg))
		{
			return -1;
		}
		return open(arg);
	}

	@Override
	public int idcard_openserial(String arg) {
		if("".equals(arg))
		{
			return -1;
		}
		return open(arg);
	}

	@Override
	public int idcard_openusb(int vid, int pid, int serialno) {
		return 0;
	} 

	@Override
	public void idcard_close() {
		close();
	}

	@Override
	public int idcard_readidcard(int timeout) {

		if(timeout > 0 && timeout <= 30000)
		{
			return readidcard(timeout);
		}
		return -1;
	}
}
