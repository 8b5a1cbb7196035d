package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to a boxed Long array, adding no members.
 */
public class LongArrayWrapper extends CSharpOutObjWrapper<Long[]>{
}
