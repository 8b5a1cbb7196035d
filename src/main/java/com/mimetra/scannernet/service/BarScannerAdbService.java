/*
 * Keeps a loopback TCP listener open only while the device is charging, the app is in the
 * foreground and the screen is on, so that a scanner reached through adb forwarding can connect.
 * StartMonitor stores the context, name, version and port, starts a monitor thread that checks
 * these conditions about once a second, and registers a screen on/off receiver. The monitor starts
 * or stops the listen thread on each pass. The listen thread accepts a connection, waits up to a
 * second for a full 1024-byte greeting, keeps that socket as workSock and answers with a 1024-byte
 * identity message. getSocket and getConnectSocket hand out that socket, and StopMonitor tears
 * down the monitor, the listener and the receiver in that order.
 */
package com.mimetra.scannernet.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.mimetra.scannernet.utils.CommonUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;

public class BarScannerAdbService {


    /**
     * The single shared instance; BarServiceUdpLookClient also reads its bAdbWork and
     * strServerMsg.
     */
    static BarScannerAdbService instance = null;

    Context context;
    String deviceName;
    int listenPort;
    String versionName;

    /**
     * isRun is set by Start and cleared by Stop and by the listen thread on exit; isWork turns
     * true only after the greeting and the reply have both been exchanged.
     */
    boolean isRun = false;
    boolean isWork = false;
    /**
     * The current scanner link, replaced on each accept and dropped by Stop or by the monitor when
     * the urgent-data probe fails.
     */
    Socket workSock = null;
    ServerSocket serverSocket;
    /**
     * When false, getConnectSocket returns null at once and LookScanner ignores strServerMsg.
     */
    public boolean bAdbWork = true;
    /**
     * Loop condition of the monitor thread; it also keeps StartMonitor from starting a second
     * monitor.
     */
    public boolean isMonitor = false;
    public boolean isCharging = false;
    public boolean isForeground = false;
    /**
     * The listener reads a greeting only once this many bytes (1024) are waiting, so a peer must
     * send at least that much.
     */
    private byte[] byteRcv = new byte[1024];
    /**
     * Text of the last greeting; it is cleared by Stop and at each listen-thread start, and
     * LookScanner seeds its reply buffer with it.
     */
    public String strServerMsg = "";
    /**
     * Starts at -1 so that the first real battery status read differs from it and is logged.
     */
    private int oldStatus = -1;

    /**
     * Each flag is set by its thread as its final step; the stop methods poll it to know the
     * thread has finished.
     */
    private boolean isRealListenStop = false;
    private boolean isRealMonitorStop = false;

    Thread monitorThread = null;
    Thread listenThread = null;

    /**
     * Starts true because no broadcast arrives until the screen next changes state.
     */
    boolean isScreenOn=true;

    /**
     * Lazily creates the instance on first call.
     */
    public static BarScannerAdbService getInstance() {
        if (instance == null) {
            instance = new BarScannerAdbService();
        }
        return instance;
    }

