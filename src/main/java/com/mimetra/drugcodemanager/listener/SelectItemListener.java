package com.mimetra.drugcodemanager.listener;

import android.view.View;

import com.mimetra.drugcodemanager.bean.JsonBean;

import java.util.EventListener;

// 选择项监听详情监听
public interface SelectItemListener extends EventListener
{
    /**
     * Receives the view, both selected JsonBean items and op_type.
     */
    public void Process(View view,JsonBean itemPro,JsonBean itemCity,int op_type);
}
