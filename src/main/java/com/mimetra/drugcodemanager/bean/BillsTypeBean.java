/*
 * Holds a bill type's names, stock and enterprise type strings, its list of bills and an is_work
 * flag starting true; the constants give retail, wholesale, in and out labels.
 */
package com.mimetra.drugcodemanager.bean;

import java.util.ArrayList;
import java.util.List;

public class BillsTypeBean {
    public static final String enterprise_type_retail = "零售";
    public static final String enterprise_type_wholesale = "批发";
    public static final String stock_type_in = "入库";
    public static final String stock_type_out = "出库";

    public String name = "";
    public String display_name = "";
    public String stock_type = "";
    public String enterprise_type = "";
    public List<BillsBean> billsBeanList = new ArrayList<BillsBean>();
    public boolean is_work = true;

}
