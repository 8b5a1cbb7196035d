package com.mimetra.drugcodemanager.listener;

import android.view.View;

import com.mimetra.drugcodemanager.bean.JsonBean;

import java.util.EventListener;

// 选择项监听详情监听
public interface SelectItemListener extends EventListener
{
    /**
     * Receives the view, the item selected before, the item picked now and its position.
     */
    public void Process(View view,JsonBean oldJsonBean,JsonBean newJsonBean,int position);
}
