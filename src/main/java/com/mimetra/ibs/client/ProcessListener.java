package com.mimetra.ibs.client;

import java.util.EventListener;

public interface ProcessListener extends EventListener{//处理事件监听器
	/**
	 * Called with the current step, the total step count and a message.
	 */
	public void Process(int iStep,int iTotalsteps,String msg);//处理过程处理事件
}
