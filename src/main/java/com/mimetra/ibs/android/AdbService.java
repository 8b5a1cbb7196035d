package com.mimetra.ibs.android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.client.ProcessListener;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.CommonUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;

/**
 * Used as a process-wide singleton through getInstance; the monitor reads
 * AndroidClientFrameWork.context, so that must be set before StartMonitor.
 */
public class AdbService {
	static AdbService instance = null;
	ServerSocket serverSocket;
	boolean isRun = false; //线程是否运行
	
	//IBSAndroid服务是否工作
	boolean isWork = false;
	
	/**
	 * The connection whose greeting was received; it is replaced on every accept and set to null
	 * when a heartbeat fails or Stop runs.
	 */
	Socket workSock = null; 
	
	//消息回调
	public ProcessListener listener = null;

	//是否启用ADB服务
	public boolean bAdbWork = true;
	
	public boolean isMonitor = false;
	
	public boolean isCharging = false;
	
	public boolean isForeground = false;
	
	/**
	 * Holds the fixed 1024-byte greeting; its length is both the read size and the threshold that
	 * available must reach.
	 */
	private byte[] byteRcv = new byte[1024];

	/**
	 * Greeting text from the current peer, reset to empty by Stop and when the listener starts.
	 */
	public String strServerMsg = "";

	//上次的充电状态，变化时输出一次消息
	private int oldStatus = - 1;
	
	private boolean isRealListenStop = false; //监听线程是否已经真正停止了
	private boolean isRealMonitorStop = false; //监控线程是否已经真正停止了
	//监听程序
	Thread monitorThread = null;
	
	Thread listenThread = null;
	
	public void StartMonitor() {
		if(isMonitor == false) {
			isMonitor = true;
			monitorThread = new Thread(new Runnable() {			
				@Override
				public void run() {			
					UsbMonitorThread();
				}
			});
			monitorThread.start();
		}
		
	}
	
