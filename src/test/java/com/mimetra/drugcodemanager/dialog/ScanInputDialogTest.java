/*
 * Robolectric tests of ScanInputDialog on a handheld set up through ShadowBuild.
 * ScanInputDialog.Input starts the dialog as an activity from a plain host activity. The test then
 * feeds a code to ScanThread and sends the FUN_KEY broadcast that triggers the read, waiting for
 * the code to reach the input field. The first test also checks that OK hands both the initial and
 * the scanned code to the callback. The second checks that scanning still works after a pause and
 * resume.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import cn.pda.scan.ScanThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The device is a GC450 handheld: its scan key reads the code in front of the scan engine
 * (stand-in) into the bill number input.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInputDialogTest {
    @Test
    public void theScanKeyReadsTheBillNumberThatOkPassesOn() throws Exception {
        // Model and manufacturer are set before startApp, ahead of anything the app does when it
        // starts.
        ShadowBuild.setModel("HandHeld-1");
        ShadowBuild.setManufacturer("alps");
        AppHost.startApp();
        Activity bill = Robolectric.setupActivity(Activity.class);
        String[] taken = new String[2];
        // Input does not show a dialog in place: it starts an activity from bill, which
        // nextStarted picks up and launch brings up. The callback receives the code given here and
        // the one in the field at OK.
        ScanInputDialog.Input(bill, "请输入或扫描单号", "RK001", 1, (view, oldcode, newcode) -> {
            taken[0] = oldcode;
            taken[1] = newcode;
        });
        Activity input = AppHost.launch(AppHost.nextStarted(bill));
        TextView field = input.findViewById(R.id.txt_input_code);
        assertEquals("RK001", field.getText().toString());

        // feed only places a code in front of the scan engine; nothing reaches the field until the
        // broadcast with keycode 133 and keydown true arrives.
        ScanThread.feed("CK20240518", "Code128");
        input.sendBroadcast(new Intent("android.intent.action.FUN_KEY").putExtra("keycode", 133).putExtra("keydown", true));
        // The read completes off the test thread, so the field is polled through waitFor instead
        // of checked once.
        assertTrue(AppHost.waitFor(() -> field.getText().toString().equals("CK20240518")));
        input.findViewById(R.id.input_btn_ok).performClick();
        assertEquals("RK001/CK20240518", taken[0] + "/" + taken[1]);
    }

    @Test
    public void theScanKeyStillReadsAfterTheScreenWasPausedAndResumed() throws Exception {
        ShadowBuild.setModel("HandHeld-1");
        ShadowBuild.setManufacturer("alps");
        AppHost.startApp();
        Activity bill = Robolectric.setupActivity(Activity.class);
        ScanInputDialog.Input(bill, "请输入或扫描单号", "", 1, (view, oldcode, newcode) -> { });
        // Built through ActivityController rather than launch so the test can drive pause and
        // resume itself.
        ActivityController<ScanInputDialog> input = Robolectric.buildActivity(ScanInputDialog.class, AppHost.nextStarted(bill)).setup();
        // A window that covers part of the screen takes the focus and gives it back.
        input.pause().resume();
        TextView field = input.get().findViewById(R.id.txt_input_code);

        ScanThread.feed("CK20240519", "Code128");
        input.get().sendBroadcast(new Intent("android.intent.action.FUN_KEY").putExtra("keycode", 133).putExtra("keydown", true));
        assertTrue(AppHost.waitFor(() -> field.getText().toString().equals("CK20240519")));
    }
}
