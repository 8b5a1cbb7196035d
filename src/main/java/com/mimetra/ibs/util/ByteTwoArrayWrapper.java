/*
 * Binds CSharpOutObjWrapper to a two-dimensional boxed Byte array, adding no members.
 */
package com.mimetra.ibs.util;

public class ByteTwoArrayWrapper extends CSharpOutObjWrapper<Byte[][]>{
}
