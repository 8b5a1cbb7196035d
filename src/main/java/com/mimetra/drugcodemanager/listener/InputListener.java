package com.mimetra.drugcodemanager.listener;

import android.view.View;

import java.util.EventListener;

/**
 * Callback given the source view, a type string and the last text.
 */
public interface InputListener extends EventListener
{

    public void Process(View view,String type,String lastText);
}
