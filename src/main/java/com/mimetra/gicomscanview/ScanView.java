/*
 * Embeds a camera preview under a finder overlay and decodes barcodes from live preview frames
 * with a ZBar scanner that every instance shares, cropped to the finder's scan rectangle. Each
 * frame passes through previewCb, which decodes synchronously or in an AsyncDecode task depending
 * on ScanSetting, then re-applies the torch setting and schedules autofocus. Decoding only happens
 * between Start, which sets doDecoding and reloads the enabled symbologies, and Stop, which also
 * runs when the view leaves its window. Accepted symbols go to the registered listeners, trigger
 * beep and vibration and are outlined on the finder, while touches drive drag-zoom and
 * tap-to-focus.
 */
package com.mimetra.gicomscanview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanView extends FrameLayout {
    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any instance constructs the ImageScanner.
        System.loadLibrary("iconv");
    }
    private static final long VIBRATE_DURATION = 200L;
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Stored by init for system services and the beep resource; it stays null when the view is
     * built in edit mode.
     */
    Context context;
    private CameraPreview cameraPreview;
    private FinderView finderView;
    /**
     * Static, so every ScanView shares one scanner and its symbology configuration; Start on any
     * instance reconfigures it for all of them.
     */
    private static ImageScanner imageScanner = null;
    private ScanListener scanListener = null;
    private ScanListenerEx scanListenerEx = null;
    /**
     * Gate for all decoding: set by Start, cleared by Stop, and re-checked for each symbol because
     * results can arrive after Stop.
     */
    private boolean doDecoding = false;
    /**
     * Sequence number taken from the static iCreateBase counter, used only in log lines to tell
     * instances apart.
     */
    private int iCreate = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Cleared when the ringer is not in normal mode at construction or when the beep sound fails
     * to load; nothing sets it back to true.
     */
    private boolean playBeep = true;
    /**
     * Side length of the tap focus square in the 2000-unit span of camera area coordinates, so 200
     * covers a tenth of each axis.
     */
    private int focusArea = 200;
    /**
     * Touch-down position, used both to tell a tap from a drag and as the centre of the focus
     * square.
     */
    private float down_touchX = 0;
    private float down_touchY = 0;
    /**
     * Last processed move position; zoom direction is judged against it, not against the down
     * position.
     */
    private float move_touchX = 0;
    private float move_touchY = 0;
    /**
     * Fallback size until the global layout listener stores the real size of mTotalLayout; the
     * tap-to-focus mapping divides by these values.
     */
    int measuredWidth = 320;
    int measuredHeight = 640;
    /**
     * Camera-relative angle from getCurrentRotation, read once in init; it selects the focus
     * rectangle transform and is passed to the finder for cropping and drawing.
     */
    int rotation = 90;
    private static int iCreateBase = 0;
    /**
     * Inner container holding the preview and the finder; touches, size measurement and
     * resetViewSize all work on it rather than on this view.
     */
    FrameLayout mTotalLayout;
    boolean isAutoFocusing = false;
    /**
     * Time of the last autofocus request in milliseconds; any decode result also resets it,
     * pushing the next timed refocus back.
     */
    long lastFocusTime = new Date().getTime();

    public ScanView(Context context) {
        super(context);
        init(context);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void resetFocusTime() {
        lastFocusTime = new Date().getTime();
    }

    private void getImageScanner() {
        if (imageScanner == null) {
            imageScanner = new ImageScanner();
        }
    }

    /**
     * Requests autofocus when forced, when ScanSetting.getFocusTime() ms have passed and no focus
     * is marked in progress, or unconditionally after twice that interval so a missing callback
     * cannot block refocusing. For example, with a 2000 ms interval and isAutoFocusing true, the
     * next focus comes once more than 4000 ms have passed. The timestamp is taken before the
     * request, so the interval counts from when focus was asked for.
     */
    private void doFocus(boolean bForce) {
        long currentTime = new Date().getTime();
        if (bForce || (currentTime - lastFocusTime > ScanSetting.getFocusTime() && !isAutoFocusing)
                || (currentTime - lastFocusTime > ScanSetting.getFocusTime() * 2)) {
            lastFocusTime = new Date().getTime();
            cameraPreview.doAutoFocus(autoFocusCB);
        }
    }

    /**
     * Turns the display rotation into the angle used elsewhere in this view: natural orientation
     * gives 90, a quarter turn 0, upside down 270 and three quarters 180, with unknown values
     * falling back to 90.
     */
    private int getCurrentRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int iReturn = 90;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        System.out.println(String.format("rotation = %d", rotation));
        switch (rotation) {
            case Surface.ROTATION_0:
                iReturn = 90;
                break;
            case Surface.ROTATION_90:
                iReturn = 0;
                break;
            case Surface.ROTATION_180:
                iReturn = 270;
                break;
            case Surface.ROTATION_270:
                iReturn = 180;
                break;
            default:
                iReturn = 90;
                break;
        }
        return iReturn;
    }

    /**
     * Builds the view once per instance: the preview is added before the finder so the finder
     * draws on top inside mTotalLayout, and the beep player is prepared only if the ringer is in
     * normal mode at this moment. In the layout editor nothing is built.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            iCreateBase += 1;
            iCreate = iCreateBase;
            System.out.println("ScanView init  iCreate=" + String.valueOf(iCreate));
            this.context = context;
            //获取当前屏幕方向
            rotation = getCurrentRotation();

            // Creates the shared scanner only if no earlier instance has done so.
            getImageScanner();

            mTotalLayout = new FrameLayout(context);
            addView(mTotalLayout);

            finderView = new FinderView(context);
            cameraPreview = new CameraPreview(context, previewCb);

            mTotalLayout.addView(cameraPreview);
            mTotalLayout.addView(finderView);

            AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }
            initBeepSound();

            initTouch();
        }
    }

    private void initTouch() {
        // Keeps measuredWidth and measuredHeight in step with the container each time layout runs,
        // since init runs before any size is known.
        mTotalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                measuredWidth = mTotalLayout.getWidth();
                measuredHeight = mTotalLayout.getHeight();
                System.out.println(String.format("getTotalLayout width=%d %d height=%d %d",
                        mTotalLayout.getMeasuredWidth(),
                        mTotalLayout.getWidth(),
                        mTotalLayout.getMeasuredHeight(),
                        mTotalLayout.getHeight()));
            }
        });
        mTotalLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Camera.Parameters parameters = cameraPreview.getParameters();
                // Without camera parameters the touch is left unconsumed and neither zoom nor
                // focus changes.
                if (null == parameters) return false;
                //根据手指的动作来执行不同的操作
                switch (motionEvent.getAction()) {
                    //如果有手指落下，设置down_touchX、down_touchY的值
                    case MotionEvent.ACTION_DOWN:
                        down_touchX = motionEvent.getX();
                        down_touchY = motionEvent.getY();
                        move_touchX = motionEvent.getX();
                        move_touchY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move event zooms by one step: rightward zooms in, leftward zooms
                        // out, and an upward move during zoom-in or a downward move during
                        // zoom-out adds a second step. The value is clamped to 0 through
                        // getMaxZoom and written back; a purely vertical move resends the
                        // unchanged zoom.
                        if (ScanSetting.getZoomEnable()) {
                            int iZoomValue = parameters.getZoom();
                            if (motionEvent.getX() > move_touchX) {
                                iZoomValue += cameraPreview.getZoom_step();
                                if (motionEvent.getY() < move_touchY) {
                                    iZoomValue += cameraPreview.getZoom_step();
                                }
                                if (iZoomValue > parameters.getMaxZoom()) {
                                    iZoomValue = parameters.getMaxZoom();
                                }
                            } else if (motionEvent.getX() < move_touchX) {
                                iZoomValue -= cameraPreview.getZoom_step();
                                if (motionEvent.getY() > move_touchY) {
                                    iZoomValue -= cameraPreview.getZoom_step();
                                }
                                if (iZoomValue < 0) {
                                    iZoomValue = 0;
                                }
                            }
                            // Moving the reference point on every event makes zoom follow the
                            // direction of each step, so dragging back and forth zooms in and out.
                            move_touchX = motionEvent.getX();
                            move_touchY = motionEvent.getY();
                            parameters.setZoom(iZoomValue);
                            cameraPreview.setParameters(parameters);
                        }
                        break;
                    //在方块内放开，才是点击事件。
                    case MotionEvent.ACTION_UP:
                        // Tap-to-focus needs the setting plus camera support for at least one
                        // focus area and one metering area.
                        if (ScanSetting.getFocusEnable() && parameters.getMaxNumFocusAreas() > 0 && parameters.getMaxNumMeteringAreas() > 0) {
                            System.out.println(String.format("getX=%f measuredWidth=%d getY()=%f measuredHeight=%d",
                                    motionEvent.getX(), measuredWidth, motionEvent.getY(), measuredHeight));
                            // A release more than 10 pixels from the down point on either axis
                            // counts as a drag, so no focus is set, yet the event is still
                            // consumed.
                            if (Math.abs(motionEvent.getX() - down_touchX) > 10 || Math.abs(motionEvent.getY() - down_touchY) > 10)
                                return true;
                            Rect focusRect = new Rect();
                            // Maps the down point into a 0..2000 span and centres the square on
                            // it, clamped to stay fully inside. Example: width 320 and x 160 give
                            // 160/320*2000 = 1000, so left 900 and right 1100; x 5 gives 31 - 100
                            // = -69, clamped to 0 with right 200.
                            int left = (int) (down_touchX / measuredWidth * (2000)) - focusArea / 2;
                            if (left < 0) {
                                left = 0;
                            } else if (left > 2000 - focusArea) {
                                left = 2000 - focusArea;
                            }
                            int right = left + focusArea;
                            int top = (int) (down_touchY / measuredHeight * (2000)) - focusArea / 2;
                            if (top < 0) {
                                top = 0;
                            } else if (top > 2000 - focusArea) {
                                top = 2000 - focusArea;
                            }
                            int bottom = top + focusArea;
                            // Shifts into the camera's -1000..1000 area coordinates and rotates by
                            // the view angle. With rotation 90, left 900, right 1100, top 400 and
                            // bottom 600 the rect becomes (-600, -100, -400, 100): screen y
                            // becomes camera x and screen x is mirrored into camera y.
                            switch (rotation) {
                                case 0:
                                    focusRect.set(left - 1000, top - 1000, right - 1000, bottom - 1000);
                                    break;
                                case 90:
                                    focusRect.set(top - 1000, 1000 - right, bottom - 1000, 1000 - left);
                                    break;
                                case 180:
                                    focusRect.set(1000 - right, 1000 - bottom, 1000 - left, 1000 - top);
                                    break;
                                case 270:
                                    focusRect.set(1000 - bottom, left - 1000, 1000 - top, right - 1000);
                                    break;
                            }
                            ArrayList<Camera.Area> focusList = new ArrayList<>();
                            // The single area serves for both focus and metering at the highest
                            // weight Camera.Area accepts; this local name hides the size field
                            // from here on.
                            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                            focusList.add(focusArea);
                            // A rejected area throws from the parameter calls and is only logged
                            // with its rectangle; on success focus is forced at once instead of
                            // waiting for the timed refocus.
                            try {
                                parameters.setFocusAreas(focusList);
                                parameters.setMeteringAreas(focusList);
                                cameraPreview.setParameters(parameters);
                                doFocus(true);
                            } catch (Exception ex) {
                                System.out.println("set focus area error:" + ex.toString() +
                                        " rect" + focusRect.toString());
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shrinks mTotalLayout to the preview's aspect ratio and centres it, letterboxing instead of
     * stretching. At 90 and 270 the preview width runs along the screen height, so the ratio is
     * inverted: a 1280x720 preview on 320x640 gives ratio 0.5625, newHeight 320/0.5625 = 568 and
     * newWidth 360, and since 568 < 640 the layout becomes 320x568. Matching ratios leave the
     * layout untouched; failures such as null parameters are only logged.
     */
    private void resetViewSize() {
        try {
            System.out.println(String.format("resetViewSize before measuredWidth=%d measuredHeight=%d",
                    measuredWidth, measuredHeight));
            Camera.Parameters parameters = cameraPreview.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            float surface_ratio, size_ratio;
            surface_ratio = (float) previewSize.height / previewSize.width;
            size_ratio = (float) measuredHeight / measuredWidth;//ratio:1.0表示正方形

            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mTotalLayout.getLayoutParams();
            int newWidth, newHeight;
            if (rotation == 0 || rotation == 180) {
                newHeight = (int) (measuredWidth * surface_ratio);
                newWidth = (int) (measuredHeight / surface_ratio);
                if (newHeight < measuredHeight) {
                    layout.width = measuredWidth;
                    layout.height = newHeight;
                    layout.gravity = Gravity.CENTER;
                    mTotalLayout.setLayoutParams(layout);
                } else if (newWidth < measuredWidth) {
                    layout.width = newWidth;
                    layout.height = measuredHeight;
                    layout.gravity = Gravity.CENTER;
                    mTotalLayout.setLayoutParams(layout);
                }
            } else {
                newHeight = (int) (measuredWidth / surface_ratio);
                newWidth = (int) (measuredHeight * surface_ratio);
                if (newHeight < measuredHeight) {
                    layout.width = measuredWidth;
                    layout.height = newHeight;
                    layout.gravity = Gravity.CENTER;
                    mTotalLayout.setLayoutParams(layout);
                } else if (newWidth < measuredWidth) {
                    layout.width = newWidth;
                    layout.height = measuredHeight;
                    layout.gravity = Gravity.CENTER;
                    mTotalLayout.setLayoutParams(layout);
                }
            }
            System.out.println(String.format("resetViewSize after newWidth=%d layout.width=%d newHeight=%d layout.height=%d ",
                    newWidth,layout.width,newHeight,layout.height));
        } catch (Exception ex) {
            System.out.println("resetViewSize err:" + ex.toString());
        }
    }


    /**
     * Clears the in-progress flag that doFocus consults, whatever the focus outcome.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            isAutoFocusing = false;
        }
    };

    /**
     * Called for every preview frame. The bytes are wrapped as a Y800 image at the preview size
     * and cropped to the finder's scan rectangle for the current rotation, so only that region is
     * searched. Without doDecoding only the finder mode, torch and focus upkeep run.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = cameraPreview.getParameters();
            if (parameters != null) {
                Camera.Size previewSize = parameters.getPreviewSize();
                Image barcode = new Image(previewSize.width, previewSize.height, "Y800");
                Rect scanImageRect = finderView.getScanImageRect(previewSize.width, previewSize.height, rotation);
                barcode.setData(data);
                barcode.setCrop(scanImageRect.left, scanImageRect.top, scanImageRect.width(), scanImageRect.height());
                finderView.SetFinderMode();
                if (doDecoding) {
                    if (ScanSetting.getAsyncDecode()) {
                        new AsyncDecode().execute(barcode);
                    } else {
                        SyncDecode(barcode);
                    }
                }

                //定时设置torch=on
                parameters = cameraPreview.getParameters();
                try {
                    // Enforces the torch setting on every frame, so a change in ScanSetting takes
                    // effect without another Start; the torch stays on only while CameraPreview
                    // reports an active preview. The current mode is compared first so
                    // setParameters is called only on a change, and the exception from a null
                    // flash-mode list on cameras without a flash is caught and printed.
                    if (ScanSetting.getOpenTorch() && CameraPreview.isPreview) {
                        //torch属于flashmode
                        if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                cameraPreview.setParameters(parameters);
                            }
                        }
                    } else {
                        if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                cameraPreview.setParameters(parameters);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Timed refocus only, not forced; see doFocus for the interval rules.
                doFocus(false);
            }
        }
    };

    /**
     * Turns decoding on and reloads the symbologies before the preview restarts, so the first
     * frames already use the current settings. Returns false only when an exception escapes setup;
     * torch errors are caught separately and do not fail the call. Focus is forced once the
     * preview is running.
     */
    public boolean Start() {
        boolean bReturn = true;
        System.out.println("Scanview Start iCreate=" + String.valueOf(iCreate));
        try {
            doDecoding = true;
            ResetCodeType();
            finderView.SetMoveLine(true);
            Camera.Parameters parameters = cameraPreview.getParameters();
            try {
                if (ScanSetting.getOpenTorch()) {
                    //torch属于flashmode
                    if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cameraPreview.setParameters(parameters);
                        }
                    }
                } else {
                    if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            cameraPreview.setParameters(parameters);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            cameraPreview.doStartPreview();
            doFocus(true);
        } catch (Exception ex) {
            System.out.println("在Start时初始化异常:" + ex.toString());
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Decoding stops at once; when ScanSetting asks for an always-on preview the camera keeps
     * running, so frames, torch and timed focus continue while nothing is decoded.
     */
    public void Stop() {
        System.out.println("Scanview Stop iCreate=" + String.valueOf(iCreate));
        finderView.SetMoveLine(false);
        doDecoding = false;
        try {
            if (!ScanSetting.getAlwaysPreview()) {
                cameraPreview.doStopPreview();
            }
        } catch (Exception ex) {
            System.out.println("在Stop时异常2:" + ex.toString());
        }
    }

    public void keepScreenOnDelay(int second) {
        cameraPreview.keepScreenOnDelay(second);
    }

    /**
     * Stopping on detach ends decoding once the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Stop();
        System.out.println("Scan_view onDetachedFromWindow iCreate=" + String.valueOf(iCreate));
    }

    /**
     * Rebuilds the shared scanner configuration from ScanSetting: everything is switched off
     * first, then each enabled code type is switched on by its ID, then the X and Y scan densities
     * are set. Because the scanner is static this affects every ScanView, and types not enabled
     * stay off after the reset.
     */
    private void ResetCodeType() {
        try {
            if (imageScanner == null) {
            } else {
                //关闭所有的
                imageScanner.setConfig(0, 0, 0);
                //开启需要的
                ArrayList<CodeType> codeTypeArrayList = ScanSetting.getAllCodeType();
                for (CodeType codeType : codeTypeArrayList) {
                    if (codeType.isEnable()) {
                        imageScanner.setConfig(codeType.getCodeTypeID(), 0, 1);
                    }
                }
                imageScanner.setConfig(0, Config.X_DENSITY, ScanSetting.getX_Density());
                imageScanner.setConfig(0, Config.Y_DENSITY, ScanSetting.getY_Density());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any earlier listener rather than adding one; passing null removes it.
     */
    public void addScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * As with addScanListener, this single slot is overwritten on each call.
     */
    public void addScanListenerEx(ScanListenerEx scanListenerEx) {
        this.scanListenerEx = scanListenerEx;
    }

    /**
     * Synchronized on this view so each scanImage is paired with its getResults when tasks from
     * this view overlap; scanImage returns the symbol count, and null stands for no scanner, no
     * symbols or an exception.
     */
    private synchronized SymbolSet getScanResult(Image image) {
        try {
            if (imageScanner == null) {
                return null;
            }
            int result = imageScanner.scanImage(image);
            if (result != 0) {
                return imageScanner.getResults();
            }
        } catch (Exception ex) {
            System.out.println("getScanResult err:" + ex.toString());
        }
        return null;
    }

    /**
     * Decodes on the preview thread. notifyScanEvent is asked first and, by short-circuit,
     * notifyScanEventEx only when it returns false; a symbol is accepted if either returns true or
     * neither listener is set. Accepted symbols beep, vibrate and are outlined on the finder,
     * while rejected or low-quality ones are skipped silently.
     */
    private void SyncDecode(Image image) {
        SymbolSet syms = getScanResult(image);
        if (null != syms) {
            // Any result, even one later rejected, delays the next timed refocus.
            resetFocusTime();
            for (Symbol sym : syms) {
                try {
                    // Stop can be called from a listener mid-loop, so the flag is checked for each
                    // symbol.
                    if (!doDecoding) {
                        continue;
                    }
                    String strCode = sym.getData();
                    if (strCode == null || strCode.length() == 0) continue;
                    //先把码拉出来吧，有人判读完码后才能确定要不要其他动作
                    if (sym.getQuality() >= ScanSetting.getQuality() && (notifyScanEvent(sym.getData(), sym.getType()) || notifyScanEventEx(sym) || (scanListener == null && scanListenerEx == null))) {
                        playBeepSoundAndVibrate();
                    } else {
                        continue;
                    }
                    Rect rect = new Rect();
                    int[] bounds = sym.getBounds();
                    // The bounds are read as x, y, width, height; for example {10, 20, 30, 40}
                    // gives the rect (10, 20, 40, 60), drawn on the finder with the rotation
                    // applied.
                    rect.set(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
                    finderView.drawFinderCross(rect, rotation);
                } catch (Exception e) {
                    System.out.println("error on postDecode");
                }
            }
        }
    }

    /**
     * Scans on a background thread and handles results in onPostExecute on the main thread, where
     * doDecoding is checked again because Stop may have run during the scan. Acceptance follows
     * the same quality and listener rules as SyncDecode.
     */
    private class AsyncDecode extends AsyncTask<Image, Integer, SymbolSet> {
        @Override
        protected SymbolSet doInBackground(Image... params) {
            if (params.length > 0) {
                Image image = params[0];
                if (image != null) {
                    return getScanResult(image);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(SymbolSet syms) {
            super.onPostExecute(syms);
            if (null != syms) {
                resetFocusTime();
                for (Symbol sym : syms) {
                    try {
                        if (!doDecoding) {
                            continue;
                        }
                        String strCode = sym.getData();
                        if (strCode == null || strCode.length() == 0) continue;
                        if (sym.getQuality() < ScanSetting.getQuality()) continue;
                        //先把码拉出来吧，有人判读完码后才能确定要不要其他动作
                        if (notifyScanEvent(sym.getData(), sym.getType()) || notifyScanEventEx(sym)
                                || (scanListener == null && scanListenerEx == null)) {
                            playBeepSoundAndVibrate();
                        } else {
                            continue;
                        }
                        Rect rect = new Rect();
                        int[] bounds = sym.getBounds();
                        rect.set(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
                        finderView.drawFinderCross(rect, rotation);
                    } catch (Exception e) {
                        System.out.println("error on postDecode");
                    }
                }
            }
        }
    }

    /**
     * Prepares the beep once, synchronously, from the raw resource at low volume on the music
     * stream; if loading fails the player is dropped and beeping stays disabled for this instance.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
                playBeep = false;
            }
        }
    }

    /**
     * Rewinds after each play so the next start plays the beep from its beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Feedback for accepted scans, each half gated by its own ScanSetting switch; the beep also
     * needs a prepared player.
     */
    private void playBeepSoundAndVibrate() {
        if (ScanSetting.getPlayPromptBeep()) {
            if (playBeep && mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
        if (ScanSetting.getPlayPromptVibrator()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Unlike the scan feedback, this ignores ScanSetting and plays whenever the player is
     * prepared.
     */
    public void PlayBeep() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Vibrates for VIBRATE_DURATION regardless of the ScanSetting vibration switch.
     */
    public void playVibrator() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /**
     * Returns false when no listener is set, which lets the caller fall through to
     * notifyScanEventEx.
     */
    private boolean notifyScanEvent(String strCode, int codeType) {
        if (scanListener != null) {
            return scanListener.ScanCode(strCode, codeType);
        }
        return false;
    }

    private boolean notifyScanEventEx(Symbol symbol) {
        if (scanListenerEx != null) {
            return scanListenerEx.ScanCode(symbol);
        }
        return false;
    }
}
