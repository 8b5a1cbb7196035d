/*
 * Result holder filled by SendTranCodeSync: return code, error text, reply bean.
 */
package com.mimetra.scannernet.service;

import com.mimetra.scannernet.bean.TranCodeBean;

public class TrancodeResult 
{
	public int iRet=0;
	public String strLastError="";
	public TranCodeBean receiveCodeBean;
}
