/*
 * Runs length-prefixed request/reply exchanges with the scanner over one shared CTcpClient, using
 * either a network socket or a socket from BarScannerAdbService. SendAndReceive and TestConnect
 * serialize on lockObj. An exchange packs the request if needed, clears stale input, makes sure a
 * live socket exists (reconnecting through getConnect), writes the bytes, then reads a 2-byte
 * length and that many body bytes for unpackClient. The static hostname and listenPort must be set
 * first; they are copied into CTcpClient's statics on every connection check.
 */
package com.mimetra.scannernet.service;

import com.mimetra.scannernet.bean.TranCodeBean;

import java.net.Socket;
import java.util.Date;

public class PackClient 
{
	public static String hostname;
	public static int listenPort=0;

	public String strLastError="";
	public int whatSock=0;//0-未连接, 1-网络连接, 2-USB连接
	
	private CTcpClient client;
	/**
	 * Created lazily by getInstance, so the first caller builds it.
	 */
	private static PackClient packClient=null;

	private Object lockObj=new Object();  	
		
	public static PackClient getInstance()
	{
		if(packClient==null)
			packClient=new PackClient();
		
		return packClient;
	}
    
	/**
	 * Sets both timeouts to 5 seconds for every CTcpClient, because those fields are static.
	 */
	public PackClient()
	{		
		client=new CTcpClient();
		CTcpClient.dConnTimeOut=5;
		CTcpClient.dTimeOut=5;
		CTcpClient.hostname = hostname;
		CTcpClient.iPort = listenPort;
	}
	
	/**
	 * Returns 0 when the current socket passes GetActive or a new one from getConnect is
	 * installed, and -1 otherwise. Host and port are copied again so changed statics apply to the
	 * reconnect.
	 */
	private int CheckConnect()
	{
		int iRet=0;

		CTcpClient.hostname = hostname;
		CTcpClient.iPort = listenPort;
		if(!client.GetActive()) {
			Socket s=getConnect();
			if(s!=null)
			    client.SetSocket(s);
			else
				return -1;
		}
		return iRet;
	}
	
	/**
	 * Uses the ADB socket when BarScannerAdbService already has one, marking whatSock 2, and then
	 * checks it like any other socket.
	 */
	public int TestConnect()
	{
		synchronized(lockObj) {
			
			Socket s = BarScannerAdbService.getInstance().getSocket();
			if(s!=null) {
				whatSock = 2;
				client.SetSocket(s);				
			}
			
			return CheckConnect();
		}
	}
	
	//通讯时加锁
	public int SendAndReceive(TranCodeBean tcbSend,TranCodeBean tcbReceive)
	{
		synchronized(lockObj) {
			try {
				int  iRet=-1;		
				
				if(tcbSend==null) {
					strLastError="发送包参数不能为NULL";
					return -1;
				}
				
				if(tcbReceive==null) {				
					strLastError="接收包参数不能为NULL";
					return -1;
				}
					
				strLastError="未知错误";	
				
				// Two attempts, each repeating the send. For example, if the send works but both
				// receives time out, ReceivePack's -1 is returned.
				for(int i=0;i<2;i++) {
					
					iRet=SendPack(tcbSend);
					
					if(iRet>=0) {
						iRet=ReceivePack(tcbReceive);
						if(iRet>=0)
							return iRet;
					}
					
				}
				return iRet;
			}catch(Exception ex) {
				strLastError="发送数据异常:"+ex.toString();
				return -1;
			}
		}
	}
	
	private int SendPack(TranCodeBean tcbSend)
	{
		int iRet=0;
		
		// Packs only when no buffer exists, so a retry resends the same bytes.
		if(tcbSend.packBuffer==null) {
	    	iRet=tcbSend.pack();
	    	if(iRet<0) {
				strLastError=tcbSend.strLastError;
				return iRet;
	    	}
		}
		
		// Drops leftover input from an earlier exchange so the reply read next belongs to this
		// request.
		client.ClearBuffer();
		iRet=CheckConnect();
		if(iRet<0)
		{
			strLastError=client.strLastError;
			return iRet;
		}
		
		iRet=client.SendBuffer(tcbSend.packBuffer);
		if(iRet<0)
		{
			strLastError=client.strLastError;
			return iRet;
		}
		
		return 0;
	}
	
