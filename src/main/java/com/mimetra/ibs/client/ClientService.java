/*
 * Sends request packs to the server and obtains the sockets they travel on. SynCall and
 * MessageCall both go through Call. For synchronous packs, Call connects on demand, retries
 * send-and-receive a clamped number of times and maps the outcome to a return code; message packs
 * are only sent. getConnect picks a direct TCP socket or an adb socket and records which in
 * whatSock, which callers check so that adb sockets stay open. AsynCall and AsynCallBlock run
 * SynCall on a new thread, either reporting to a listener or waiting for the result, and lastError
 * holds the latest failure text.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.android.AdbService;
import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.StringWrapper;

import java.net.Socket;
import java.util.Date;

/**
 * 服务调用客户端类
 *
 */
public class ClientService {
	/**
	 * 0 means no connection, 1 a direct TCP socket and 2 an adb socket; getConnect sets it and
	 * callers read it before closing a client.
	 */
	public int whatSock = 0;
	public String lastError;

	public int SynCall(CTcpClient client,
			CPackClient reqPack, CPackClient rspnPack)
	{
		return Call(client, reqPack, rspnPack, CPack.PackType.Sync);
	}

	public int SynCall(CPackClient reqPack, CPackClient rspnPack)
	{
		return Call(null, reqPack, rspnPack, CPack.PackType.Sync);
	}

	public boolean MessageCall(CPackClient reqPack)
	{
		CPackClient rspnPack = new CPackClient(null);
		int ret = Call(reqPack, rspnPack, CPack.PackType.Msg);
		return ret == 0;
	}
	private int Call(CPackClient reqPack, CPackClient rspnPack, CPack.PackType packtype)
	{
		return Call(null, reqPack, rspnPack, packtype);
	}

	private int Call(CTcpClient client,
			CPackClient reqPack, CPackClient rspnPack, CPack.PackType packtype)
	{
		// True when Call created its own client, which finally then closes unless it runs over
		// adb.
		boolean bShort = false;
		try
		{			
			reqPack.packtype = packtype;
			StringWrapper errmsg = new StringWrapper();
			int ret = -1;
			if ( packtype == CPack.PackType.Sync ){
				if ( client == null ){
					client = new CTcpClient();
					bShort = true;
				}
				reqPack.tcpClient = client;		
				rspnPack.tcpClient = client;
				
				// resendTimes is clamped to 0..3, so a call makes between one and four attempts;
				// for example, a value of 5 becomes 3, giving four attempts.
				if ( CPack.resendTimes < 0 ) CPack.resendTimes = 0;
				if ( CPack.resendTimes > 3 ) CPack.resendTimes = 3;
				
				for(int i = 0; i < CPack.resendTimes + 1; i++){
					// An inactive client is connected first; a failed connect uses up the attempt
					// without sending.
					if ( client.GetActive() == false){
						Socket socket = getConnect();
						if(socket == null ) continue;
						client.SetSocket(socket);
					}
					ret = CPackClient.SendAndRcv(reqPack, rspnPack, errmsg);
					if ( ret < 0 ) 
					{
						// A failed exchange closes a direct socket so that the next attempt
						// reconnects.
						if ( whatSock != 2 ) 
							client.Close();
						lastError = errmsg.getValue();
						continue;
					}else
						break;
				}
			}else{
				// Message packs are sent once and no reply is awaited; a send failure yields -3.
				if(reqPack.SendPackClient() < 0) {
					lastError = reqPack.strLastError;
					try {
						if ( whatSock != 2 ) client.Close();
					} catch (Exception e) {}
					return -3;
				}
				else
					return 0;
			}

			// Return codes: -1 when every attempt failed, -2 when the server answered with a
			// nonzero error code, -4 on an exception and 0 on success.
			if ( ret < 0 )
			{
				try {
					if ( whatSock != 2 ) client.Close();
				} catch (Exception e) {}
				return -1;
			}
			
			if ( rspnPack.iErrCode != 0 ) {
				if ( rspnPack.GetPack("PackError", errmsg) < 0  ){
					errmsg.setValue("服务器返回:" + rspnPack.getErrString(rspnPack.iErrCode));
				}
				else
					errmsg.setValue("服务器返回:" + errmsg.getValue());
				lastError = errmsg.getValue();
				return -2;
			}
			
			return 0;
		}catch(Exception e){
			lastError = "服务调用异常:" + e.toString();
			return -4;
		}
		finally
		{
			try {
				if ( bShort == true && whatSock != 2 ) client.Close();
			} catch (Exception e) {}
		}
	}
	
