/*
 * Opens, reads and closes an ID card reader through native calls, choosing fixed USB power-port
 * and vendor/product settings by reader id. Device events reach the hosting Activity through
 * OnJniEvent.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class idcard implements DevicesInterface.OnIdCardListener {
	Activity ctx=null;
	static 	{
		try {
			System.loadLibrary("kkutils");
		}
		catch(UnsatisfiedLinkError  ex) {
			Log.d("Debug","usb library kkutils not found!");
		}
		try {
			System.loadLibrary("idcard");
		}
		catch(UnsatisfiedLinkError  ex) {
			Log.d("Debug", "idcard library not found!");
		}
	}
	public idcard(Activity _ctx) {
		ctx = _ctx;
	}
	
	public void  OnJniEvent(int code,String msg)	{
		String strLog=String.format("0x%08X:%s\r\n", code,msg);
		if(ctx!=null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall) ctx;
			listener.onBackCallEvent(code,msg);
		}
	}
	
	/**
	 * Only the two reader ids in define are handled, each mapped to its own power-control value
	 * and USB ids. arg is not used, and any other id returns -1 without calling open.
	 */
	@Override
	public int idcard_open(int id,String arg) {
		int r=-1;
		if(id == define.idcard_xzx_usb) {
			r = open(0x81,0x1,define.xzx_usb_vid,define.xzx_usb_pid);
		}else if(id == define.idcard_gt_usb) {
			r = open(0x81,0x2,define.gt_usb_vid,define.gt_usb_pid);
		}
		return r;
	}

	/**
	 * Picks the same fixed settings as idcard_open, so the vid and pid arguments are not passed
	 * on.
	 */
	@Override
	public int idcard_openusb(int id,int vid,int pid) {
		int r=-1;
		if(id == define.idcard_xzx_usb) {
			r = open(0x81,0x1,define.xzx_usb_vid,define.xzx_usb_pid);
		}else if(id == define.idcard_gt_usb) {
			r = open(0x81,0x2,define.gt_usb_vid,define.gt_usb_pid);
		}
		return r;
	}

	@Override
	public void idcard_close() {
		close();
	}

	/**
	 * Accepts a timeout from 1 to 30000 inclusive. Zero, negative or larger values return -1
	 * before any native read.
	 */
	@Override
	public int idcard_readidcard(int timeout) {
		if ( timeout <= 0 || timeout > 30000) return -1;
		return readidcard(timeout);
	}

	@Override
	public int idcard_openserial(String arg) {
		return 0;
	}

	public native int open(int nPowerPort,int nPowerControl,int vid,int pid);
	public native void close();
	public native int readidcard(int timeout);

}
