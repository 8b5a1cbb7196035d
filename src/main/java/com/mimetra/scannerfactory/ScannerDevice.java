package com.mimetra.scannerfactory;

import android.app.Activity;

/**
 * Base of the hardware scanner drivers. ScannerFactory creates one by device name and hands the
 * screens' calls on to it. Codes go to listener / listenerEx; a failing call leaves its reason in
 * strLastError.
 */
public abstract class ScannerDevice {
    protected Activity activity = null;
    protected ScannerDeviceListener listener = null;
    protected ScannerDeviceListenerEx listenerEx = null;
    protected String strLastError = "";

    public abstract boolean init(Activity activity);

    /**
     * Commands sent to the device on init / release (hex strings), for drivers that take them.
     */
    public abstract void setInitCmd(String[] cmdList);

    public abstract void setReleaseCmd(String[] cmdList);

    /**
     * Switches a code type (device specific number) on or off.
     */
    public abstract boolean setCodeConfig(int iType, boolean bAdd);

    /**
     * iType 0 is the prompt sound, 1 the vibration.
     */
    public abstract boolean setPromptConfig(int iType, boolean bAdd);

    public abstract boolean start();

    public abstract boolean stop();

    public abstract boolean release();

    public abstract boolean addListener(ScannerDeviceListener listener);

    public abstract boolean addListenerEx(ScannerDeviceListenerEx listener);

    public abstract String getLastError();
}
