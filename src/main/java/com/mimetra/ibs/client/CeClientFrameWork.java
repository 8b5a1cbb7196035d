/*
 * Prepares the static settings the packet client depends on. It checks that a device id exists and
 * loads the Config singleton from ibsconfig.ini in the current directory when none is loaded. It
 * then copies the address, timeouts, encryption flag, resend count and client id into static
 * fields of CTcpClient and CPack, and starts ClientMQ under a ClientMQ folder there. Returns true
 * only when every step completes; otherwise lastError holds the reason.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.StringWrapper;

import java.io.FileInputStream;

/**
 * 框架
 */
public class CeClientFrameWork {

    public static FileInputStream plock;

    /**
     * 错误提示
     */
    public static String lastError;

    /**
     * 初始化 获取配置，初始化消息队列
     * 
     * @return boolean  true:成功 false:否
     */
    public static boolean init() {
        // The no-argument form takes the client id from the configuration.
        return init(null, null, false);
    }

    /**
     * 初始化 获取配置，初始化消息队列
     * 
     * @return boolean  true:成功 false:否
     */
    public static boolean init(String clientName, String clientid, boolean self) {

        try {

            //获取配置

            do {
                // Without a device id, nothing is configured and init returns false.
                if (CDeviceID.GetStrDeviceIDNoSlash().equals("")) { //未初始化基础信息
                    lastError = "未初始化基础信息";
                    break;
                }

                Config config = Config.getInstance();

                if (config == null) {

                    StringWrapper errmsg = new StringWrapper();

                    if (!Config.Init(CommonUtil.GetCurrentDirectory() + "/ibsconfig.ini", errmsg)) { // 获取配置
                        lastError = errmsg.getValue();

                        break;
                    } else {
                        config = Config.getInstance();
                    }
                }
                //初始化全局变量
                CTcpClient.hostname = config.ip;

                // Debug output is switched off on every init, whatever the configuration holds.
                CTcpClient.bDebug = false;

                CTcpClient.dTimeOut = config.timeout;

                CTcpClient.dConnTimeOut = config.conn_timeout;

                CTcpClient.iPort = config.port;

                CPack.bSecret = config.secret;

                CPack.resendTimes = config.resendTimes;
                // A non-null clientid argument overrides the configured one.
                if (clientid != null) {
                    CPack.clientid_client = clientid;
                } else {
                    CPack.clientid_client = config.clientid;

                }

                //ips消息队列
                String mqbasePath = CommonUtil.GetCurrentDirectory() + "/ClientMQ";

                ClientMQ.Init(mqbasePath); //消息队列的地址 当前路径/ClientMQ
                return true;

            } while (false);

            return false;
        } catch (Exception ex) {
            lastError = "IBS客户端初始化异常:" + ex.toString();
            return false;
        }
    }
}
