/*
 * Holds one code's bill and drug details; each instance gets its own codes_id from
 * BillUtil.getUUID() when created, and the other fields start empty.
 */
package com.mimetra.drugcodemanager.bean;

import com.mimetra.drugcodemanager.utils.BillUtil;

public class CodeBean {

    public String code_level = "";
    public String codes_id = BillUtil.getUUID();
    public String bills_number = "";
    public String bills_id = "";
    public String drug_number = "";
    public String drug_name = "";
    public String manufacturing_enterprise = "";
    public String upper_corp_order_number = "";
    public String authorized_no = "";

}
