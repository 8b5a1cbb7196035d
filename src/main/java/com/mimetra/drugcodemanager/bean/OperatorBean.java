/*
 * Holds an operator's id, name, password and login flag, initially false.
 */
package com.mimetra.drugcodemanager.bean;

public class OperatorBean {

    public String id = "";
    public String name = "";
    public String password = "";
    public boolean isLogin = false;
}
