/*
 * Holds a corporation's name, short code and id, all initially empty.
 */
package com.mimetra.drugcodemanager.bean;

public class CorporationBean {
    public String corp_name = "";
    public String short_code = "";
    public String corp_id = "";
}
