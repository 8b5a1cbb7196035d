/*
 * Loads the kkutils and payplugins native libraries and exposes four native transaction calls,
 * each taking a byte buffer and a timeout. The DevicesInterface.OnPayListener methods pass the
 * buffer and their second argument through as that timeout, and return the native code unchanged.
 * Events reaching OnJniEvent go to the Activity in ctx only when it implements OnBackCall.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class payplugins implements DevicesInterface.OnPayListener {

    static {
        try {
            System.loadLibrary("kkutils");

        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }

        try {
            System.loadLibrary("payplugins"); //Load library
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "payplugins library not found!");
        }
    }

    Activity ctx = null;

    public payplugins(Activity _ctx) {
        this.ctx = _ctx;
    }

    //JNI 回调接口
    public void OnJniEvent(int code, String msg) {
        String ret = String.format("0x%08X:%s\r\n", code, msg);
        if (this.ctx != null && this.ctx instanceof OnBackCall) {
            OnBackCall listener = (OnBackCall) this.ctx;
            listener.onBackCallEvent(code, msg);
        }
    }

    public native int signin(byte[] data, int timeout);

    public native int consumer(byte[] xml, int timeout);

    public native int rollback(byte[] xml, int timeout);

    public native int createmacblock(byte[] xml, int timeout);

    @Override
    public int pay_signin(byte[] data, int second) {
        return signin(data, second);
    }

    @Override
    public int pay_consumer(byte[] data, int second) {
        return consumer(data, second);
    }

    @Override
    public int pay_rollback(byte[] data, int second) {
        return rollback(data, second);
    }

    @Override
    public int pay_createmacblock(byte[] data, int second) {
        return createmacblock(data, second);
    }

}
