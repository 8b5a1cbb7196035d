package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to a two-dimensional String array, adding no members.
 */
public class StringTwoArrayWrapper extends CSharpOutObjWrapper<String[][]>{
}
