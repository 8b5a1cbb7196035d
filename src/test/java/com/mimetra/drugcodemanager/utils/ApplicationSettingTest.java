/*
 * Robolectric test that a scanner port set through ApplicationSetting survives a second startApp,
 * read back by the setting and also found in PackClient.listenPort.
 */
package com.mimetra.drugcodemanager.utils;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.scannernet.service.PackClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingTest {

    @Test
    public void aChangedScannerPortIsKeptOverARestart() {
        AppHost.startApp();
        assertTrue(ApplicationSetting.setScannerPort("7010"));

        AppHost.startApp();
        assertEquals(7010, ApplicationSetting.getScannerPort());
        assertEquals(7010, PackClient.listenPort);
    }
}
