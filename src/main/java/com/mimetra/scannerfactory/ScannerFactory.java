package com.mimetra.scannerfactory;

import android.app.Activity;
import android.view.View;

import com.mimetra.scannerfactory.GC450.Scanner_GC450;
import com.mimetra.scannerfactory.LK1180.Scanner_LK1180;

/**
 * Picks the driver for a scanner device name and hands the screens' calls on to it. The reason of
 * the last failure (no driver, or a failed init) is kept for getLastError.
 */
public class ScannerFactory {
    private static String strLastError = "";
    private ScannerDevice scannerDevice;
    private View keepScreenOnView = null;
    private final Runnable keepScreenOff = new Runnable() {
        @Override
        public void run() {
            keepScreenOnView.setKeepScreenOn(false);
        }
    };

    private ScannerFactory(ScannerDevice scannerDevice) {
        this.scannerDevice = scannerDevice;
    }

    /**
     * "GC450" and "LK1180" have drivers; any other name (also "GC350" and "Camera") gives null.
     */
    public static ScannerFactory getInstance(String deviceName) {
        ScannerDevice device;
        try {
            if ("GC450".equals(deviceName)) {
                device = new Scanner_GC450();
            } else if ("LK1180".equals(deviceName)) {
                device = new Scanner_LK1180();
            } else {
                strLastError = "不支持的扫描设备<" + deviceName + ">";
                return null;
            }
        } catch (Exception ex) {
            strLastError = "创建扫描设备<" + deviceName + ">异常:" + ex.getMessage();
            return null;
        }
        return new ScannerFactory(device);
    }

    public static String getLastError() {
        return strLastError;
    }

    public boolean init(Activity activity) {
        boolean bRet = scannerDevice.init(activity);
        if (!bRet) {
            strLastError = scannerDevice.getLastError();
        }
        return bRet;
    }

    public void setInitCmd(String[] cmdList) {
        scannerDevice.setInitCmd(cmdList);
    }

    public void setReleaseCmd(String[] cmdList) {
        scannerDevice.setReleaseCmd(cmdList);
    }

    public boolean setCodeConfig(int iType, boolean bAdd) {
        return scannerDevice.setCodeConfig(iType, bAdd);
    }

    public boolean setPromptConfig(int iType, boolean bAdd) {
        return scannerDevice.setPromptConfig(iType, bAdd);
    }

    public boolean addListener(ScannerDeviceListener listener) {
        return scannerDevice.addListener(listener);
    }

    public boolean start() {
        return scannerDevice.start();
    }

    public boolean stop() {
        return scannerDevice.stop();
    }

    public boolean release() {
        return scannerDevice.release();
    }

    /**
     * Keeps the screen on through view for the given seconds after a scan; a new call restarts
     * the time.
     */
    public void keepScreenOnDelay(int second, View view) {
        if (keepScreenOnView != null) {
            keepScreenOnView.removeCallbacks(keepScreenOff);
        }
        keepScreenOnView = view;
        view.setKeepScreenOn(true);
        view.postDelayed(keepScreenOff, second * 1000L);
    }
}
