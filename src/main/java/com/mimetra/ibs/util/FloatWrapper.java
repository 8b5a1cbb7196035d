package com.mimetra.ibs.util;

/**
 * Binds CSharpOutObjWrapper to Float, adding no members.
 */
public class FloatWrapper extends CSharpOutObjWrapper<Float>{
}
