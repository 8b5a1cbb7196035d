/*
 * Thin wrapper in which each public method passes its arguments to a native touchscreen method of
 * the same shape and returns its result unchanged, with no checks in Java.
 */
package com.zaltator.plugins;

public class touchscreen {
	
	public int open(int vid, int pid){
		return touchscreen_open(vid,pid);
	}
	
	public byte[] read(int len){
		return touchscreen_read(len);
	}
	
	public int write(byte[] buf,int len){
		return touchscreen_write(buf,len);
	}
	
	public void close(){
		touchscreen_close();
	}
	
	public native int touchscreen_open(int vid, int pid);
	public native void touchscreen_close();
	public native byte[] touchscreen_read(int rlen);
	public native int touchscreen_write(byte[] buf,int len);	
	
}
