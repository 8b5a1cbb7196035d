/*
 * Declares the callback that receives the scanner list once a lookup running on another thread
 * finishes.
 */
package com.mimetra.scannernet.listener;

import com.mimetra.scannernet.bean.ScannerHost;

import java.util.ArrayList;
import java.util.EventListener;

public interface AsynLookScannerListener extends EventListener {
    /**
     * 事件处理函数
     * @param scannerHosts 异步的返回扫描仪列表
     */
    void Process(ArrayList<ScannerHost> scannerHosts);
}
