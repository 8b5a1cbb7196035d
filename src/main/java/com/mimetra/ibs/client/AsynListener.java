/*
 * Callback interface that receives a request, its response, a return code and error text.
 */
package com.mimetra.ibs.client;

import java.util.EventListener;

public interface AsynListener extends EventListener {
	
	public void Process(CPackClient request,CPackClient response,int returncode,String ErrorMessage);
}
