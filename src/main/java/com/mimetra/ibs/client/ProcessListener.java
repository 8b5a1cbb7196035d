package com.mimetra.ibs.client;

import java.util.EventListener;

public interface ProcessListener extends EventListener{//处理事件监听器
	/**
	 * Called with a mode (1 for progress or news, -1 for a failure), the progress (a percentage,
	 * or -1 or 0 where there is none) and a message.
	 */
	public void Process(int mode,int progress,String msg);//处理过程处理事件
}
