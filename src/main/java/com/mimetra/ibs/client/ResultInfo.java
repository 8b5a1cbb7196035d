/*
 * Carries a success flag and a message. The no-argument constructor starts as success with an
 * empty message; the other sets both from its arguments.
 */
package com.mimetra.ibs.client;

public class ResultInfo {
    private boolean success = false;
    private String msg = "";
    public ResultInfo(){
        SetSuccess(true);
    }

    public ResultInfo(boolean _success,String _msg){
        SetSuccess(_success);
        SetMsg(_msg);
    }

    public boolean GetSuccess(){
        return success;
    }

    public void SetSuccess(boolean _success){
        success = _success;
    }

    public String GetMsg(){
        return msg;
    }
    public void SetMsg(String _msg){
        msg = _msg;
    }
}
