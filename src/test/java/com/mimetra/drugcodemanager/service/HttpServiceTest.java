/*
 * Robolectric test of HttpService's upgrade check against a local HTTP server. setUp points
 * ApplicationSetting.HttpUrl at the server and initialises FileHelper and ApplicationSetting. The
 * test then runs the check and waits until the stored settings are filled in. It verifies the
 * upgrade version, the APK URL, the advert URL and image name, and that the advert image was saved
 * to disk.
 */
package com.mimetra.drugcodemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; the service URL is then built from the base
        // URL it reports.
        server = HttpServer.start(0);
        ApplicationSetting.HttpUrl = server.getBaseUrl() + "/androidservice.aspx";
        Context context = RuntimeEnvironment.getApplication();
        FileHelper.init(context);
        ApplicationSetting.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void upgradeCheckStoresVersionApkAdvertAndImage() throws Exception {
        HttpService.checkUpgradeFromService();

        // checkUpgradeFromService returns before its requests finish, so this polls every 50 ms
        // for up to 10 s until both the APK URL and the advert image name are non-empty. On
        // timeout the assertions below report what is missing.
        long end = System.currentTimeMillis() + 10000;
        while ((ApplicationSetting.getUpgradeApkUrl().length() == 0
                || ApplicationSetting.getAdvertImageName().length() == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String base = server.getBaseUrl();
        assertEquals("1.0.6.0", ApplicationSetting.getUpgradeVersionName());
        assertEquals(base + "/apk/upgrade.apk", ApplicationSetting.getUpgradeApkUrl());
        assertEquals(base + "/GetImageAds.aspx?ApplicationID=" + ApplicationSetting.Inner_AppID,
                ApplicationSetting.getAdvertUrl());
        assertEquals("advert.png", ApplicationSetting.getAdvertImageName());
        // The advert image must also be written into the temp photo folder with some content, not
        // just named.
        assertTrue(new File(FileHelper.tmp_photo_path + "advert.png").length() > 0);
    }
}
