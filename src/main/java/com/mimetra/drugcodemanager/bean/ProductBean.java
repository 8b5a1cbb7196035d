/*
 * Holds drug product details that DB_Product.searchProduct fills from a DrugCodeInfo row, with
 * type_no left empty there.
 */
package com.mimetra.drugcodemanager.bean;

public class ProductBean {

    public String type_no = "";
    public String physic_info = "";

    public String pkg_ratio = "";               // 规格（包装比例）
    public String authorized_no = "";
    public String code_version_rescode = "";    // 基本版码
    public String code_level = "";
    public String manufacturing_enterprise = "";
}
