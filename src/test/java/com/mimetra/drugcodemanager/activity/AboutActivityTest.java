package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.BuildConfig;
import com.mimetra.drugcodemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceIdVersionAppNameLogoAndScanner() {
        AppHost.startApp();
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.about_layout).performClick();
        AboutActivity about = AppHost.launch(AppHost.nextStarted(login));

        assertEquals(AppHost.IMEI, text(about, R.id.sn_text));
        assertEquals(BuildConfig.VERSION_NAME, text(about, R.id.version_textview));
        assertEquals(about.getString(R.string.app_name), text(about, R.id.app_name_textview));
        assertEquals("Camera", text(about, R.id.scan_type_textview));
        ImageView logo = (ImageView) about.findViewById(R.id.app_logo_image);
        // getCreatedFromResId names the drawable resource the background was built from, so this
        // compares resources rather than pixels.
        assertEquals(R.drawable.yd_app_logo, shadowOf(logo.getBackground()).getCreatedFromResId());
    }
}