	private int ReceivePack(TranCodeBean tcbReceive)
	{
		int iRet=0;
		// The dTimeOut wait happens here; WaitBuffer's own 10-second limit applies only once data
		// has started to arrive.
		if(!client.WaitForRead()) {
			strLastError=client.strLastError;
			return -1;
		}

		byte[] Buffer = new byte[2]; 
    	iRet=client.WaitBuffer(Buffer,Buffer.length,false);
		if(iRet<0) {
			strLastError=client.strLastError;
			return iRet;
		}
		
		// The 2-byte prefix, decoded by TranCodeBean.byte2Int, gives the body length read next.
		int packLen=TranCodeBean.byte2Int(Buffer,0);

	    //包体
	    Buffer = new byte[packLen]; 
	    iRet=client.WaitBuffer(Buffer,Buffer.length,false);
		if(iRet<0) {
			strLastError=client.strLastError;
			return iRet;
		}
			
		iRet=tcbReceive.unpackClient(Buffer);
		if(iRet<0) {
			strLastError=tcbReceive.strLastError;
			return iRet;
		}

		return 0;
	}
		
	
	public void Release() {
		
		client.Close();
		
	}
		
	
	/**
	 * Returns a socket and sets whatSock. Without ADB it tries plain TCP. With ADB it uses the ADB
	 * service's socket if there is one; otherwise it starts a TCP connect and an ADB connect side
	 * by side and takes whichever sets whatSock first.
	 */
	public Socket getConnect() {	
		
		Socket s;
		
		whatSock=0;		
		s=null;
		
		if(!BarScannerAdbService.getInstance().bAdbWork) {		
			final CTcpClient tcpc=new CTcpClient();
			int iRet=tcpc.ConnectServer();
			if(iRet>=0)	{
				whatSock=1;
				s=tcpc.GetSocket();	
			}else 
				strLastError=tcpc.strLastError;
		}else{		    
			s=BarScannerAdbService.getInstance().getSocket();	
			
			if(s==null){				
										    
		        strLastError="";
					    
		        final CTcpClient tcpc=new CTcpClient();
		        Thread tcpConnectThread=new Thread(new Runnable() {
		            @Override
		            public void run() {		            	
		            	int iRet=tcpc.ConnectServer();
		            	if(iRet>=0)
		            		whatSock=1;
	            		// Copied even on success, so a successful race can still leave the TCP
	            		// client's message here.
	            		strLastError=tcpc.strLastError;		            	
		            }});
		        tcpConnectThread.start();		      
		        
		        Thread adbConnectThread=new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	Socket s=null;
		            	s=BarScannerAdbService.getInstance().getConnectSocket();
		            	if(s!=null) {
				            whatSock=2;
				        }
		            }});
		        adbConnectThread.start();	       
	        

		        // The long cast applies before multiplying, so 2.5 seconds becomes 2000 ms; 5
		        // gives 5000 ms.
		        long bTime=new java.util.Date().getTime()+(long)CTcpClient.dConnTimeOut*1000; //毫秒
		        while(true) {
		        	
		        	// Gives up only when both threads have finished and the deadline has passed; a
		        	// thread still running keeps the loop polling.
		        	if(!tcpConnectThread.isAlive() && !adbConnectThread.isAlive()) {
		        		//返回错误
		        		if(new java.util.Date().getTime()>=bTime) {
		        			if(strLastError=="")
		        				strLastError="连接超时";
		        			whatSock=0;
		        			s=null;
		        			break;
		        		}
		        	}

		        	if(whatSock==1) {
		        	    s=tcpc.GetSocket();
        			    break;		        
		        	}else if(whatSock==2) {	            
		              s=BarScannerAdbService.getInstance().getSocket();
		              break;
		            }
		        }
			}else
				whatSock=2;
		}
		
		return s;
	}
	
	
}
