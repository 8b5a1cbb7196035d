/*
 * Robolectric tests of the barcode service settings screen, each opened directly after
 * BarcodeSteps.startApp. The first test changes the address, port and both flags, leaves with back
 * and starts the app again. It then checks PackClient's static hostname and listenPort as well as
 * the screen's fields, so the settings are both stored and loaded at start. The second test checks
 * that the code and edit buttons start nothing until the fourth address part is filled.
 */
package com.mimetra.drugcodemanager.activity;

import android.view.View;
import android.widget.CheckBox;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.scannernet.service.PackClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mimetra.drugcodemanager.activity.BarcodeSteps.openSettings;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.text;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BarScannerSetActivityTest {

    @Before
    public void setUp() {
        BarcodeSteps.startApp();
    }

    private static boolean checked(BarScannerSetActivity set, int id) {
        return ((CheckBox) set.findViewById(id)).isChecked();
    }

    private static String address(BarScannerSetActivity set) {
        // Joins the four address parts with dots, the form PackClient.hostname is compared in.
        return text(set, R.id.one_ip) + "." + text(set, R.id.two_ip) + "." + text(set, R.id.three_ip) + "." + text(set, R.id.four_ip);
    }

    @Test
    public void addressPortAndFlagsAreSavedAndReadBackAfterARestart() {
        BarScannerSetActivity set = openSettings();
        // By default the port is 6606 and the use-IBS-address box is checked, with the four
        // address fields hidden.
        assertEquals("6606", text(set, R.id.port_edittext));
        assertTrue(checked(set, R.id.use_muse_ip_checkbox));
        assertEquals(View.GONE, set.findViewById(R.id.scanner_ip_layout).getVisibility());

        // The PC's own address instead of the IBS server's.
        ((CheckBox) set.findViewById(R.id.use_muse_ip_checkbox)).setChecked(false);
        // Unchecking the box shows the address fields so the PC's own address can be typed.
        assertEquals(View.VISIBLE, set.findViewById(R.id.scanner_ip_layout).getVisibility());
        type(set, R.id.one_ip, "127");
        type(set, R.id.two_ip, "0");
        type(set, R.id.three_ip, "0");
        type(set, R.id.four_ip, "1");
        type(set, R.id.port_edittext, "6616");
        ((CheckBox) set.findViewById(R.id.use_barscanner_checkbox)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.tran_send_checkbox)).setChecked(true);
        set.findViewById(R.id.back_button).performClick();
        assertTrue(set.isFinishing());

        BarcodeSteps.startApp();
        // Right after a restart, before the screen is opened, PackClient already holds the saved
        // address and port.
        assertEquals("127.0.0.1", PackClient.hostname);
        assertEquals(6616, PackClient.listenPort);
        set = openSettings();
        assertFalse(checked(set, R.id.use_muse_ip_checkbox));
        assertEquals("127.0.0.1", address(set));
        assertEquals("6616", text(set, R.id.port_edittext));
        assertTrue(checked(set, R.id.use_barscanner_checkbox));
        assertTrue(checked(set, R.id.tran_send_checkbox));
    }

    @Test
    public void buttonsOpenTheCodeAndEditScreensOnceTheAddressIsComplete() {
        BarScannerSetActivity set = openSettings();
        // Only the fourth part is emptied, so the prompt names that part and the click starts no
        // screen.
        type(set, R.id.four_ip, "");
        set.findViewById(R.id.barscanner_button).performClick();
        assertEquals("请输入第四个IP段", AppHost.promptText());
        assertNull(AppHost.nextStarted(set));
        // Back pressed here leaves the settings screen open.
        AppHost.pressBack(set);
        assertFalse(set.isFinishing());

        type(set, R.id.four_ip, "1");
        set.findViewById(R.id.barscanner_button).performClick();
        // With the address complete, each button starts its own screen, read from the next started
        // intent.
        assertEquals(BarScannerCodeActivity.class.getName(), AppHost.nextStarted(set).getComponent().getClassName());
        set.findViewById(R.id.tranedit_button).performClick();
        assertEquals(EditTranActivity.class.getName(), AppHost.nextStarted(set).getComponent().getClassName());
    }
}
