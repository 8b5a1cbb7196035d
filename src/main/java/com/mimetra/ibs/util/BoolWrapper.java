/*
 * Binds CSharpOutObjWrapper to Boolean as a concrete subclass adding no members.
 */
package com.mimetra.ibs.util;

public class BoolWrapper extends CSharpOutObjWrapper<Boolean>{
}
