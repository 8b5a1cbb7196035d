/*
 * Callback that receives one TranCodeBean for scan-code detail handling.
 */
package com.mimetra.drugcodemanager.listener;

import com.mimetra.scannernet.bean.TranCodeBean;

import java.util.EventListener;

public interface ScanCodeDetailListener extends EventListener
{
    public void Process(TranCodeBean item);
}
