/*
 * Entry points from the app to the PackClient singleton. The asynchronous calls run an exchange or
 * a connection test on a new thread and hand the outcome to a listener on the activity's UI
 * thread. The synchronous calls run the work on a helper thread and wait a bounded time. They
 * pre-fill the caller's result with a timeout status and copy the worker's values over it only if
 * the worker has finished. ReleaseConnect closes the shared connection in the background.
 */
package com.mimetra.scannernet.service;

import android.app.Activity;

import com.mimetra.scannernet.bean.TranCodeBean;
import com.mimetra.scannernet.listener.TestConnectListener;
import com.mimetra.scannernet.listener.TranCodeListener;

public class TranCodeService
{
  /**
   * A fresh receive bean is made per call; the listener runs on the UI thread, so it may update
   * views.
   */
  public static void SendTranCode(final Activity activity, final TranCodeBean sendBean, final TranCodeListener listener)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
 
        final PackClient packClient = PackClient.getInstance();
        final TranCodeBean receiveBean = new TranCodeBean();
        final int iRet = packClient.SendAndReceive(sendBean, receiveBean);
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            listener.Process(iRet, packClient.strLastError, receiveBean);
          }
        });		
      }
    }).start();
  }
  
  /**
   * Waits up to dTimeOut seconds, 5000 ms for 5; until then the result reads -1 with a timeout
   * message.
   */
  public static void SendTranCodeSync(final TranCodeBean sendBean, final TrancodeResult result)
  {
	  result.iRet=-1;
	  result.strLastError="连接超时";
	  result.receiveCodeBean = new TranCodeBean();
	  final TrancodeResult threadResult = new TrancodeResult();
	  threadResult.receiveCodeBean = new TranCodeBean();
	  Thread t=new Thread(new Runnable() {
	      @Override
	      public void run() {
	    	  
	    	  PackClient pc = PackClient.getInstance();
	    	  // The worker fills its own threadResult, so the caller's object is written only by
	    	  // this method's thread.
	    	  threadResult.iRet = pc.SendAndReceive(sendBean, threadResult.receiveCodeBean);
	    	  threadResult.strLastError=pc.strLastError;
	      }}); 		
	  
	  t.start();
		
	  try{
		  t.join((int)(CTcpClient.dTimeOut*1000));
	  }catch(Exception ex) {ex.printStackTrace();}		      
	  // Taken only from a thread that has ended, so a late answer leaves the timed-out result as read.
	  if(!t.isAlive()) {
		  result.iRet=threadResult.iRet;
		  result.strLastError=threadResult.strLastError;
		  result.receiveCodeBean=threadResult.receiveCodeBean;
	  }
	 		    
  }
  
  /**
   * whatSock is read on the worker right after TestConnect and turned into text on the UI thread.
   */
  public static void TestConnect(final Activity activity, final TestConnectListener listener)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        final PackClient packClient = PackClient.getInstance();
        final int iRet = packClient.TestConnect();
        final int whatSock=packClient.whatSock;
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            String strWhatSock = "未建立连接";
            if (whatSock==1)
              strWhatSock = "已建立网络连接";
            else if (whatSock==2)
              strWhatSock = "已建立USB连接";
            listener.Process(iRet, packClient.strLastError,strWhatSock);
          }
        });
      }
    }).start();
  }

  /**
   * Waits up to dConnTimeOut seconds. The code is decided by whatSock, not TestConnect's return:
   * whatSock 1 or 2 gives 0, anything else gives -1.
   */
  public static void TestConnectSync(final ConnectResult result)
  {
	  result.iRet=-1;
	  result.strLastError="连接超时";
	  result.strWhatSock = "未建立连接";
	  final ConnectResult threadResult = new ConnectResult();
	  
	   Thread t=new Thread(new Runnable() {
       @Override
       public void run() {
	    	 
	    	  PackClient pc=PackClient.getInstance();
	    	  threadResult.iRet = pc.TestConnect();
	    	  threadResult.strLastError=pc.strLastError;
		            
		            switch(pc.whatSock) {
	                case 1://网络连接
	                	threadResult.strWhatSock = "已建立网络连接";
	                    threadResult.iRet = 0;
	                    break;
		              case 2://USB连接
		            	  threadResult.strWhatSock = "已建立USB连接";
		            	  threadResult.iRet = 0;
		            	  break;
		              default://未连接
		            	threadResult.strWhatSock = "未建立连接";
		            	threadResult.iRet = -1;
		                break;        	            
		            }
    	    }});		
	 		
		 t.start();
		
		 try{
			 t.join((int)(CTcpClient.dConnTimeOut*1000));
		 }catch(Exception ex) {ex.printStackTrace();}		      
		 // As in SendTranCodeSync: a connection test still running leaves the timed-out status as read.
		 if(!t.isAlive()) {
			 result.iRet=threadResult.iRet;
			 result.strLastError=threadResult.strLastError;
			 result.strWhatSock=threadResult.strWhatSock;
		 }
	 	        
  }
  
  /**
   * Returns at once; the close happens on the background thread.
   */
  public static void ReleaseConnect() {	  
      new Thread(new Runnable() {
          @Override
          public void run() {
        	  PackClient.getInstance().Release();
          }}).start();
  }
  
}
