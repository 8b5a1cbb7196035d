/*
 * Holds one bill's header data and its codes, and resolves the bill type's display name from the
 * application's bill-type table when constructed.
 */
package com.mimetra.drugcodemanager.bean;

import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.BillUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillsBean {

    /**
     * Insertion-ordered, so codes come back in the order they were added.
     */
    public Map<String,CodeBean> codeBeanMap = new LinkedHashMap<String, CodeBean>();
    public boolean isChecked = false;
    public int code_count = 0;

    public String bills_id = null;
    public String bills_number = null;
    public String company_id = "";
    public String company_name = "";
    public String upper_corp_order_number = "";
    public String reason_id = "";
    public String reason = "";
    public String reason_desc = "";
    public String business_id = "";
    public String business_type = "";
    public String credentials_id = "";
    public String credentials_type = "";
    public String credentials_number = "";
    public String performer_name = "";
    public String performer_number = "";
    public String supervisor_name = "";
    public String supervisor_number = "";
    public String actor = "";
    /**
     * Field initializers run before the constructor body, so each bill is stamped with
     * BillUtil.getStandardTime() at creation.
     */
    public String actor_date = BillUtil.getStandardTime();

    /**
     * business_id must be non-null, since the equals checks throw otherwise; the ids 1103 and 103
     * override whatever name the lookup found.
     */
    public BillsBean( String business_id )
    {
        this.business_id = business_id;
        business_type = business_Name();

        if( business_id.equals("1103") || business_id.equals("103") )
        {
            business_type="退货入库";
        }
    }

    public String business_Name()
    {
        String name;
        // Any exception during the lookup or the cast yields an empty name and a console message
        // rather than propagating to the constructor.
        try
        {
             BillsTypeBean billsTypeBean = (BillsTypeBean) ApplicationSetting.getBillsTypeInit().get(business_id);
             name = billsTypeBean.display_name;
        }
        catch ( Exception ex )
        {
            name = "";
            System.out.println("business_id=<"+business_id+"> not found");
        }

        return name;
    }

}
