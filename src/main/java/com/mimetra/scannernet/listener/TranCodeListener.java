package com.mimetra.scannernet.listener;

import com.mimetra.scannernet.bean.TranCodeBean;

import java.util.EventListener;

/**
 * Description:转码的事件监听类
 */
public interface TranCodeListener extends EventListener {
    /**
     * 事件处理函数
     * @param iCode  识别结果 1 成功  -1 失败
     * @param msg 错误说明/成功的时候应该为空。
     * @param tranCodeBean 转码的结果。
     */
    void Process(int iCode, String msg, TranCodeBean tranCodeBean);
}
