/*
 * Listens for plain-text UDP commands and reports them to the activity it was built with. The
 * constructor stores that activity and immediately starts a background thread that binds port
 * 10003 on its first pass, receives datagrams of up to 1024 bytes, maps known command words to
 * define codes, and calls onBackCallEvent when the activity implements OnBackCall. closeServer
 * stops the loop by clearing bFlag and closing the shared socket.
 */
package com.zaltator.plugins;

import android.app.Activity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class ServerControlMent extends Activity {

    public static final int SERVER_PORT = 10003;
    public DatagramSocket ds=null;
    public DatagramPacket dp=null;

    /**
     * Loop flag read by the worker thread and cleared by closeServer on the caller's thread.
     */
    boolean bFlag = true;

    public Activity ctx = null;

    public void closeServer()
    {
        bFlag = false;
        // Closing makes a pending receive throw, and the loop then ends at its next check of
        // bFlag.
        if(ds!=null)
            ds.close();
    }
    public ServerControlMent(Activity activity)
    {
        ctx = activity;
        startUDPThread();
    }
    public void startUDPThread()
    {
        Runnable run = new Runnable(){

            @Override
            public void run() {
                while(bFlag)
                {
                    byte[]b=new byte[1024];
                    try {
                        // The socket is created on the first pass and reused; if binding fails,
                        // for example because the port is taken, the thread returns and does not
                        // retry.
                        if(ds==null)
                            ds = new DatagramSocket(SERVER_PORT);
                    } catch (SocketException e) {
                        e.printStackTrace();
                        return;
                    }
                    dp = new DatagramPacket(b,b.length);
                    try {
                        ds.receive(dp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Text outside the list below, such as "pause", leaves code at 0 but is still
                    // delivered with its raw text.
                    int code = 0;

                    // Only dp.getLength() bytes are decoded, so a 4-byte "play" packet yields
                    // exactly "play" despite the 1024-byte buffer; the comparisons below are exact
                    // and case-sensitive.
                    String str = new String(dp.getData(),0,dp.getLength());

                    System.out.println("接收到的数据为："+str);

                    if(str.equals("play"))
                        code = define.video_play;
                    else if(str.equals("stop"))
                        code = define.video_stop;
                    else if(str.equals("next"))
                        code = define.video_next;
                    else if(str.equals("previous"))
                        code = define.video_previous;
                    else if(str.equals("volume increase"))
                        code = define.volume_increase;
                    else if(str.equals("volume decrease"))
                        code = define.volume_decrease;
                    else if(str.equals("pic_play"))
                        code = define.pic_play;
                    else if(str.equals("pic_stop"))
                        code = define.pic_stop;
                    else if(str.equals("pic_next"))
                        code = define.pic_next;
                    else if(str.equals("pic_previous"))
                        code = define.pic_previous;

                    // The callback runs on this worker thread, not on the activity's UI thread, so
                    // any UI work inside a listener has to be posted there by the listener.
                    if(ctx!=null&&ctx instanceof OnBackCall)
                    {
                        OnBackCall listener = (OnBackCall)ctx;
                        listener.onBackCallEvent(code,str);
                    }

                }

            }
        } ;
        Thread thread = new Thread(run);
        thread.start();
    }
}
