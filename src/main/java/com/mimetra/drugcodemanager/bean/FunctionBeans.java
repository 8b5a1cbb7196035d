/*
 * Pairs an int icon id with a Class reference, both unset.
 */
package com.mimetra.drugcodemanager.bean;

public class FunctionBeans {

    public int iconId;
    public Class clazz;
}
