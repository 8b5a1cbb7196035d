package com.mimetra.scannernet.listener;

import java.util.EventListener;

/**
 * Receives one connection test result: iCode 1 means success, -1 failure.
 */
public interface TestConnectListener extends EventListener {
    /**
     * 事件处理函数
     * @param iCode  测试结果 1 成功  -1 失败
     * @param strLastError 错误说明信息
     * @param strWhatSock 连接状态说明
     */
    void Process(int iCode, String strLastError, String strWhatSock);
}
