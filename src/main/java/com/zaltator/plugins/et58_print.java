/*
 * Drives a receipt printer for two callers: a web-view JavaScript bridge, through onExecute, which
 * maps action names and JSON arguments onto printer calls, and the DevicesInterface print
 * listener, whose print_* methods forward to the same helpers or to methods inherited from print.
 * Most helpers send command bytes built from fixed hex strings to the inherited low-level calls.
 * They turn a result of 0 into 1 for success and any other result into 0. Device events travel
 * back through OnPrintEvent to the hosting Activity.
 */
package com.zaltator.plugins;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class et58_print extends print implements DevicesInterface.OnPrintListener
,WebviewFragment.OnJavaBridgePlugin {
	/**
	 * Host activity. Events reach it only when it also implements OnBackCall, so with null or any
	 * other activity they are dropped.
	 */
	Activity ctx=null;
	public et58_print(Activity _ctx) {
		ctx = _ctx;
	}
	/**
	 * Always returns a JSON object with a success flag, and an unknown action leaves it false with
	 * no message. The inner catch turns any exception thrown inside an action into success false
	 * plus its message, for example a non-numeric msg for cut or a missing msg object for outch.
	 * The outer catch only covers put failing on the result object.
	 */
	@Override
	public JSONObject onExecute(String action, JSONObject args, String callbackId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("success", false);
			try {
				if (action.equals("open")) {
					String arg = args.optString("params");
			 		// printOpen is inherited and is compared against 1, so any other value is
			 		// reported as false.
			 		if (printOpen(arg) == 1) {
			 			obj.put("success", true);
			 		} else {
						obj.put("success", false);
					}
				} else if (action.equals("close")) {
					printClose();
					obj.put("success", true);
				} else if (action.equals("find")) {
					String path = args.optString("path");
					String filter = args.optString("filter");
					String arg = args.optString("params");
					System.out.printf("find %s/%s,%s \r\n",path,filter,arg);
					if (printFind(path,filter, arg) == 1) {
						obj.put("success", true);
					} else {
						obj.put("success", false);
					}
				} else if (action.equals("out_2Dimensional")) {
					String arg = args.optString("msg");
					// The length passed is the character count of msg, not an encoded byte count;
					// for "abc" it is 3.
					if (printOut2Dimensional(arg,arg.length()) == 1) {
						obj.put("success", true);
					} else {
						obj.put("success", false);
					}
				} else if (action.equals("cut")) {
					String arg = args.optString("msg");
					// A missing or non-numeric msg makes Integer.valueOf throw, which the inner
					// catch reports as failure; "2" gives nFlag 2.
					int nFlag = Integer.valueOf(arg);
					if (printCut(nFlag) == 1) {
						obj.put("success", true);
					} else {
						obj.put("success", false);
					}
				} else if (action.equals("stepline")) {
					String arg = args.optString("msg");
					int nFlag = Integer.valueOf(arg);
					if (printStepLine(nFlag) == 1) {
						obj.put("success", true);
					} else {
						obj.put("success", false);
					}
				} else if (action.equals("outch")) {
					//JSON.parse('{"company":"公司名","product":"品名","order":"订单号","fee":"100元","date":"2014年05月21日","time":"09点13分"}')
					JSONObject strData = args.optJSONObject("msg");
					String strCompany = strData.optString("company");
					String strProduct = strData.optString("product");
					String strOrder = strData.optString("order");
					String strFee = strData.optString("fee");
					String strDate = strData.optString("date");
					String strTime = strData.optString("time");
					// Each field is converted and printed with a printStepLine(1) after it, and a
					// final printStepLine(4) and printCut(1) close the run. None of these results
					// is checked, so success is true whenever no exception is thrown. A missing
					// field becomes an empty string rather than an error.
					byte[] company = change(strCompany);
					printOutCH(company, company.length);
					printStepLine(1);
					byte[] product = change(strProduct);
					printOutCH(product, product.length);
					printStepLine(1);
					byte[] order = change(strOrder);
					printOutCH(order, order.length);
					printStepLine(1);
					byte[] fee = change(strFee);
					printOutCH(fee, fee.length);
					printStepLine(1);
					byte[] date = change(strDate);
					printOutCH(date, date.length);
					printStepLine(1);
					byte[] time = change(strTime);
					printOutCH(time, time.length);
					printStepLine(4);
					printCut(1);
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
	 * Passes the code and message unchanged to the activity when it implements OnBackCall.
	 */
	@Override
	public void  OnPrintEvent(int code,String msg) {
		String strLog=String.format("0x%08X:%s\r\n", code,msg);
		if(ctx!=null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall) ctx;
			listener.onBackCallEvent(code,msg);
		}
	}
	/**
	 * Converts the fixed hex prefix to bytes and hands it with n to the inherited stepline. A
	 * stepline result of 0 becomes 1, and anything else becomes 0.
	 */
	public int printStepLine(int n) {
		String code = "1b64";
		byte[] cmd = String2Byte(code);
		int r = stepline(cmd, n);
		return r == 0 ? 1 : 0;
	}

	/**
	 * Turns each pair of hex digits into one byte: "0aff" gives {10, -1}, because byteValue keeps
	 * only the low 8 bits. Odd-length input returns null, and a non-hex pair makes Integer.decode
	 * throw NumberFormatException.
	 */
	public static byte[] String2Byte(String hexString) {
		byte[] ret;
		if (hexString.length() % 2 == 1)
			ret = null;
		else {
			ret = new byte[hexString.length()/2];
			for(int i=0;i<hexString.length();i=i+2) {
				ret[i / 2] =  Integer.decode("0x"+hexString.substring(i,i+2)).byteValue();
			}
		}
		return ret;
	}

	public int printOut2Dimensional(String content,int ilen) {
		System.out.println("打印机二维码测试开始");
		// Java text made of backslash escape characters rather than raw bytes, passed as-is ahead
		// of the content.
		String code = "\\x1d\\x28\\x51\\x07\\x0\\x0";
		int r = out_2Dimensional(code,content, ilen);
		return r == 0 ? 1 : 0;
	}

	public int printCut(int iflag) {
		String code = "1b69";
		byte[] cmd = String2Byte(code);
		int r = cut(cmd, iflag);
		return r == 0 ? 1 : 0;
	}

	public int printOutCH(byte[] pCh, int length) {

		// The byte count comes from pCh itself, so the length argument has no effect on what is
		// sent.
		int r = out_ch(pCh, pCh.length);
		if (r == 0) {
			System.out.printf("printOutCH,success=%s\r\n", "true");
		} else {
			System.out.printf("printOutCH,success=%s\r\n", "false");
		}

		return r == 0 ? 1 : 0;
	}

	public int printSetAlign(int iflag) {
		int r = set_align(iflag);
		return r == 0 ? 1 : 0;
	}
	/**
	 * The interface methods below delegate one-to-one to helpers in this class or inherited from
	 * print, so their results are whatever those helpers return.
	 */
	@Override
	public int print_find(String path,String filter, String arg) {
		return printFind(path,filter,arg);
	}
	@Override
	public int print_open(String arg) {
		return printOpen(arg);
	}
	@Override
	public int print_close() {
		return printClose();
	}
	@Override
	public int print_newline(int n) {
		return printNewLine(n);
	}
	@Override
	public int print_set_fontsize(int isize) {
		return printSetFontsize(isize);
	}
	@Override
	public int print_set_linewide(int isize) {
		return printSetLineWide(isize);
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
	public int print_set_graph(char m,char n1,char n2,String strbmppath) {
		return printSetGraph(m,n1,n2,strbmppath);
	}
	@Override
	public int print_set_barcodeHigh(char n) {
		return printSetBarcodeHigh(n);
	}
	@Override
	public int print_set_barcodeWide(char n) {
		return printSetBarcodeWide(n);
	}
	@Override
	public int print_out_barcode(char wide,char high,char len,char m,String code) {
		return printOutBarcode(wide,high,len,m,code);
	}
	@Override
	public int print_out_en(byte[] pEn, int length) {
		return printOutEN(pEn, length);
	}
	@Override
	public int print_cmdline(byte[] cmd) {
		return printCmdline(cmd);
	}
	@Override
	public int print_out2Dimensional(String content, int ilen) {
		return printOut2Dimensional(content, ilen);

	}
	@Override
	public int print_cutline(int iflag) {
		return printCut(iflag);
	}
	@Override
	public int print_step(int n) {
		return printStepLine(n);

	}
	@Override
	public int print_outch(byte[] pCh, int length) {
		return printOutCH(pCh, length);
	}
	@Override
	public int print_setcharwide() {
		return 0;
	}
	@Override
	public int print_getstatu(int n) {
		return 0;
	}

	@Override
	public int print_getfactoryinfo(int n) {
		return 0;
	}
	@Override
	public int print_setalign(int iflag) {
		int r = set_align(iflag);
		return r == 0 ? 1 : 0;
	}
	/**
	 * Encodes the text as GB2312. If encoding fails or value is null, the exception is swallowed
	 * and null is returned.
	 */
	@Override
	public byte[] print_change(String value) {
		byte[] bs=null;
		try{
			bs=value.getBytes("GB2312");
		}catch(Exception e){

		}
		return bs;
	}
	@Override
	public int print_whe25_getstatus(int n) {
		return 0;
	}
	/**
	 * Serial I/O and bitmap output pass straight through to the inherited calls with no result
	 * mapping.
	 */
	@Override
	public byte[] print_serial_read(int timeout) {
		return serial_read(timeout);
	}
	@Override
	public int print_serial_write(byte[] data, int len)
	{
		return serial_write(data, len);
	}
	@Override
	public int print_serial_select(int sec,int usec)
	{
		return serial_select(sec,usec);
	}
	@Override
	public int print_out_bitmap(byte[] data, int size, int bmpwidth, int bmphigh, int width, int high) {
		return out_bitmap(data,size,bmpwidth,bmphigh,width,high);
	}
}
