package com.mimetra.drugcodemanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.ibs.client.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

import standin.HttpServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start command: a phone with an IMEI that granted
 * READ_PHONE_STATE, and activities started as Android starts them.
 */
public class AppHost {
    public static final String IMEI = "861234567890123";

    /** The HTTP stand-in that the app's URLs point at, on a free loopback port. */
    public static HttpServer http;

    public static Application setUpDevice() {
        if (http == null) {
            try {
                http = HttpServer.start(0);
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
        return app;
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
}
