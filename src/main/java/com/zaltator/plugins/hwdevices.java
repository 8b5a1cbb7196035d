package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

/**
 * Thin wrapper over native hardware calls; each method returns the native result unchanged.
 */
public class hwdevices {
	Activity ctx=null;
	static {
		// kkutils is loaded before hwdevices. A library that fails to load is only logged, so the
		// class still initialises and the first call to a native method from it throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("kkutils");
		}
		catch(UnsatisfiedLinkError  ex) {
			Log.d("Debug","usb library kkutils not found!");
		}
		try {
			System.loadLibrary("hwdevices");
		}
		catch(UnsatisfiedLinkError  ex) {
			Log.d("Debug", "hwdevices library not found!");
		}
	}
	public hwdevices(Activity _ctx)
	{
		ctx = _ctx;
	}
	public int lcd_control(int mode) {
		int r = hwdevices_lcd_control(mode);
		return r;
	}

	public int get_lcd_density() {
		int r = hwdevices_get_lcd_density();
		return r;
	}

	public int get_fullscreen() {
		int r = hwdevices_get_fullscreen();
		return r;
	}

	public int get_hwrotation() {
		int r = hwdevices_get_hwrotation();
		return r;
	}

	public int set_lcd_density(int value) {
		int r = hwdevices_set_lcd_density(value);
		return r;
	}

	public int set_fullscreen(int value) {
		int r = hwdevices_set_fullscreen(value);
		return r;
	}

	public int set_hwrotation(int value) {
		int r = hwdevices_set_hwrotation(value);
		return r;
	}
	public int io_cmd(byte[]data, int port, int cmd) {
		int r = hwdevices_io_cmd(data,  port,  cmd);
		return r;
	}
	public int io_status() {
		int r = hwdevices_io_status();
		return r;
	}
	public int install_app(byte[] data) {
		int r = hwdevices_install_app(data);
		return r;
	}
	public int uninstall_app(byte[] data) {
		int r = hwdevices_uninstall_app(data);
		return r;
	}
	public void  OnJniEvent(int code,String msg){
		String strLog=String.format("%d:%s\r\n", code,msg);
		// Events reach the activity only when it implements OnBackCall; otherwise they are
		// dropped.
		if(ctx!=null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall) ctx;
			listener.onBackCallEvent(code,msg);
		}
	}
	public native int hwdevices_lcd_control(int mode);
	public native int hwdevices_get_lcd_density();
	public native int hwdevices_get_fullscreen();
	public native int hwdevices_get_hwrotation();
	public native int hwdevices_set_lcd_density(int value);
	public native int hwdevices_set_fullscreen(int value);
	public native int hwdevices_set_hwrotation(int value);
	public native int hwdevices_io_cmd(byte[]data, int port,int cmd);
	public native int hwdevices_io_status();
	public native int hwdevices_install_app(byte[]data);
	public native int hwdevices_uninstall_app(byte[]data);
}
