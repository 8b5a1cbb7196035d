/*
 * Callback that ServerControlMent uses to report each received UDP command.
 */
package com.zaltator.plugins;

public interface OnBackCall{
    public void onBackCallEvent(int status, String msg);
}
