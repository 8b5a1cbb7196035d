/*
 * Stand-in for the GC450 handheld's scan engine SDK (cn.pda.scan), which drives the built-in
 * barcode engine through a native library. Only the members Scanner_GC450 calls. This stand-in
 * has no engine: the codes "under the beam" come from a static feed that a test or a run fills
 * with ScanThread.feed(data, type); each scan() takes the next fed code, if one arrives within
 * the read time, and posts it to the Handler.
 */
package cn.pda.scan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Reads codes on request and posts each as a Message with what = SCAN and the bundle entries
 * "data" (the code) and "type" (its symbology name).
 */
public class ScanThread extends Thread {
    public static final int SCAN = 1001;
    /** How long one scan() waits for a code, as the engine's beam stays on for one read. */
    private static final long READ_TIME_MS = 3000;
    private static final LinkedBlockingQueue<String[]> codeFeed = new LinkedBlockingQueue<String[]>();

    private final Handler handler;
    private final Semaphore scanRequests = new Semaphore(0);
    private volatile boolean running = true;

    /**
     * Puts one code in front of the scanner; the next scan() reads it.
     */
    public static void feed(String data, String type) {
        codeFeed.offer(new String[]{data, type});
    }

    public ScanThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * Triggers one read.
     */
    public void scan() {
        scanRequests.release();
    }

    /**
     * Ends the thread; pending scan requests are dropped.
     */
    public void close() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                scanRequests.acquire();
                String[] code = codeFeed.poll(READ_TIME_MS, TimeUnit.MILLISECONDS);
                // Nothing read within the read time: this trigger ends without a result.
                if (code == null || !running) {
                    continue;
                }
                Message msg = handler.obtainMessage(SCAN);
                Bundle bundle = new Bundle();
                bundle.putString("data", code[0]);
                bundle.putString("type", code[1]);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }
}
