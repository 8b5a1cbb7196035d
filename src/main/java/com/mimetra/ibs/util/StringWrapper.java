package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to String, adding no members.
 */
public class StringWrapper extends CSharpOutObjWrapper<String>{
}
