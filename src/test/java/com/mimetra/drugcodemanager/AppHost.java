package com.mimetra.drugcodemanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.ibs.client.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.HttpServer;
import standin.IbsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start command: a phone with an IMEI that granted
 * READ_PHONE_STATE, and activities started as Android starts them.
 */
public class AppHost {
    public static final String IMEI = "861234567890123";

    /** The HTTP stand-in that the app's URLs point at, on a free loopback port. */
    public static HttpServer http;
    /** The IBS data server stand-in that the app's ibsconfig.ini points at, on a free loopback port. */
    public static IbsServer ibs;

    public static Application setUpDevice() {
        if (http == null) {
            try {
                http = HttpServer.start(0);
                ibs = IbsServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            http.setVersion(BuildConfig.VERSION_NAME);
        }
        // A new process: the client's config is read again from the app's own files.
        Config.instance = null;
        ApplicationSetting.HttpUrl = http.getBaseUrl() + "/androidservice.aspx";
        ApplicationSetting.AdHttpUrl = http.getBaseUrl() + "/GetImageAds.aspx?ApplicationID=";
        ApplicationSetting.DrugcodeQueryUrl = http.getBaseUrl() + "/95app/druginfo/ShowResultforAndroid.jsp?imei=%s&type=CODE_128&code=%s";
        Application app = RuntimeEnvironment.getApplication();
        // The device plays any sound it is given (the scan beep): a tenth of a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setImei(IMEI);
        pointIbsAtStandIn(app);
        return app;
    }

    /**
     * The first start copies the bundled ibsconfig.ini (127.0.0.1, PORT=9909) into the app's ibs
     * folder unless one is there; on a fresh device this puts that copy there first, with the
     * stand-in's port. A file the app already has is kept, as the app keeps it.
     */
    private static void pointIbsAtStandIn(Application app) {
        File root = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? app.getExternalFilesDir("") : app.getFilesDir();
        File ini = new File(root, FileHelper.dataVersionPrefix + FileHelper.CurrentDataVersion + "/ibs/ibsconfig.ini");
        if (ini.exists()) {
            return;
        }
        try (InputStream in = app.getAssets().open("ibsconfig.ini")) {
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            ini.getParentFile().mkdirs();
            Files.write(ini.toPath(), text.replaceAll("(?m)^PORT=.*$", "PORT=" + ibs.getPort())
                    .getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Idles the main looper until the condition holds, for at most 20 s, while the app's worker
     * threads talk to the stand-ins. System.out is off meanwhile: CTcpClient.WaitForRead prints a
     * line on every poll while it waits for an answer.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                ShadowLooper.idleMainLooper();
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            return false;
        } finally {
            System.setOut(out);
        }
    }

    /** The launcher entry that the manifest declares. */
    public static Intent startIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Sets up the device, starts the app from its launcher entry and returns what it opened. */
    public static Intent startApp() {
        setUpDevice();
        return nextStarted(launch(startIntent()));
    }

    /** The text of the newest prompt dialog. */
    public static String promptText() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message_content)).getText().toString();
    }

    /** The newest dialog if it is showing and holds the view, else null. */
    public static Dialog showing(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    /**
     * Answers the registration code dialog that a failed check opens, and returns the prompt
     * that follows.
     */
    public static String enterRegisterCode(String code) throws InterruptedException {
        if (!waitFor(() -> showing(R.id.txt_input_code) != null)) {
            throw new AssertionError("no registration code dialog");
        }
        Dialog input = showing(R.id.txt_input_code);
        ((EditText) input.findViewById(R.id.txt_input_code)).setText(code);
        input.findViewById(R.id.input_btn_ok).performClick();
        if (!waitFor(() -> showing(R.id.message_content) != null)) {
            throw new AssertionError("no prompt after the registration code");
        }
        return promptText();
    }

    /** Starts the activity that the intent names, through create, start, resume and a layout pass. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity that the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The hardware back key, pressed and released, as the window hands it to the activity. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** The threads, this one aside, that run code of the class or of its inner classes. */
    public static Set<Thread> threadsIn(Class<?> cls) {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && (frame.getClassName().equals(cls.getName())
                        || frame.getClassName().startsWith(cls.getName() + "$"))) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }
}
