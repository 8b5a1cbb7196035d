/*
 * Callback interface that receives a list of IbsHost entries in one call.
 */
package com.mimetra.ibs.client;

import java.util.ArrayList;
import java.util.EventListener;

public interface AsynLookIbsListener extends EventListener {
	
	public void Process(ArrayList<IbsHost> val);
}
