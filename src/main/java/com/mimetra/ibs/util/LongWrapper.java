package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to Long, adding no members.
 */
public class LongWrapper extends CSharpOutObjWrapper<Long>{
}
