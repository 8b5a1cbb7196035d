package com.mimetra.drugcodemanager.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginUpgradeTest {
    /** The installed app's signing certificate (the host's package manager holds it). */
    private static final Signature APP_SIGNATURE = new Signature("30820101a003020102");
    /**
     * The Robolectric application, read after startApp so its package manager is the one the tests
     * shape.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice();
        AppHost.http.setVersion("1.0.6.0");
        AppHost.startApp();
        app = RuntimeEnvironment.getApplication();
        // The installed package gets APP_SIGNATURE, the value the downloaded archive's signature
        // is compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{APP_SIGNATURE};
        // The version check finishes asynchronously. The loop polls every 50 ms for up to 10000 ms
        // until the upgrade URL is non-empty, so no test opens the login screen before there is an
        // offer.
        long end = System.currentTimeMillis() + 10000;
        while (ApplicationSetting.getUpgradeApkUrl().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * The package manager's reading of the downloaded file: the host's part. Robolectric's
     * package manager reads an archive's package name but not its signatures (its jar reader
     * lacks the native zip), so the host registers its reading for the download path.
     */
    private void downloadedPackageIs(String packageName, Signature signature) {
        // The archive info carries the package name in both places and exactly one signature, the
        // two things the refusal test varies.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[]{signature};
        // Registered for upgrade_apk_path plus UpGradeApkName, the file the download writes and
        // the install intent points at.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                FileHelper.upgrade_apk_path + ApplicationSetting.UpGradeApkName, info);
    }

    /** Opens the login screen, accepts the upgrade offer and waits for the download to end. */
    private LoginActivity acceptUpgrade() throws InterruptedException {
        LoginActivity login = AppHost.launch(new Intent(app, LoginActivity.class));
        // Idling two seconds of main-looper time lets the screen put up the upgrade offer.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("发现新版本< 1.0.6.0 >是否升级?", AppHost.promptText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // After confirming, the progress dialog is the newest dialog, and its task line reports
        // the download state.
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView task = progress.findViewById(R.id.task_textview);
        long end = System.currentTimeMillis() + 10000;
        // The task text reads 开始下载 before the download and starts with 正在下载 during it; any other
        // text means the download has ended, with an install or a failure. Each pass idles the
        // main looper so updates posted from the download are applied. The assertion fails the
        // test after 10000 ms.
        while (task.getText().toString().startsWith("正在下载") || task.getText().toString().equals("开始下载")) {
            assertTrue("download did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return login;
    }

    /**
     * Reads a view in the newest dialog, which after acceptUpgrade is the progress dialog.
     */
    private static String progressText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aVersionWithATwoDigitPartIsNewer() throws Exception {
        // Installed: 1.0.5.1.
        AppHost.http.setVersion("1.0.10.0");
        AppHost.startApp();
        assertTrue(AppHost.waitFor(() -> ApplicationSetting.getUpgradeVersionName().equals("1.0.10.0")));
        AppHost.launch(new Intent(app, LoginActivity.class));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("发现新版本< 1.0.10.0 >是否升级?", AppHost.promptText());
    }

    @Test
    public void downloadedUpgradeIsHandedToTheInstaller() throws Exception {
        downloadedPackageIs(app.getPackageName(), APP_SIGNATURE);
        LoginActivity login = acceptUpgrade();

        // With the right name and signature, the task moves to installing and the login screen
        // starts a VIEW intent of the package-archive type.
        assertEquals("正在安装升级文件", progressText(R.id.task_textview));
        Intent install = AppHost.nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The intent's data path is upgrade.apk under upgrade_apk_path.
        assertEquals(new File(FileHelper.upgrade_apk_path, "upgrade.apk"), apk);
        // A non-empty file shows the download wrote what the server sent; the login screen then
        // finishes.
        assertTrue(apk.length() > 0);
        assertTrue(login.isFinishing());
    }

    @Test
    public void packageOfAnotherNameOrSignatureIsRefused() throws Exception {
        // Same signature, other name: refused at the name check and reported as a failed download,
        // with the foreign name in the message.
        downloadedPackageIs("com.example.other", APP_SIGNATURE);
        LoginActivity login = acceptUpgrade();
        assertEquals("下载失败", progressText(R.id.task_textview));
        assertTrue(progressText(R.id.result_textview).endsWith(
                "下载的升级包的包名\ncom.example.other\n与本应用不符\n本次升级被取消"));
        // A refusal starts no installer.
        assertNull(AppHost.nextStarted(login));

        // The right name with a signature other than APP_SIGNATURE is refused at verification.
        // acceptUpgrade opens a second login screen for this run.
        downloadedPackageIs(app.getPackageName(), new Signature("30820101a0030201ff"));
        login = acceptUpgrade();
        assertEquals("验证失败", progressText(R.id.task_textview));
        assertTrue(progressText(R.id.result_textview).endsWith("下载的升级包签名与本应用不符\n本次升级被取消"));
        assertNull(AppHost.nextStarted(login));
    }
}
