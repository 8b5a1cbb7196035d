/*
 * Turns a flat JSON-like string into an insertion-ordered map by deleting braces and quotes,
 * splitting on commas and then on colons.
 */
package com.mimetra.drugcodemanager.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SimpleJason {
    public static HashMap<String,String> parse(String jason){
        HashMap<String,String> map=new LinkedHashMap<>();
        String[] array=jason.replace("{","").replace("}","").split(",");
        for(int i=0;i<array.length;i++){
            // Only the text between the first and second colon becomes the value, so "t":"1:2"
            // maps t to 1. A repeated key keeps its last value.
            String[] nv=array[i].split(":");
            if(nv.length<2)
                continue;
            String key=nv[0].replace("\"","");
            String value=nv[1].replace("\"","");
            map.put(key,value);
        }
        return map;
    }
}
