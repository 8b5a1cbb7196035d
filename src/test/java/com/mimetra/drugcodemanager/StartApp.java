package com.mimetra.drugcodemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.BarcodeServer;

/**
 * The README's start command: starts the app from its launcher entry as Android would, twice
 * (the first start and the next), follows each activity that the app starts by itself, writes
 * each screen it reaches as a PNG under target/screens/ and prints the texts it shows.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screen = 0;
    private Dialog lastDialog;
    private BarcodeServer barcode;

    @Test
    public void run() throws Exception {
        AppHost.setUpDevice();
        AppHost.http.setVersion("1.0.6.0");
        for (String run : new String[]{"first start", "next start"}) {
            System.out.println("== " + run);
            Intent intent = AppHost.startIntent();
            for (int step = 0; intent != null && step < 5; step++) {
                Activity activity = AppHost.launch(intent);
                show(activity);
                intent = AppHost.nextStarted(activity);
            }
            if (barcode == null) {
                // The PC barcode service stand-in, which the app's scanner settings now point at.
                barcode = BarcodeServer.start(0);
                ApplicationSetting.setScannerHostIP(new String[]{"127", "0", "0", "1"});
                ApplicationSetting.setScannerPort(String.valueOf(barcode.getPort()));
            }
        }
    }

    private void show(Activity activity) throws Exception {
        // Lets the screen settle first: the login cover stays up for its two seconds.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        snapshot(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            snapshot(activity.getClass().getSimpleName() + "_dialog", dialog.getWindow().getDecorView());
            lastDialog = dialog;
        }
    }

    private void snapshot(String name, View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d_%s.png", ++screen, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- " + name + " -> " + png.getPath());
        printTexts(root);
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
