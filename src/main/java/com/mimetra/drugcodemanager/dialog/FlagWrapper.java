/*
 * Mutable int holder, starting at 0, that lets callers share and change one value by reference.
 */
package com.mimetra.drugcodemanager.dialog;

public class FlagWrapper {
    public int flag = 0;
}