	public Socket getConnect()
	{
		Socket socket;
		whatSock = 0;		
		// Without adb, a direct TCP connect is used. With adb, an existing adb socket is reused;
		// failing that, a direct connect and a new adb connection race, and the first to set
		// whatSock wins; a direct socket that loses is closed.
		if ( AdbService.getInstance().bAdbWork == false) // adb没有开启。
		{
			CTcpClient tcpClient = new CTcpClient();
			int iRetcode = tcpClient.ConnectServer();
			if ( iRetcode >= 0 ) {
				whatSock = 1;
				socket = tcpClient.GetSocket();
			}else{
				socket = null;
				lastError = tcpClient.strLastError;
			}
		}else{
			// 首先尝试get，如果能够成功得到adbsocket ，则直接使用
			socket = AdbService.getInstance().getSocket(); 
			if ( socket == null )
			{
				lastError = "";
				final CTcpClient tcpClient = new CTcpClient();
				final Thread tcpThread = new Thread(new Runnable(){public void run(){
					int iRetcode = tcpClient.ConnectServer();
					// Locking on this service makes the check-and-set of whatSock atomic between
					// the two threads; a direct connect that finishes after adb has won is closed.
					synchronized (ClientService.this) {
						if ( iRetcode >= 0 && whatSock == 0 ) whatSock = 1;
						else tcpClient.Close();
					}
					lastError = tcpClient.strLastError;
				}});
				tcpThread.start();
				
				final Thread adbThread = new Thread(new Runnable(){public void run(){
					Socket socket = AdbService.getInstance().getConnectSocket();
					synchronized (ClientService.this) {
						if ( socket != null && whatSock == 0 ) whatSock = 2;
					}
				}});
				adbThread.start();


				// The deadline is dConnTimeOut seconds from now; for example, 10 gives 10000 ms.
				// The loop polls without sleeping and gives up only once both threads have
				// finished and the deadline has passed.
				long deadline = new Date().getTime() + (long) CTcpClient.dConnTimeOut * 1000L; // 最大等待此超时时间

				do{
					if ( tcpThread.isAlive() == false && adbThread.isAlive() == false && 
						new Date().getTime() >= deadline) 
					{
						if( lastError == "" ) lastError = "连接超时";
						whatSock = 0;
						return null;
					}
					
					if ( whatSock == 1 ) 
					{
						socket = tcpClient.GetSocket();
						return socket;
					}
					if ( whatSock == 2 ) 
					{
						// When adb wins, the socket is fetched again from AdbService rather than
						// taken from the thread.
						socket = AdbService.getInstance().getSocket();
						return socket;
					}
				}while(true);
			}else
				whatSock = 2;
		}
		return socket;
	}
	
	/**
	 * 异步服务调用
	 * @param reqPack 作为请求包
	 * @param listener 为回调的调用者
	 */
	public int AsynCall(CPackClient reqPack, AsynListener listener){
		return AsynCall(null, reqPack, listener);
	}
	
	/**
	 * 异步服务调用
	 * @param client 请用已建立的连接，请注意。可以为空
	 * @param reqPack 作为请求包
	 * @param listener  为回调的调用者
	 */
	public int AsynCall(final CTcpClient client, final CPackClient reqPack, final AsynListener listener){
		// The response pack is created here and handed to the listener along with the code and
		// lastError; the method returns 0 without waiting.
		final CPackClient rspnPack = new CPackClient(null);
		Thread thread = new Thread(new Runnable(){
			public void run(){
				int iRetcode = SynCall(client, reqPack, rspnPack);
				if ( listener != null )
					listener.Process(reqPack, rspnPack, iRetcode, lastError);
			}
		});
		thread.start();
		
		return 0;
	}
	
	/**
	 * 异步调用，直到调用结束。
	 * @param reqPack 请求包
	 * @param rspnPack 返回包
	 */
	public int AsynCallBlock(CPackClient reqPack, CPackClient rspnPack)
	{
		return AsynCallBlock(null, reqPack, rspnPack);
	}
	
	public int AsynCallBlock(final CTcpClient client, 
			final CPackClient reqPack, final CPackClient rspnPack)
	{
		// Runs SynCall on a new thread and blocks in join until it ends. If the wait is
		// interrupted, the value set so far is returned, which is -1 until the worker stores its
		// code.
		final IntWrapper IntCode = new IntWrapper();
		IntCode.setValue(-1);
		
		Thread thread = new Thread(new Runnable(){
			public void run(){
				int iRetcode = SynCall(client, reqPack, rspnPack);
				IntCode.setValue(iRetcode);
			}
		});
		thread.start();
		try{
			thread.join();
		}catch(Exception ex)
		{
			ex.toString();
		}
		return IntCode.getValue();		
	}
}
