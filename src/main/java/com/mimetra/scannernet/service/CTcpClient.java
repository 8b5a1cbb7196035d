/*
 * Wraps one blocking java.net.Socket for request/reply use: it connects to a shared host and port
 * with a connect timeout, probes whether the link is still alive, writes whole buffers, and reads
 * fixed-length blocks by polling available() until a deadline. Each method reports failure through
 * a negative code or false and leaves a message in strLastError, rather than throwing. Host, port
 * and both timeouts are static, so every instance shares them and they must be set before
 * ConnectServer. The socket can also be injected with SetSocket; isConnected, SendBuffer and the
 * read methods use it directly.
 */
package com.mimetra.scannernet.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class CTcpClient {
	
	/**
	 * Read by ConnectServer; PackClient copies its own host and port in here before each
	 * connection check.
	 */
	public static String hostname = "";
	public static int iPort;
	/**
	 * Both timeouts are in seconds: dTimeOut bounds WaitForRead, dConnTimeOut bounds connect and
	 * is the read timeout GetActive restores.
	 */
	public static double dTimeOut;
	public static double dConnTimeOut;
	public String strLastError = "";
	public boolean bBusy = false;
	public static boolean bDebug = false;
    public static int iBufferSize = 1024*20;
    
	private Socket aSocketClient;

	public boolean isConnected() {
		return aSocketClient.isConnected();
	}
	
	/**
	 * Returns 1 when the current socket still passes GetActive, 0 after a new connection, and -1
	 * otherwise, with the reason in strLastError.
	 */
	public int ConnectServer() {
		int iRet = -1;
		
		strLastError = "连接错误";	
		try {
			if(GetActive() == true) {
				return 1;
			}
		} catch (Exception e) {
			strLastError = e.toString();
		}
		try {
			if(Connect(hostname, iPort) == true) {
				return 0;
			}	
		} catch (Exception e) {			
			strLastError = "不能连接服务器:" + e.toString();		
		}		
		return iRet;
	}

	/**
	 * A blank host or port 0 fails before any socket is made. Otherwise a new socket is connected
	 * with a timeout of dConnTimeOut*1000 ms, so 5 gives 5000 ms.
	 */
	public boolean Connect(String hostname, int iPort) {
		boolean bRet = false;
		if(hostname.trim().isEmpty()) {
			strLastError = "未指定IP地址或主机名称错误";	
			return bRet;
		}

		if(iPort == 0) {
			strLastError =  "未指定端口号";	
			return bRet;
		}
		
		try {
			aSocketClient = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(hostname, iPort);
			aSocketClient.connect(socketAddress, (int)(dConnTimeOut*1000));
			bRet = true;
		} catch (SocketTimeoutException e1) {
			bRet = false;
			strLastError = "连接超时！";	
			e1.printStackTrace();
		} catch (Exception e) {
			bRet = false;
			strLastError = e.toString();
			if(strLastError == null)
				strLastError = e.toString();
			e.printStackTrace();
		}
		
		return bRet;
	}

	/**
	 * Reports nothing; if the constructor throws, aSocketClient keeps whatever socket it held
	 * before.
	 */
	public void Connect(InetAddress aIPAddress, int iPort) {
		try {
			aSocketClient = new Socket(aIPAddress, iPort);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alive means connected, not closed, and a 1 ms read that does not return -1. A read timeout
	 * is the normal alive case; -1 means the peer closed, so the socket is closed and false
	 * returned. A byte already waiting is taken by this probe read. A null socket throws inside
	 * the try, ends in Close and returns false.
	 */
	public boolean GetActive() {
		boolean bRet = false;
		try {
			boolean bConnected = (aSocketClient.isConnected() && !aSocketClient.isClosed());
			if (bConnected) {
				aSocketClient.setSoTimeout(1);//超时时间1ms
				try {
				    int c = aSocketClient.getInputStream().read();
				    if(c == -1) {//断开
				        Close();
				        return bRet;
				    }
				} catch (Exception exx) {
					exx.printStackTrace();
				}
				// Restores a longer read timeout so later blocking reads do not fail after 1 ms.
				aSocketClient.setSoTimeout((int)(dConnTimeOut*1000));
				bRet = true;
		   }
		} catch (Exception e) {
			Close();
		}
		return bRet;
	}

	public void SetSocket(Socket s) {
		aSocketClient = s;
	}

	public Socket GetSocket() {
		return aSocketClient;
	}

	/**
	 * Every step swallows its exception, so this can be called on a null, half-closed or already
	 * closed socket.
	 */
	public void Close() {
		try {
			aSocketClient.shutdownInput();
			aSocketClient.shutdownOutput();
		}catch(Exception e) {}
		
		try {
			aSocketClient.close();
		}catch(Exception e) {}
	}
	
	/**
	 * Returns the number of bytes written, so a 12-byte buffer gives 12; -1 when Buffer is null
	 * and its length throws; -102 when writing fails.
	 */
	public int SendBuffer(byte[] Buffer) {
		int iDataSize=-100;
		strLastError = "没有错误";
	
		
		try {
			iDataSize = Buffer.length;			
		} catch(Exception e) {
			iDataSize=-1;
			strLastError = "发送数据包长度错误";
			return iDataSize;
		}

		try {
			OutputStream dataOut = GetSocket().getOutputStream();
			dataOut.write(Buffer);
			dataOut.flush();
				
		}catch(Exception e) {
			iDataSize=-102;
			strLastError = "异常网络发送错误,系统信息:"+e.toString();
			return iDataSize;
		}
		return iDataSize;
	}

	/**
	 * Fills RBuff from offset 0 until rcvLen bytes have arrived, asking each read for only the
	 * bytes still missing. For rcvLen 2 arriving one byte at a time, indx goes 1 then 2 and 2 is
	 * returned. The deadline is a fixed 10 seconds, not dTimeOut; -104 means it passed and -105
	 * means an exception. rcvLen 0 returns 0 without touching the socket.
	 */
	public int WaitBuffer(byte[] RBuff,int rcvLen,boolean cWaitMode) {		
		int iDataSize = 0;

		strLastError = "没有错误";

		if(rcvLen==0) {
			return 0;
		}

		int DataSize =0;
		int indx=0;

		try {

			Date ta = new Date();
			ta.setTime(new Date().getTime()+10*1000);

			for(;;) {
				Date tc = new Date();
				if(tc.after(ta)) {
					strLastError = "网络接收超时错误";
					return -104;
				}
				DataSize = 0;
				// available() does not block, so the loop gets back to the deadline check between
				// polls.
				DataSize = GetSocket().getInputStream().available();
				if(DataSize != 0) {
					iDataSize = GetSocket().getInputStream().read(RBuff,indx,rcvLen-indx);
					if(iDataSize == 0) {
						strLastError = "网络通讯已被客户端主动关闭";
						return -100;
					}
					indx += iDataSize;
					if(indx >= rcvLen)
						break;
				}
			}
		}catch(Exception  e) {
			iDataSize=-105;
			strLastError = "异常网络接收错误,系统信息:"+e.toString();
			return iDataSize;
		}
		return indx;

	}

	/**
	 * Discards input that is already buffered, one byte at a time, until available() reports 0,
	 * then returns 0. On an exception the socket is closed and -105 returned.
	 */
	public int ClearBuffer() {		
		int iRet=0;
		byte[] RBuff=new byte[1];
		int iDataSize;

		strLastError = "没有错误";

		try {
			for(;;) {
				iDataSize = 0;
				iDataSize = GetSocket().getInputStream().available();
				if(iDataSize != 0) {				
					iDataSize = GetSocket().getInputStream().read(RBuff,0,1);
					if(iDataSize == 0) {
						strLastError = "网络通讯关闭错误";
						iRet=-100;
						Close();
						break;
					}
				}else {
					iRet=0;
					break;
				}
			}

		}catch(Exception e) {
			iRet=-105;
			strLastError = "网络通讯关闭错误,系统信息:"+e.toString();
			Close();
		}
		return iRet;
	}

	/**
	 * Waits until at least one byte is available, without reading it, or until dTimeOut seconds
	 * pass. With dTimeOut 5 the deadline is now plus 5000 ms, and false comes back with a timeout
	 * message.
	 */
	public boolean WaitForRead() {	
		boolean bRet=false;
		strLastError = "没有错误";

		try {
			Date ta = new Date();
			ta.setTime((long) (new Date().getTime() + dTimeOut * 1000));
			int iDataSize;
			while (true) {
				Date tc = new Date();
				System.out.print("ta="+ta.getTime()+" tc="+tc.getTime()+"tc-ta="+(tc.getTime()-ta.getTime()));
				if (tc.getTime()-ta.getTime() > 0) {
					strLastError = "网络等待数据超时";
					break;
				}
				iDataSize = 0;
				iDataSize = GetSocket().getInputStream().available();
				if (iDataSize != 0) {
					bRet=true;
					break;
				}
			}
		} catch(Exception  e) {
			bRet=false;
			strLastError = "异常网络接收错误,系统信息:"+e.toString();
		}
		return bRet;
	}
}
