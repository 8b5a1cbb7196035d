/*
 * Binds CSharpOutObjWrapper to a primitive byte array, adding no members.
 */
package com.mimetra.ibs.util;

public class ByteArrayWrapper extends CSharpOutObjWrapper<byte[]>{
}
