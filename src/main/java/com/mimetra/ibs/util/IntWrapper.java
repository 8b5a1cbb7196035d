package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to Integer, adding no members.
 */
public class IntWrapper extends CSharpOutObjWrapper<Integer>{
}
