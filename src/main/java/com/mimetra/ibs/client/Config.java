/*
 * Holds the client's connection settings in one shared Config, read from and written to the CONFIG
 * section of an ini file through CIni. Init loads a file into a fresh object and publishes it as
 * instance only when every required key was read. Create writes the current or default values to a
 * file and publishes that object. Both remember the file name, which the no-argument Save reuses,
 * and both leave behind the CIni and path that SetItem and SetIPAddress rely on.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.CIni;
import com.mimetra.ibs.util.BoolWrapper;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.StringWrapper;

public class Config {
    /**
     * Set only by a successful Init or Create, and cleared when Init throws. A load that merely
     * returns false leaves the previous value in place.
     */
    public static Config instance;

    public static Config getInstance() {
        return instance;
    }

    public String ip = "127.0.0.1";//服务器IP
    public int port = 8888;//服务器端口
    public boolean secret = false;		//是否加密
    public int iSecretMode = 0;		//加密模式
    public int timeout = 10;				//请求超时时间，单位秒，
    public int conn_timeout = 10; //连接超时时间，单位秒
    public boolean bAdbwork = true;		//是否使用Adb
    /**
     * Filled by load and Save with the reason for their last failure; Init and Create copy it into
     * errmsg.
     */
    public String lastError = "";
    public String clientid = "";
    /**
     * Kept between 0 and 3 by load; Save writes whatever value it holds.
     */
    public int resendTimes = 0;
    /**
     * File name given to Init or Create, used by the no-argument Save.
     */
    private String _filename;
    /**
     * Path of the file last loaded or pushed; SetItem writes back to it.
     */
    private String filePath;
    /**
     * The CIni from the last load or successful save; SetItem edits and pushes this same object.
     */
    CIni ini;

    private Config() {
    }

    public static boolean Init(String filename, StringWrapper errmsg) {
        errmsg.setValue("");
        boolean bret = false;
        try {
            // load assigns fields one by one and can stop partway, so loading into a fresh object
            // keeps a half-read file away from instance.
            Config tmp = new Config();
            if (!tmp.load(filename)) {
                errmsg.setValue(tmp.lastError);
            } else {
                errmsg.setValue("没有错误");
                instance = tmp;
                instance._filename = filename;
                bret = true;
            }
        } catch (Exception ex) {
            // An exception drops any earlier instance, unlike a load that returns false.
            instance = null;
            errmsg.setValue("加载配置文件异常:" + ex.toString());
        }
        return bret;
    }

    public static boolean Create(String filename, StringWrapper errmsg) {
        errmsg.setValue("");
        boolean bret = false;
        try {
            // Reuses the current settings if there are any, so Create can copy a loaded
            // configuration to a new file; otherwise the field defaults are written.
            Config tmp = instance;
            if (tmp == null) {
                tmp = new Config();
            }
            if (!tmp.Save(filename)) {
                errmsg.setValue(tmp.lastError);
            } else {
                instance = tmp;
                instance._filename = filename;
                bret = true;
            }
        } catch (Exception ex) {
            errmsg.setValue("创建配置文件异常:" + ex.toString());
        }
        return bret;
    }

    /**
     * Writes back to the file Init or Create last used.
     */
    public boolean Save() {
        return Save(_filename);
    }

    /**
     * Builds a new CIni from the fields and pushes it as a whole, then keeps it and filename for
     * SetItem. The first item that fails stops the save, with its error left in lastError.
     */
    private boolean Save(String filename) {
        boolean bret = false;
        String itemName = "";
        CIni ini = new CIni();
        itemName = "服务器地址";
        if (ini.SetIniItem("CONFIG", "IPADDRESS", this.ip, itemName) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.SetIniItem("CONFIG", "TIMEOUT", this.timeout) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.SetIniItem("CONFIG", "CONNECT_TIMEOUT", this.conn_timeout) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.SetIniItem("CONFIG", "PORT", this.port) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.SetIniItem("CONFIG", "SECRET", this.secret) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }

        if (ini.SetIniItem("CONFIG", "ADBWORK", this.bAdbwork) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.SetIniItem("CONFIG", "SECRET_MODE", this.iSecretMode) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }

        // DEBUG is always written as false, and load never reads it.
        if (ini.SetIniItem("CONFIG", "DEBUG", false) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        itemName = "客户端标识";
        if (ini.SetIniItem("CONFIG", "CLIENT_ID", this.clientid, itemName) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.SetIniItem("CONFIG", "RESEND_TIMES", this.resendTimes) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        if (ini.Push(filename) < 0) {
            this.lastError = ini.strLastError;
            return bret;
        }
        this.ini = ini;
        filePath = filename;
        bret = true;
        return bret;
    }

    private boolean load(String filename) {
        String itemname = "";
        // filePath and ini are replaced before the load is tried, so they point at this file even
        // when it fails.
        filePath = filename;
        ini = new CIni();
        if (ini.Load(filename) != 0) {
            this.lastError = "加载配置文件错误，文件名:" + filename;
            return false;
        }
        StringWrapper iptemp = new StringWrapper();
        itemname = "IPADDRESS";
        if (ini.GetIniItem("CONFIG", itemname, iptemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        ip = iptemp.getValue();
        IntWrapper portTemp = new IntWrapper();
        itemname = "PORT";
        if (ini.GetIniItem("CONFIG", itemname, portTemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        port = portTemp.getValue();

        IntWrapper rtTemp = new IntWrapper();
        itemname = "RESEND_TIMES";
        if (ini.GetIniItem("CONFIG", itemname, rtTemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        // RESEND_TIMES is clamped to the range 0 to 3, and a null value becomes 0. For example, 5
        // reads as 3 and -2 reads as 0.
        if (rtTemp.getValue() != null) {
            this.resendTimes = rtTemp.getValue().intValue();
        } else {
            this.resendTimes = 0;
        }
        if (this.resendTimes < 0) {
            this.resendTimes = 0;
        }
        if (this.resendTimes > 3) {
            this.resendTimes = 3;
        }

        BoolWrapper secretTemp = new BoolWrapper();
        itemname = "SECRET";
        if (ini.GetIniItem("CONFIG", itemname, secretTemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        secret = secretTemp.getValue();

        IntWrapper iKeyModeTemp = new IntWrapper();
        itemname = "SECRET_MODE";
        if (ini.GetIniItem("CONFIG", itemname, iKeyModeTemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        iSecretMode = iKeyModeTemp.getValue();

        IntWrapper timeoutTemp = new IntWrapper();
        itemname = "TIMEOUT";
        if (ini.GetIniItem("CONFIG", itemname, timeoutTemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        timeout = timeoutTemp.getValue();

        IntWrapper contimeoutTemp = new IntWrapper();
        itemname = "CONNECT_TIMEOUT";
        if (ini.GetIniItem("CONFIG", itemname, contimeoutTemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        conn_timeout = contimeoutTemp.getValue();

        BoolWrapper adbworkTemp = new BoolWrapper();
        itemname = "ADBWORK";
        // ADBWORK is the only optional key: when it can't be read, Adb is used. Any other
        // unreadable key fails the whole load.
        if (ini.GetIniItem("CONFIG", itemname, adbworkTemp) != 0) {
            adbworkTemp.setValue(true);
        }
        bAdbwork = adbworkTemp.getValue();

        StringWrapper citemp = new StringWrapper();
        itemname = "CLIENT_ID";
        if (ini.GetIniItem("CONFIG", itemname, citemp) != 0) {
            this.lastError = "获取配置项错误:" + itemname;
            return false;
        }
        clientid = citemp.getValue();
        return true;
    }

    /**
     * Writes one key and pushes the whole file at once, ignoring both return codes. Relies on ini
     * and filePath having been set by load or a save.
     */
    private void SetItem(String key, String value) {
        ini.SetIniItem("CONFIG", key, value);
        ini.Push(filePath);
    }

    /**
     * Sets the new address and also forces the port to 9909, with each key pushed to disk
     * separately. The fields change afterwards whether or not the writes worked.
     */
    public void SetIPAddress(String ip) {
        SetItem("IPADDRESS", ip);
        SetItem("PORT", "9909");
        this.port = 9909;
        this.ip = ip;
    }
}
