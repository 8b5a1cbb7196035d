/*
 * Wraps a native keypad library with Java-side argument checks. Two parallel entry points, the
 * kk_kmy* methods and the DevicesInterface.OnKeyboardListener overrides, repeat the same checks
 * and call the same native kmy* methods, so a change to one set's validation needs the same change
 * in the other. Most timed calls accept 0 to 30000 ms and map results to 1 for a native 1, 0 for
 * anything else, and -1 (or "-1" for text results) when a check fails. Close takes no handle, so
 * the open device is tracked by the native library rather than by this object. Keypad events are
 * forwarded to the constructor's Activity.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class kkkmy implements DevicesInterface.OnKeyboardListener {

	Activity ctx = null;
	
	public kkkmy(Activity ctx)
	{
		this.ctx = ctx;
	}
	
	static {
	
		// kkutils is loaded before the keyboard library; a load failure is only logged, so later
		// calls into a missing library throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("kkutils");
		}
		catch (UnsatisfiedLinkError ule) {
			Log.d("Debug", "usb library kkutils not found!");
		}
		
		try {
			System.loadLibrary("keyboard");
		}
		catch (UnsatisfiedLinkError ule){
			Log.d("Debug", "keyboard library not found!");
		}
	}
	
	public void OnKmyKeypadEvent(int event, String msg) {
		String.format("%d:%s\r\n", event, msg);
		// Only an Activity implementing OnBackCall receives the event code and message; any other
		// context drops them.
		if (ctx != null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall)ctx;
			listener.onBackCallEvent(event, msg);
		}
	}

	public int kk_kmyFind(String path, String filter, String arg){
		String res = kmyFind(path, filter, arg);
		// Returns 1 only when indexOf finds "true" at a position above 0, so "open:true" gives 1
		// while a reply with no "true" gives 0.
		return res.indexOf("true") > 0? 1:0;
	}

	public int kk_kmyOpen( String arg ){
		String res = kmyOpen( arg );
		return res.indexOf("true") > 0? 1:0;
	}

	public void kk_kmyClose( ){
		kmyClose( );
	}

	public int kk_kmyReset( int milliseconds ){
		int r = -1;
		// The range is 0 to 30000 ms inclusive, unlike the ID-card reader's 1 to 30000; outside it
		// r stays -1 and the native reset is skipped.
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			r = kmyReset( milliseconds );
			// Collapses the native status to 1 or 0: a native 1 gives 1, and any other code, such
			// as 2 or -1, gives 0.
			return (r==1?1:0);
		}
		return r;
	}

	public int kk_kmyResetWithPpin( int milliseconds ){
		int r = -1;
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			r = kmyResetWithPpin( milliseconds );
			return (r==1?1:0);
		}
		return r;
	}

	public String kk_kmyGetSn( int milliseconds ){
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			return kmyGetSn( milliseconds );
		}
		// The string "-1" is the out-of-range result for text-returning calls; an in-range call
		// returns whatever kmyGetSn yields.
		return "-1";
	}

	public int kk_kmySetSn( String sn, int milliseconds ){
		int r = -1;
		// An empty serial number or an out-of-range timeout returns -1 without calling kmySetSn.
		if(!"".equals(sn) && milliseconds >= 0 && milliseconds <= 30000)
		{
			r = kmySetSn( sn, milliseconds );
			return (r==1?1:0);
		}
		return r;
	}

	public String kk_kmyGetVersion( int milliseconds ){
		String r = "-1";
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			r = kmyGetVersion( milliseconds );
			return r;
		}
		return r;
	}

	public int kk_kmySetEncryptMode( int ewm, int milliseconds ){
		int r = -1;
		// There is no range check here: any timeout, negative included, reaches the native call,
		// and the result is only ever 1 or 0, never -1.
		r = kmySetEncryptMode( ewm, milliseconds );
		return (r==1?1:0);
	}

	public int kk_kmyDlMasterKey( int MKeyNo, String MKeyAsc, int milliseconds ){
		// The key text must be non-empty; null passes this check because "".equals(null) is false,
		// so it reaches the native call.
		if(!"".equals(MKeyAsc) && milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyDlMasterKey( MKeyNo, MKeyAsc, milliseconds );
			return (r==1?1:0);
		}
		return -1;
	}

	public int kk_kmyDlWorkKey( int MKeyNo, int WKeyNo, String WKeyAsc, int milliseconds ){
		if(!"".equals(WKeyAsc) && milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyDlWorkKey( MKeyNo, WKeyNo, WKeyAsc, milliseconds );
			return (r==1?1:0);
		}
		return -1;
	}

	public int kk_kmyActiveWorkKey( int MKeyNo, int WKeyNo, int milliseconds ){
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyActiveWorkKey( MKeyNo, WKeyNo, milliseconds );
			return (r==1?1:0);
		}
		return -1;
	}

	public int kk_kmyOpenKeypad( int CTL, int milliseconds ){
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyOpenKeypad( CTL, milliseconds );
			return (r==1?1:0);
		}
		return -1;

	}

	public int kk_kmyDlCardNo( String pchCardNo, int milliseconds ){
		if(!"".equals(pchCardNo) && milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyDlCardNo( pchCardNo, milliseconds );
			return (r==1?1:0);
		}
		return -1;
	}

	public int kk_kmyStartPin( short PinLen, short DispMode, short AddMode, short PromMode, short nTimeOut,  int milliseconds ){
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyStartPin( PinLen, DispMode, AddMode, PromMode, nTimeOut, milliseconds );
			return (r==1?1:0);
		}
		return -1;
	}

	public int kk_kmyPinBlock( String pchCardNo, int milliseconds ){
		if(!"".equals(pchCardNo) && milliseconds >= 0 && milliseconds <= 30000)
		{
			int r = -1;
			r = kmyPinBlock( pchCardNo, milliseconds );
			return (r==1?1:0);
		}
		return -1;
	}

	public String kk_kmyReadPin( int milliseconds ){
		if(milliseconds >= 0 && milliseconds <= 30000)
		{
			return kmyReadPin( milliseconds );
		}
		return "-1";
	}

	public String kk_kmyEncrypt( String DataInput, int milliseconds ){
		if(!"".equals(DataInput) && milliseconds >= 0 && milliseconds <= 30000)
		{
			return kmyEncrypt( DataInput, milliseconds );
		}
		return "-1";
	}

	public String kk_kmyDecrypt( String DataInput, int milliseconds ){
		if(!"".equals(DataInput) && milliseconds >= 0 && milliseconds <= 30000)
		{
			return kmyDecrypt( DataInput, milliseconds );
		}
		return "-1";
	}

	public String kk_kmyCalcMacData( String DataInput, int milliseconds ){
		if(!"".equals(DataInput) && milliseconds >= 0 && milliseconds <= 30000)
		{
			return kmyCalcMacData( DataInput, milliseconds );
		}
		return "-1";
	}
	
	public void kk_kmyStartReadKey( String port, int milliseconds ){
		// Port and timeout go straight through with no checks, and because the method is void it
		// gives the caller no status.
		kmyStartReadKey( port, milliseconds );
	}
	public int kk_kmyStartAllStep( int mKeyNo, int wKeyNo, String wkey, String CardNo, String pin, String port, int wTimeout ){
		String r = kmyStartAllStep( mKeyNo, wKeyNo, wkey, CardNo, pin, port, wTimeout );
		// The native reply is reduced to 0 for an empty string and 1 for any other text, so its
		// content is discarded.
		return ("".equals(r)?0:1);
	}

	native public String kmyFind( String path, String filter, String arg );

	native public String kmyOpen( String arg );

	native public void kmyClose( );

	native public int kmyReset( int milliseconds );

	native public int kmyResetWithPpin( int milliseconds );

	native public String kmyGetSn( int milliseconds );

	native public int kmySetSn( String sn, int milliseconds );
	
	native public String kmyGetVersion( int milliseconds );

	native public int kmySetEncryptMode( int ewm, int milliseconds );
	
	native public int kmyDlMasterKey( int MKeyNo, String MKeyAsc, int milliseconds );

	native public int kmyDlWorkKey( int MKeyNo, int WKeyNo, String WKeyAsc, int milliseconds );

	native public int kmyActiveWorkKey( int MKeyNo, int WKeyNo, int milliseconds );
	
	native public int kmyOpenKeypad( int CTL, int milliseconds );
	
	native public int kmyDlCardNo( String pchCardNo, int milliseconds );

	native public int kmyStartPin( short PinLen, short DispMode, short AddMode, short PromMode, short nTimeOut,  int milliseconds );

	native public int kmyPinBlock( String pchCardNo, int milliseconds );

	native public String kmyReadPin( int milliseconds );

	native public String kmyEncrypt( String DataInput, int milliseconds );

	native public String kmyDecrypt( String DataInput, int milliseconds );

	native public String kmyCalcMacData( String DataInput, int milliseconds );

	native public void kmyStartReadKey( String port, int milliseconds );

	native public String kmyStartAllStep( int mKeyNo, int wKeyNo, String wkey, String CardNo, String pin, String port, int wTimeout );

	//键盘串口操作
	native public int  serial_write(byte[] data, int len);

	native public byte[]  serial_read(int milliseconds);

	native public int  serial_select(int sec,int msec);

	public int serialwritestring(String data){
		if(data.length() <= 0)
		{
			return -1;
		}
		// getBytes() uses the platform default charset, so len counts bytes, not characters; "é"
		// is 2 bytes in UTF-8.
		byte[] _byte = data.getBytes();
		int len = _byte.length;
		return serial_write(_byte,len);
	}
	
	public int serialwrite(String data){
		if(data.length() <= 0 || data.length()%2==1)
		{
			return -1;
		}
		// The odd-length check above means String2Byte cannot return null here; "0A1F" becomes
		// {0x0A, 0x1F}.
		byte[] _byte = String2Byte(data);
		int len = _byte.length;
		return serial_write(_byte,len);
	}
	
	public byte[] serialread(int milliseconds){
		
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
			// The "0x" prefix makes Integer.decode read the pair as hex; "80" gives 128, which
			// byteValue() narrows to -128.
			ret[i/2] = Integer.decode("0x"+hexString.substring(i, i+2)).byteValue();
		}
		return ret;
	}
	
	public static String byte2HexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		String temp;
		for (byte aB : b) {
			// Masking with 0xFF undoes sign extension, so -1 prints as "ff", and single digits get
			// a leading zero, so {10, -1} yields "0aff"; the output is lowercase and String2Byte
			// reads it back.
			temp = Integer.toHexString(aB & 0xFF);
			if (temp.length() == 1) {
				sb.append("0" + temp);
			} else {
				sb.append(temp);
			}
		}
		return sb.toString();
	}

	@Override
	public int keyboard_find(String path, String filter, String arg) {
		// Uses the same reply test as kk_kmyFind: 1 only when "true" sits at an index above 0.
		String res = kmyFind(path, filter, arg);
		return res.indexOf("true") > 0? 1:0;
	}

	@Override
	public int keyboard_open(String arg) {
		String res = kmyOpen( arg );
		return res.indexOf("true") > 0? 1:0;
	}

	@Override
	public void keyboard_close() {
		kmyClose( );
	}

	@Override
	public int keyboard_reset(int timeout) {
		int r = -1;
		// Mirrors kk_kmyReset: -1 for a timeout outside 0 to 30000, otherwise 1 or 0 from the
		// native status.
		if(timeout >= 0 && timeout <= 30000)
		{
			r = kmyReset( timeout );
			return (r==1?1:0);
		}
		return r;
	}

	@Override
	public int keyboard_resetwithppin(int timeout) {
		int r = -1;
		if(timeout >= 0 && timeout <= 30000)
		{
			r = kmyResetWithPpin( timeout );
			return (r==1?1:0);
		}
		return r;
	}

	@Override
	public String keyboard_getsn(int timeout) {
		if(timeout >= 0 && timeout <= 30000)
		{
			return kmyGetSn( timeout );
		}
		return "-1";
	}

	@Override
	public int keyboard_setsn(String sn, int timeout) {
		int r = -1;
		if(!"".equals(sn) && timeout >= 0 && timeout <= 30000)
		{
			r = kmySetSn( sn, timeout );
			return (r==1?1:0);
		}
		return r;
	}

	@Override
	public String keyboard_getversion(int timeout) {
		String r = "-1";
		if(timeout >= 0 && timeout <= 30000)
		{
			r = kmyGetVersion( timeout );
			return r;
		}
		return r;
	}

	@Override
	public int keyboard_setencryptmode(int ewm, int timeout) {
		int r = -1;
		// Like kk_kmySetEncryptMode, the timeout is not checked and -1 is never returned.
		r = kmySetEncryptMode( ewm, timeout );
		return (r==1?1:0);
	}

	@Override
	public int keyboard_dlmasterkey(int MKeyNo, String MKeyAsc, int timeout) {
		if(!"".equals(MKeyAsc) && timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyDlMasterKey( MKeyNo, MKeyAsc, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public int keyboard_dlworkkey(int MKeyNo, int WKeyNo, String WKeyAsc,
			int timeout) {
		if(!"".equals(WKeyAsc) && timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyDlWorkKey( MKeyNo, WKeyNo, WKeyAsc, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public int keyboard_activeworkkey(int MKeyNo, int WKeyNo, int timeout) {
		if(timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyActiveWorkKey( MKeyNo, WKeyNo, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public int keyboard_openkeypad(int CTL, int timeout) {
		if(timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyOpenKeypad( CTL, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public int keyboard_dlcardno(String pchCardNo, int timeout) {
		if(!"".equals(pchCardNo) && timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyDlCardNo( pchCardNo, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public int keyboard_startpin(short PinLen, short DispMode, short AddMode,
			short PromMode, short nTimeOut, int timeout) {
		if(timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyStartPin( PinLen, DispMode, AddMode, PromMode, nTimeOut, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public int keyboard_pinblock(String pchCardNo, int timeout) {
		if(!"".equals(pchCardNo) && timeout >= 0 && timeout <= 30000)
		{
			int r = -1;
			r = kmyPinBlock( pchCardNo, timeout );
			return (r==1?1:0);
		}
		return -1;
	}

	@Override
	public String keyboard_readpin(int timeout) {
		if(timeout >= 0 && timeout <= 30000)
		{
			return kmyReadPin( timeout );
		}
		return "-1";
	}

	@Override
	public String keyboard_encrypt(String datainput, int timeout) {
		if(!"".equals(datainput) && timeout >= 0 && timeout <= 30000)
		{
			return kmyEncrypt( datainput, timeout );
		}
		return "-1";
	}

	@Override
	public String keyboard_decrypt(String datainput, int timeout) {
		if(!"".equals(datainput) && timeout >= 0 && timeout <= 30000)
		{
			return kmyDecrypt( datainput, timeout );
		}
		return "-1";
	}

	@Override
	public String keyboard_calcmacdata(String datainput, int timeout) {
		if(!"".equals(datainput) && timeout >= 0 && timeout <= 30000)
		{
			return kmyCalcMacData( datainput, timeout );
		}
		return "-1";
	}

	@Override
	public void keyboard_startreadkey(String port, int timeout) {
		kmyStartReadKey( port, timeout );
	}

	@Override
	public int keyboard_startallstep(int mKeyNo, int wKeyNo, String wkey,
			String CardNo, String pin, String port, int wTimeout) {
		// This overload, which takes a port, is the one that calls the native all-step routine; a
		// non-empty reply gives 1 and an empty one gives 0.
		String r = kmyStartAllStep( mKeyNo, wKeyNo, wkey, CardNo, pin, port, wTimeout );
		return ("".equals(r)?0:1);
	}

	@Override
	public byte[] keyboard_serial_read(int timeout) {
		// The serial pass-throughs do no checks, unlike serialwrite, which rejects empty or
		// odd-length hex text.
		return serial_read(timeout);
	}

	@Override
	public int keyboard_serial_write(byte[] data, int len) {
		return serial_write(data,len);
	}

	@Override
	public int keyboard_serial_select(int sec, int msec) {
		return serial_select(sec,msec);
	}

	@Override
	public String keyboard_getsn() {
		// This no-argument overload returns an empty string without reaching kmyGetSn;
		// keyboard_getsn(int) is the one that reads the device.
		return "";
	}

	@Override
	public int keyboard_readcard_block(int BlkNo, String pwd, int timeout) {
		return 0;
	}

	@Override
	public String keyboard_startallstep(int mKeyNo, int wKeyNo, String wkey,
			String CardNo, String pin, int wTimeout) {
		// Without a port argument this overload returns null and calls nothing native; the
		// port-taking overload above does the work.
		return null;
	}

	@Override
	public String keyboard_kk_pcicaclmac(int mkeyNo, int macNo, String mackey,
			int mode, int mkmode, String datain) {
		return null;
	}

	@Override
	public int keyboard_kk_pciwritemkey(int mkey_no, String mkey_asc,
			int milliseconds) {
		return 0;
	}
}
