/*
 * Tests the launcher screen after AppHost.setUpDevice. The first launch goes to the welcome screen
 * and finishes, and a second launch of the same intent goes to login. A started app points
 * PackClient at the ini's server address and port 6606.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.scannernet.service.PackClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        AppHost.setUpDevice();
    }

    @Test
    public void firstStartOpensWelcomeAndTheNextOpensLogin() {
        Intent launcher = AppHost.startIntent();
        StartActivity start = AppHost.launch(launcher);
        assertEquals(WelcomeActivity.class.getName(), AppHost.nextStarted(start).getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Only the first start leads to welcome; the same launcher intent then leads to login.
        StartActivity again = AppHost.launch(launcher);
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void aStartPointsThePcBarcodeClientAtTheIbsServerOfTheIni() {
        AppHost.startApp();
        // Host and port come from the configuration read at start.
        assertEquals("127.0.0.1", PackClient.hostname);
        assertEquals(6606, PackClient.listenPort);
    }
}
