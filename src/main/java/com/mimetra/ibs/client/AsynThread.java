/*
 * Runs one blocking ClientService.SynCall on its own thread, stores the return code and error text
 * in public fields, then hands them to an optional listener.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.CTcpClient;

public class AsynThread extends Thread {
	private CTcpClient client = null;
	private ClientService service = null;
	private CPackClient request = null;
	private CPackClient response = null;
	private AsynListener listener = null;

	/**
	 * Set only when run finishes, so read these after join rather than right after start.
	 */
	public int iRetCode;
	public String lasterror;
	
	public AsynThread(CTcpClient client,ClientService service, CPackClient request, CPackClient response,AsynListener listener) {
		this.client =client; 
		this.service = service;
		this.request = request;
		this.response = response;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		iRetCode = service.SynCall( client,request,response);
		lasterror = service.lastError;

		// The listener runs on this worker thread, not on the thread that started it.
		if (listener != null) listener.Process(request,response,iRetCode,service.lastError);
	
	}
	
}