	/**
	 * Interrupting wakes the monitor from its one-second sleep; the wait then polls every 100 ms
	 * for at most 50 rounds, about five seconds, before forcing the thread to stop, and Stop then
	 * tears down any listener the monitor started.
	 */
	public void StopMonitor() {
		isMonitor = false;
		isRealMonitorStop = false;
		try {
			monitorThread.interrupt();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			int i=0;
			//循环检测，确保已经真正停止
			while(isRealMonitorStop == false && monitorThread.isAlive() == true && i<50) {
				Thread.sleep(100);
				i++;
			}
			//如果没有真正停止，再强行停止
			if((isRealMonitorStop == false) && (monitorThread.isAlive()==true) ) {
				monitorThread.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		Stop();
	}
	
	//判断本程序是否处于后台
	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				// Only IMPORTANCE_BACKGROUND counts as background; any other importance, or no
				// matching process, gives false, so the app is treated as being in the foreground.
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	private void UsbMonitorThread() {
		isRealMonitorStop = false;
		try {
			while(isMonitor == true) {
				try {
					Thread.sleep(1000);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A null receiver returns the sticky battery intent without registering anything,
				// so each pass reads the latest status.
				Intent batteryStatus = AndroidClientFrameWork.context.registerReceiver(null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED));
				//获取当前是否在充电
			    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
			    isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

			    //前台工作还是后台工作
				isForeground = ! isBackground(AndroidClientFrameWork.context);
			    //充电且在前台时启动侦听，否则停止
			    if ( isCharging && isForeground) {
			    	// Start and Stop run every second; Start does nothing while isRun is set, so
			    	// it relaunches the listener only after a Stop or after the listener thread
			    	// has ended on its own.
			    	Start();
			    } else {
			    	Stop();
			    }
			    // oldStatus starts at -1, the same default used when the extra is missing, so the
			    // first reading is logged unless the status is absent.
			    if ( oldStatus != status ) {
			    	DispMsg(1,0,"isCharging=" + Boolean.toString(isCharging) + " status=" + Integer.toString(status));
			    	oldStatus = status;
			    }

			    //负责发心跳包
				if(workSock != null) {
					// The urgent byte fails once the peer is gone; the socket is then closed and
					// set to null so getSocket stops handing it out.
					try {
						workSock.sendUrgentData(0xFF); //发送心跳包   
					} catch (Exception ex) {
						try {
							workSock.close();
							workSock = null;
						} catch (Exception eex) {
							eex.printStackTrace();
						}
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		isRealMonitorStop = true;
	}
	
	public static AdbService getInstance() {
		if(instance == null) {
			instance = new AdbService();
		}
		return instance;
	}
	
	public Socket getConnectSocket() {
		if(bAdbWork == false) {
			return null;
		}
		
		Date tb = new Date();
		// The deadline is now plus dConnTimeOut*500 ms, so a value of 10 allows 5000 ms; polling
		// every 100 ms also ends with null as soon as the listener stops.
		tb.setTime((long)(tb.getTime() + CTcpClient.dConnTimeOut*500.0));
		
		while(isRun == true) {
			Date tc = new Date();
			if((tb.getTime() - tc.getTime()) < 0) {
				break;
			}
			
			Socket socket = getSocket();
			if(socket != null) {
				return socket;
			}
			try {
				Thread.sleep(100);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		return null;
	}
	
	public Socket getSocket() {
		// Returns null until the listener has finished the greeting exchange and set isWork, and
		// whenever the socket is closed or disconnected.
		if( isRun == false || isWork == false || workSock == null || workSock.isConnected() == false || workSock.isClosed() == true) {
		    return null;
		} 
		
		return workSock;
		
	}
	
	 /**
	  * Synchronized so that two callers cannot both see isRun as false and launch two listeners;
	  * it returns 0 in every case.
	  */
	 public synchronized int Start() {
		//启动服务
		 if(isRun == false) {
				isRun = true;
				//启动检测线程
				listenThread = new Thread(new Runnable() {			
					@Override
					public void run() {			
						ListenThread();
					}
				});
				
				listenThread.start();
			}
		 	return 0;
	 }
	 
	 public int Stop() {
		 	strServerMsg = "";
		 	// isRun is cleared before the server socket is closed, so the exception this raises in
		 	// the blocked accept is reported as a normal stop.
		 	isRun = false;
			isWork = false;
			isRealListenStop = false;
			if(serverSocket != null) {
				try {
					  serverSocket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
			}
			if(workSock != null) {
				try {
					workSock.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			workSock = null;
			
			// The listener normally exits once accept fails; it gets up to 50 waits of 100 ms
			// before it is forced to stop.
			try {
				int i=0;
				//循环检测，确保已经真正停止
				listenThread.interrupt();
				while(isRealListenStop == false && listenThread.isAlive() == true && i<50) {
					Thread.sleep(100);
					i++;
				}
				//如果没有真正停止，再强行停止
				if((isRealListenStop == false) && (listenThread.isAlive()==true) ) {
					listenThread.stop();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		 	return 0;
	 }
	 
	 private void DispMsg(int code,int progress,String msg) {
		 	//打印日志
		 	if(listener != null) { 
		 		listener.Process(code,progress,msg);
		 	}
	 }
	 
	 /**
	  * Builds a pipe-separated record of serial, device ID, package and version, copied into a
	  * zero-filled 1024-byte buffer; text past 1024 bytes is cut, so the peer always reads exactly
	  * 1024 bytes.
	  */
	 private byte[] getMsg() {
		 	String strMsg = "AndroidIbs|" + Build.SERIAL + "|" + CDeviceID.GetStrDeviceIDNoSlash() + "|" + AndroidClientFrameWork.packageName + "|" + AndroidClientFrameWork.versionName + "[" + AndroidClientFrameWork.versionCode + "]";
		 	
	    	byte[] buffer = CommonUtil.GetBytes(strMsg);
	    	byte[] bufferBack = new byte[1024];
	    	int length = buffer.length;
			if(length > 1024) {
				length = 1024;
			}
			System.arraycopy(buffer, 0, bufferBack, 0, length);
			
			return bufferBack;
	 }
	 
	//处理数据
	private void ListenThread() {
		try {
			strServerMsg = "";
			isRealListenStop = false;
			// Bound to loopback only, so only connections from the device itself reach it; the
			// backlog is 50.
			serverSocket = new ServerSocket(CTcpClient.iPort + 10000, 50, InetAddress.getByName("127.0.0.1"));
			DispMsg(1,0,"ADB侦听线程启动");
			//开始监听
			while(isRun == true) {
				Socket socket = serverSocket.accept();

				// A new connection replaces the current one, so at most one peer is held at a
				// time.
				if(workSock != null) {
					try {
						workSock.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					workSock = null;
				} 

				//一秒内等待对方发来完整的1024字节
				Date tb = new Date();
				tb.setTime(tb.getTime() + 1000);
				while(tb.getTime() > new Date().getTime()) {
					try {
						// Reads only once a whole 1024-byte greeting is buffered. If none arrives
						// within a second, the socket is closed and the loop returns to accept.
						if(socket.getInputStream().available() >= byteRcv.length) {
							socket.getInputStream().read(byteRcv, 0, byteRcv.length);
							strServerMsg = CommonUtil.GetString(byteRcv);
							workSock = socket;
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// isWork is set only after the reply is written, so getSocket never returns a
				// socket that is still mid-handshake.
				if(workSock != null) {
					//发送自己的信息
					byte[] buffer = getMsg();
					workSock.getOutputStream().write(buffer,0,buffer.length);
					workSock.getOutputStream().flush();
					isWork = true;
					DispMsg(1,0,"ADB侦听得到连接");
				} else
					socket.close();

			}

			try {
				serverSocket.close();
			} catch(Exception ex)  {
				ex.printStackTrace();
			}
           	DispMsg(1,0,"ADB侦听线程正常停止");
           } catch (Exception ex) {
           	if(isRun == true)	DispMsg(-1,0,"ADB侦听线程异常中止:" + ex.toString());
           	else DispMsg(1,0,"ADB侦听线程正常停止");
           }
		
		// Cleared on every exit so that a later Start can launch a fresh listener; the flag set
		// after it lets Stop end its wait early.
		isRun = false;
		isRealListenStop = true;
	}
}
