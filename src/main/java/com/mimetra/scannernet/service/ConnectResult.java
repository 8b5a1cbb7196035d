/*
 * Result holder filled by TestConnectSync: return code, error text, connection description.
 */
package com.mimetra.scannernet.service;

public class ConnectResult 
{
	public int iRet=0;
	public String strLastError="";
	public String strWhatSock="";
}
