/*
 * Item click callback that receives the clicked view together with its CodeBean.
 */
package com.mimetra.drugcodemanager.listener;

import android.view.View;

import com.mimetra.drugcodemanager.bean.CodeBean;

import java.util.EventListener;

public interface MyItemClickListener  extends EventListener
{
    public void Process(View view ,CodeBean codeBean);
}
