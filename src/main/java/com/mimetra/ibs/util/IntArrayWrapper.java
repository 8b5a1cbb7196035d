package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to a boxed Integer array, adding no members.
 */
public class IntArrayWrapper extends CSharpOutObjWrapper<Integer[]>{
}
