/*
 * Drives a scanner through a ScanThread that reports results as Handler messages. init starts the
 * thread with mHandler, registers a receiver for FUN_KEY broadcasts and prepares the sound pool
 * through Util. A scan-key press calls start, which asks the thread to scan. Each SCAN message
 * carries "data" and "type"; mHandler forwards it to both listeners and then plays the prompts
 * chosen through setPromptConfig. release clears the listeners, interrupts and closes the thread,
 * and unregisters the receiver.
 */
package com.mimetra.scannerfactory.GC450;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import cn.pda.scan.ScanThread;

import com.mimetra.scannerfactory.ScannerDevice;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerDeviceListenerEx;

public class Scanner_GC450 extends ScannerDevice {
	private ScanThread scanThread;
	BroadcastReceiver  keyReceiver;
	
	/**
	 * Set through setPromptConfig types 0 and 1 and read in mHandler after every SCAN message, so
	 * a change applies to the next result.
	 */
	private boolean PlaySound=false;
	private boolean PlayVibrator=false;
	
	@Override
    public boolean addListenerEx(ScannerDeviceListenerEx listener) {
        this.listenerEx = listener;
		return false;
    } 


    @Override
    public String getLastError() {
        return strLastError;
    } 

    @Override
    public boolean init(Activity activity) {
    	boolean bRet=true;
        this.activity=activity;

        try{
        	this.activity.getWindow().addFlags(Integer.MIN_VALUE);
            
        	// The thread posts its results to mHandler; start later calls scan on it, so it has to
        	// exist before any key press can trigger a scan.
        	scanThread = new ScanThread(mHandler);
            scanThread.start();
            
            // An exception from any step in this block sets strLastError and makes init return
            // false.
            keyReceiver = new FunkeyListener();
            IntentFilter inFilter = new IntentFilter();
            inFilter.addAction("android.intent.action.FUN_KEY");
            this.activity.registerReceiver(keyReceiver, inFilter);
            
            Util.initSoundPool(this.activity);
        }
        catch(Exception ex){
            strLastError = "初始化扫描头异常:"+ex.getMessage();
            bRet=false;
        }

        return bRet;
    }

    @Override
    public void setInitCmd(String[] cmdList)
    {
    }
    
    @Override
    public void setReleaseCmd(String[] cmdList)
    {
    }    
    
    @Override
    public boolean setCodeConfig(int iType,boolean bAdd) {
		return true;
	}

    @Override
	public boolean setPromptConfig(int iType,boolean bAdd) {
        // Type 0 switches the sound prompt and type 1 switches vibration; any other type sets
        // strLastError and returns false without changing either flag.
        switch (iType) {
        case 0:
            if (bAdd) {
                PlaySound = true;
            } else {
                PlaySound = false;
            }
            break;
        case 1:
            if (bAdd) {
                PlayVibrator = true;
            } else {
                PlayVibrator = false;
            }
            break;
        default:
        	strLastError = "无效的提示参数";
        	return false;
        }
        
        return true;
	}    

    @Override
    public boolean start() {
    	// Does nothing until init has created scanThread; the result is true either way.
    	if(scanThread!=null)
    		scanThread.scan();
        return true;
    } 

    @Override
    public boolean stop() {
    	if(scanThread!=null)
    	{
    	}
        return true;
    } 

    @Override
    public boolean release() {
    	boolean bRet=true;
        try {
            // Listeners are cleared first, so a SCAN message still queued on mHandler reaches no
            // one.
            listener=null;
            listenerEx = null;
            if(scanThread!=null){
            	scanThread.interrupt();
                scanThread.close();
            }
            // If init never reached registration, or release runs twice, unregisterReceiver
            // throws; the catch turns this into false with strLastError set.
            activity.unregisterReceiver(keyReceiver);
        }catch (Exception ex){
            bRet=false;
            strLastError = "释放扫描头异常:"+ex.getMessage();
        }
        
    	
        return bRet;
    } 
    
    @Override
    public boolean addListener(ScannerDeviceListener listener) {
        this.listener = listener;
        return true;
    } 

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * object, and ScanThread messages are handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            if (msg.what == ScanThread.SCAN) {
                String strBarcode = msg.getData().getString("data");
                String strCodeType = msg.getData().getString("type");
                // An empty result reaches no listener, but the sound and vibration prompts below
                // still run for every SCAN message.
                if (strBarcode.length() > 0) {
                    if(listener!=null){
                        listener.ScanCode(strBarcode);
                    }

                    if(listenerEx!=null){
                        // The extended listener also receives the code type from the message; the
                        // third argument is always 0 here.
                        listenerEx.ScanCode(strBarcode,strCodeType,0);
                    }
                }
            	
                if(PlaySound){
            		Util.play(1, 0);	
            	}
            	
            	if(PlayVibrator){
            		Util.playVibrator(300);
            	}
            	
            }
        }
    };

    /**
     * On key-down for keycode 133 or 134 it starts a scan. Key-up events and all other codes are
     * ignored.
     */
    private class FunkeyListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int keyCode = intent.getIntExtra("keycode", 0);
			boolean bDown = intent.getBooleanExtra("keydown", false);
			
			if(keyCode == 133){ // 扫描按键 
				if(bDown){
					start();
				}
			}else if(keyCode == 134){ // 扫描按键
				if(bDown){
					start();
				}
			}
		}
	}
}
