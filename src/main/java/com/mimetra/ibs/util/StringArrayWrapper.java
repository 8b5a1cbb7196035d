package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to a String array, adding no members.
 */
public class StringArrayWrapper extends CSharpOutObjWrapper<String[]>{
}