    /**
     * 开始监控
     * @param context 上下文
     * @param deviceName 设备名称
     * @param versionName  版本号
     * @param listenPort  监听的端口
     */
    public void StartMonitor(Context context, String deviceName, String versionName, int listenPort) {
        // These fields are overwritten on every call, even when a monitor is already running, so a
        // repeat call changes the port used the next time the listener starts.
        this.context = context;
        this.deviceName = deviceName;
        this.versionName = versionName;
        this.listenPort = listenPort;
        // Only the first call while no monitor runs starts a thread.
        if (!isMonitor) {
            isMonitor = true;
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    UsbMonitorThread();
                }
            });
            monitorThread.start();
        }

        // The receiver is registered once; StopMonitor unregisters it and nulls it so a later
        // StartMonitor registers a new one.
        if(screenReceiver==null) {
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                        isScreenOn = true;
                    else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                        isScreenOn = false;
                }
            };
            // StopMonitor unregisters from the stored context, which is the one from the latest
            // StartMonitor call.
            context.registerReceiver(screenReceiver, screenFilter);
        }
    }

    /**
     * 停止监控线程
     */
    public void StopMonitor() {
        // Clearing isMonitor ends the loop after the current pass; the interrupt cuts short the
        // monitor's one-second sleep.
        isMonitor = false;
        isRealMonitorStop = false;
        // Counts the waits below: at most 50 waits of 100 ms, about 5 s in total.
        int i = 0;
        try {
            monitorThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            while (true) {
                if (isRealMonitorStop)
                    break;
                if (!monitorThread.isAlive())
                    break;
                if (i < 50) {
                    i++;
                    Thread.sleep(100);
                } else
                    break;
            }

            // Reached only when the thread neither reported its stop nor died within about 5 s.
            if ((isRealMonitorStop == false) && (monitorThread.isAlive())) {
                monitorThread.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The listener is stopped after the monitor has halted, so that the monitor cannot start
        // it again.
        Stop();
        try {
            if(screenReceiver!=null){
                context.unregisterReceiver(screenReceiver);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        screenReceiver=null;
    }

    /**
     * 判断应用程序是否在后台
     * @param context
     * @return
     */
    private static boolean isBackground(Context context) {
        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    ret=true;
                }
                break;
            }
        }
        return ret;
    }
    /**
     * 监控线程
     */
    private void UsbMonitorThread()
    {
        // Reset at entry so StopMonitor's wait sees only this run's completion.
        isRealMonitorStop=false;
        try{
            while(isMonitor){
                // The sleep comes first in each pass, so the checks run about once a second; an
                // interrupt is caught here and the loop then re-checks isMonitor.
                try { Thread.sleep(1000); }
                catch (Exception ex){ ex.printStackTrace(); }

                //------------------获得电源值----------------
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for the sticky battery intent only returns its last
                // value; status is -1 when the extra is absent.
                int status = context.registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Both charging and full count; the listener is started only when this, the
                // foreground check and the screen state all hold, and Stop runs on every pass
                // otherwise.
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

                //---------------------查看程序是否在最前台
                isForeground=(!isBackground(context));

                //-----------------监听线程启动或停止--------------------------
                if(isCharging&&isForeground&&isScreenOn)
                    Start();
                else
                    Stop();

                //-----------------显示日志--------------------------------------
                if(oldStatus!=status) {
                    // Logged only when the battery status changes.
                    DispMsg(1, 0, "isCharging=" +  Boolean.toString(isCharging) + " status=" + Integer.toString(status));
                    oldStatus = status;
                }
                //-----------------测试work端口-----------------------------------
                if(workSock!=null) {
                    try {
                        // Sends one byte of TCP urgent data as a liveness probe; if it throws, the
                        // link is closed and cleared, so getSocket returns null.
                        workSock.sendUrgentData(0xFF);
                    }catch (Exception ex){
                        try {
                            workSock.close();
                            workSock=null;
                        }catch (Exception eex){
                            eex.printStackTrace();
                        }

                        ex.printStackTrace();
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        isRealMonitorStop=true;
    }

    /**
     * 获得扫描仪主动连接请求的连接口
     * @return
     */
    public Socket getConnectSocket(){
        // Polls getSocket every 100 ms until a deadline of dConnTimeOut*500 ms from now; a
        // dConnTimeOut of 10 gives 5000 ms, and null comes back on timeout or once the listener
        // stops.
        if(!bAdbWork)
            return  null;
        Date tb=new Date();
        tb.setTime((long)(tb.getTime()+ CTcpClient.dConnTimeOut*500.0));
        while (isRun) {
            Date tc=new Date();
            if (tb.getTime()-tc.getTime()<0)
                return null;
            Socket socket = getSocket();
            if (socket != null)
                return socket;
            try { Thread.sleep(100); }catch (Exception ex){ ex.printStackTrace(); }
        }
        return null;
    }

    /**
     * 获得扫描仪的连接口
     * @return
     */
    public Socket getSocket(){
        // All five conditions must hold: listener running, handshake done, and a socket that is
        // present, connected and not closed.
        if((isRun)&&(isWork)&&(workSock!=null)&&(workSock.isConnected())&&(!workSock.isClosed()))
            return workSock;
        else
            return null;
    }

    /**
     * 启动监听线程
     * @return  0 启动成功
     */
    private synchronized int Start() {
        // Synchronized, and guarded by isRun, so only one listen thread exists per run; the result
        // is always 0.
        if (!isRun) {
            isRun = true;
            listenThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    ListenThread();
                }
            });
            listenThread.start();

        }
        return 0;
    }

    /**
     * 停止监听线程
     * @return  0 停止成功
     */
    private int Stop() {
        // Clearing isRun and closing serverSocket makes a blocked accept throw, which ends the
        // listen thread; the wait below then gives it up to about 5 s.
        strServerMsg="";
        isRun = false;
        isWork = false;
        // Reset so that the wait only accepts a stop reported after this call; a thread that
        // already exited is caught by the isAlive check instead.
        isRealListenStop=false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (workSock != null) {
            try { workSock.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        workSock = null;
        try {
            int i=0;
            listenThread.interrupt();
            while (true) {
                if (isRealListenStop)
                    break;
                if (!listenThread.isAlive())
                    break;
                if (i < 50) {
                    i++;
                    Thread.sleep(100);
                } else
                    break;
            }

            if ((isRealListenStop == false) && (listenThread.isAlive())) {
                listenThread.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }
    /**
     * 事件函数的包装函数
     * @param iCode  日志级别
     * @param progress 进度百分比
     * @param logMsg 日志消息内容
     */
    private void DispMsg(int iCode, int progress, String logMsg) {
    }
    /**
     * 制作连接确认消息
     * @return 确认消息
     */
    private byte[] getMsg(){
        // The identity message is four fields joined by "|". It is copied into a zero-padded
        // 1024-byte buffer and cut at 1024 bytes, so the peer always receives exactly 1024 bytes;
        // a 40-byte string gives 40 bytes plus 984 zeros.
        String strMsg = "AndroidBarService|"+ Build.SERIAL+"|"+deviceName+"|"+versionName;
        byte[]  buffer= CommonUtil.GetBytes(strMsg);
        byte[] bufferBack=new byte[1024];
        int len=buffer.length;
        if(len>1024)
            len=1024;
        System.arraycopy(buffer, 0, bufferBack,0,len);
        return bufferBack;
    }

    /**
     * 监听线程
     */
    private void ListenThread() {
        try {
            strServerMsg="";
            // Reset so that Stop's wait tracks this run.
            isRealListenStop=false;
            // Offset by 10000, so a listenPort of 5000 listens on 15000. Loopback only: adb forward
            // connects there, and no other host can take the scanner link.
            serverSocket = new ServerSocket(listenPort + 10000, 50, InetAddress.getByName("127.0.0.1"));
            // 主线程侦听
            DispMsg(1, 0, "ADB侦听线程启动");
            while (isRun) {
                // Blocks until a connection arrives; when Stop closes serverSocket this throws and
                // control passes to the catch below.
                Socket socket = serverSocket.accept();
                // Only one link is kept, so the previous one is closed before the new connection
                // is checked.
                if (workSock != null) {
                    try {
                        workSock.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    workSock = null;
                }
                //---------------------接收服务器发过来的确认信息
                Date tb = new Date();
                // The peer has a one-second deadline to send its greeting.
                tb.setTime(tb.getTime() + 1000);
                while (true) {
                    if (tb.getTime() > new Date().getTime()) {
                        try {
                            // The read happens only when a full 1024 bytes are waiting; a
                            // connection that falls short before the deadline is not kept as
                            // workSock.
                            if (socket.getInputStream().available() >= byteRcv.length) {
                                socket.getInputStream().read(byteRcv, 0, byteRcv.length);
                                strServerMsg= CommonUtil.GetString(byteRcv);
                                workSock = socket;
                                break;
                            } else {
                                continue;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }

                //-------------------发送确认信息给服务器
                if (workSock != null) {
                    // The reply goes only to a peer whose greeting arrived, and isWork marks the
                    // handshake as complete for getSocket.
                    byte[] buffer=getMsg();
                    workSock.getOutputStream().write(buffer,0, buffer.length);
                    workSock.getOutputStream().flush();
                    isWork = true;
                    DispMsg(1, 0, "ADB侦听得到连接");
                }
            }
            try {
                serverSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DispMsg(1, 0, "ADB侦听线程正常停止");
        } catch (Exception ex) {
            // isRun tells a stop requested by Stop apart from an unexpected failure.
            if (isRun)
                DispMsg(-1, 0, "ADB侦听线程异常中止:" + ex.toString());
            else
                DispMsg(1, 0, "ADB侦听线程正常停止");
            // Closed here too, so that the monitor's next Start can bind the port again.
            if (serverSocket != null) {
                try { serverSocket.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        // Clearing isRun lets the monitor's next Start create a fresh listen thread; the stop flag
        // is set last so that Stop's wait ends only after this.
        isRun = false;
        isRealListenStop=true;
    }

    /**
     * Non-null exactly while the screen receiver is registered.
     */
    private BroadcastReceiver screenReceiver =null;
}
