/*
 * Holds a drug name and manufacturer with an unordered count map, an insertion-ordered code map
 * and a bExpand flag starting false.
 */
package com.mimetra.drugcodemanager.bean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProductCodeCountBean
{
    public String drug_name = "";
    public String manufacturing_enterprise = "";
    public Map<String,Integer> codeCount = new HashMap<String,Integer>();
    public Map<String,CodeBean> codeBeanMap = new LinkedHashMap<String, CodeBean>();
    public boolean bExpand = false;


};
