/*
 * Exposes LCD mode, density, full-screen, rotation, I/O port and app install or uninstall controls
 * as thin wrappers, each returning the raw result of one native method. The native libraries are
 * loaded once, when the class is initialised. OnJniEvent relays event codes and messages to the
 * hosting Activity.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class hwdevices {
	Activity ctx=null;
	static {
		// Each library is loaded separately, so a missing one is only logged. Any native method
		// whose library failed to load then throws UnsatisfiedLinkError when it is called.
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
		return hwdevices_lcd_control(mode);
	}

	public int get_lcd_density() {
		return hwdevices_get_lcd_density();
	}

	public int get_fullscreen() {
		return hwdevices_get_fullscreen();
	}

	public int get_hwrotation() {
		return hwdevices_get_hwrotation();
	}

	public int set_lcd_density(int value) {
		return hwdevices_set_lcd_density(value);
	}

	public int set_fullscreen(int value) {
		return hwdevices_set_fullscreen(value);
	}

	public int set_hwrotation(int value) {
		return hwdevices_set_hwrotation(value);
	}
	public int io_cmd(byte[]data, int port, int cmd) {
		return hwdevices_io_cmd(data,  port,  cmd);
	}
	public int io_status() {
		return hwdevices_io_status();
	}
	public int install_app(byte[] data) {
		return hwdevices_install_app(data);
	}
	public int uninstall_app(byte[] data) {
		return hwdevices_uninstall_app(data);
	}
	/**
	 * Forwards the code and message unchanged to the activity if it implements OnBackCall. With a
	 * null activity, or one that does not implement it, the event is dropped.
	 */
	public void  OnJniEvent(int code,String msg){
		String strLog=String.format("%d:%s\r\n", code,msg);
		if(ctx!=null && ctx instanceof OnBackCall) {
			OnBackCall listener = (OnBackCall) ctx;
			listener.onBackCallEvent(code,msg);
		}
	}
	/**
	 * These are bound to the native libraries loaded in the static block. The wrappers above add
	 * no checks, so valid argument ranges are whatever the native side accepts.
	 */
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
