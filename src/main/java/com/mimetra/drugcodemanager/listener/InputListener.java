package com.mimetra.drugcodemanager.listener;

import android.view.View;

import java.util.EventListener;

/**
 * Callback given the source view, the old text and the new text.
 */
public interface InputListener extends EventListener
{

    public void Process(View view,String oldcode,String newcode);
}
