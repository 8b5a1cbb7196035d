/*
 * Shows a full-width, top-aligned camera scanning window and hands decoded codes to listeners that
 * other code registers beforehand. onCreate sets the static ScanSetting options, wires the cancel
 * button and two checkboxes straight to ScanSetting, and then calls Start. Start attaches the
 * listeners held in static fields, so addScanListener and addScanListenerEx must run before the
 * activity is created. The static instance lets other code reach the open window through
 * getInstance to call Stop or playPrompt, and finish sets it back to null.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.gicomscanview.ScanListener;
import com.mimetra.gicomscanview.ScanListenerEx;
import com.mimetra.gicomscanview.ScanSetting;
import com.mimetra.gicomscanview.ScanView;

public class CameraScanDialog extends Activity{
    /**
     * Static, so a listener registered before the activity exists is still there when onCreate
     * calls Start. Only one is held: a second add replaces the first.
     */
    static ScanListener scanListener;
    static ScanListenerEx scanListenerEx;

    /**
     * Set in onCreate and cleared in finish, so getInstance returns null whenever no scan window
     * is open and callers must check for that.
     */
    static CameraScanDialog instance = null;
    ScanView scanView;
    CheckBox chk_full_view;
    CheckBox chk_open_torch;
    Button btn_cancel;
    Context context;

    @Override
    public void finish() {
        super.finish();
        // Cleared after finishing so getInstance stops handing out a closing window.
        instance = null;
    }
    public static CameraScanDialog getInstance()
    {
        return instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only this device name forces landscape. Both branches load the same layout.
        if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
            setContentView(R.layout.dialog_camera_scan);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.dialog_camera_scan);
        }
        ApplicationSetting.ScaleView(getWindow().getDecorView());

        // Widens the window to the screen width and pins it to the top.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.TOP);

        // These settings are applied before Start at the end of onCreate, so the scan view starts
        // with them: no automatic beep or vibration, quality 5, synchronous decoding, and code
        // type 128 enabled after the one-argument setCodeTypeEnable(false).
        ScanSetting.setPlayPromptBeep(false);
        ScanSetting.setPlayPromptVibrator(false);
        ScanSetting.setCodeTypeEnable(false);
        ScanSetting.setQuality(5);
        ScanSetting.setAsyncDecode(false);
        ScanSetting.setCodeTypeEnable(128,true);

        instance = this;
        scanView = (ScanView)findViewById( R.id.scan_view);

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();}
        });

        // finder view mode: 0 = full view, 3 = framed view
        chk_full_view = findViewById(R.id.chk_full_view);
        // Any stored mode other than 0 is rewritten to 3, so the checkbox and the stored mode
        // always agree. For example, a stored mode of 1 becomes 3 with the box unchecked.
        if (ScanSetting.getFinderViewMode() == 0) {
            chk_full_view.setChecked(true);
        } else {
            ScanSetting.setFinderViewMode(3);
            chk_full_view.setChecked(false);
        }

        chk_open_torch = findViewById(R.id.chk_open_torch);
        chk_open_torch.setChecked(ScanSetting.getOpenTorch());

        // The listeners are attached after the initial setChecked calls, so setting the starting
        // state does not fire them.
        chk_full_view.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    ScanSetting.setFinderViewMode(0);
                } else {
                    ScanSetting.setFinderViewMode(3);
                }
            }
        });

        chk_open_torch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ScanSetting.setOpenTorch(checked);
            }
        });
        // A touch outside the window does not close it; the cancel button finishes it.
        setFinishOnTouchOutside(false);
        Start();
    }

    /**
     * Adds whichever stored listeners are non-null and then starts scanning. Does nothing if the
     * layout has no scan view.
     */
    public void Start() {
        if(scanView != null){
            if (scanListener != null)   scanView.addScanListener(scanListener);
            if (scanListenerEx != null) scanView.addScanListenerEx(scanListenerEx);

            scanView.Start();
        }
    }

    /**
     * Only stops scanning; the listeners stay attached to the view.
     */
    public void Stop() {
        if(scanView != null){
            scanView.Stop();
        }
    }

    /**
     * Plays vibration and beep on demand. onCreate turned the automatic prompts off, so callers
     * use this to signal a read themselves.
     */
    public void playPrompt() {
        if (scanView != null) {
            scanView.playVibrator();
            scanView.PlayBeep();
        }
    }

    /**
     * Replaces any earlier listener. It takes effect at the next Start.
     */
    public static void addScanListenerEx(ScanListenerEx listener)
    {
        scanListenerEx = listener;
    }

    /**
     *   添加消息响应对象
     * @param listener
     */
    public static void addScanListener(ScanListener listener){
        scanListener = listener;
    }
}
