package com.mimetra.scannernet.listener;

import java.util.EventListener;

/**
 * Receives one connection test result: iCode 1 means success, -1 failure.
 */
public interface TestConnectListener extends EventListener {
    /**
     * 事件处理函数
     * @param iCode  测试结果 1 成功  -1 失败
     * @param ipAddress 要测试的IP
     * @param msg 错误说明信息
     */
    void Process(int iCode, String ipAddress, String msg);
}
