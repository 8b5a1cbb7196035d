/*
 * Callback that hands a clicked view and its CodeBean to a drug-number detail handler.
 */
package com.mimetra.drugcodemanager.listener;

import android.view.View;

import com.mimetra.drugcodemanager.bean.CodeBean;

import java.util.EventListener;

public interface DrugNumberDetailListener extends EventListener
{
    public void Process(View v,CodeBean codeBean);
}
