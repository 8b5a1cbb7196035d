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

    boolean bFlag = true;

    public Activity ctx = null;

    public void closeServer()
    {
        bFlag = false;
        if(ds!=null)
            ds.close();
    }
    public ServerControlMent(Activity devices)
    {
        ctx = devices;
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

                    int code = 0;

                    String str = new String(dp.getData(),0,dp.getLength());

                    System.out.println("接收到的数据为："+str);

                    if(str.equals("play"))
                        code = 0x9000;
                    else if(str.equals("stop"))
                        code = 0x9001;
                    else if(str.equals("next"))
                        code = 0x9002;
                    else if(str.equals("previous"))
                        code = 0x9003;
                    else if(str.equals("volume increase"))
                        code = 0x9004;
                    else if(str.equals("volume decrease"))
                        code = 0x9005;
                    else if(str.equals("pic_play"))
                        code = 0x9010;
                    else if(str.equals("pic_stop"))
                        code = 0x9011;
                    else if(str.equals("pic_next"))
                        code = 0x9012;
                    else if(str.equals("pic_previous"))
                        code = 0x9013;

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
