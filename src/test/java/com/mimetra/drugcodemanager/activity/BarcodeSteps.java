package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Steps of the PC barcode service screens' tests: the app started, its settings screen, and the
 * screens opened from there with the stand-in service's port typed in.
 */
final class BarcodeSteps {
    static final String DRUG = "81000010000000000017";
    static final String EAN = "6901234567892";

    private BarcodeSteps() {
    }

    /** Starts the app; the camera view's beep: the host plays any sound as a short clip. */
    static void startApp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        AppHost.startApp();
    }

    /** BarScannerSetActivity, as StockActivity's settings menu opens it. */
    static BarScannerSetActivity openSettings() {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), BarScannerSetActivity.class));
    }

    /** The settings screen with the service's port typed in and the button pressed: the screen it opens. */
    static <T extends Activity> T openFrom(BarScannerSetActivity set, int port, int buttonId) {
        type(set, R.id.port_edittext, Integer.toString(port));
        set.findViewById(buttonId).performClick();
        return AppHost.launch(AppHost.nextStarted(set));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Types a whole code into a field: the text, then the release of its last digit's key. */
    static void typeCode(Activity activity, int id, String code) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(code);
        int key = KeyEvent.KEYCODE_0 + (code.charAt(code.length() - 1) - '0');
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Runs the main looper until the view shows the text, for at most 8 s: the service's answer. */
    static void assertShows(String expected, Activity activity, int id) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !text(activity, id).equals(expected)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, text(activity, id));
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("waited " + millis + " ms for: " + what);
            Thread.sleep(20);
        }
    }
}
