/*
 * Robolectric tests of the scanner code screen against a BarcodeServer started on port 0, whose
 * real port getPort() reports. setUp sets the device model and maker, starts the app and opens
 * BarScannerSetActivity. Each test then opens the code screen or EditTranActivity from there with
 * that port typed in. Codes are put before the scan engine with ScanThread.feed and read when the
 * floating scan button is clicked. waitFor and assertShows run the main looper until the service
 * thread's answer appears on screen. tearDown closes the code screen and waits out its link test
 * before stopping the server.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.scannernet.service.TranCodeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import cn.pda.scan.ScanThread;
import standin.BarcodeServer;

import static com.mimetra.drugcodemanager.activity.BarcodeSteps.DRUG;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.EAN;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.assertShows;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.text;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.type;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The screen has no field to type a code in: codes come from the device's scanner. The device
 * here is a GC450 handheld, whose scan engine stand-in reads the codes put in front of it.
 */
@RunWith(RobolectricTestRunner.class)
public class BarScannerCodeActivityTest {
    /**
     * Replaced in stoppedServiceShowsTheLinkDown, so tearDown stops whichever server is current.
     */
    private BarcodeServer server;
    private BarScannerSetActivity set;
    /**
     * Stays null when a test never calls openCode, which tearDown checks before pressing back.
     */
    private BarScannerCodeActivity code;

    @Before
    public void setUp() throws Exception {
        server = BarcodeServer.start(0);
        // Set before startApp, so the app sees this device from its first start.
        ShadowBuild.setModel("HandHeld-1");
        ShadowBuild.setManufacturer("alps");
        BarcodeSteps.startApp();
        set = BarcodeSteps.openSettings();
    }

    @After
    public void tearDown() throws Exception {
        if (code != null) {
            // Leaving through the screen's own back button ends its link test; the sleep lets the
            // last one-second round finish before the server goes away.
            code.findViewById(R.id.back_button).performClick();
            // The screen's link test runs once a second: its last round still finds the service.
            Thread.sleep(1500);
        }
        server.stop();
    }

    private void openCode(boolean convert) {
        ((CheckBox) set.findViewById(R.id.tran_send_checkbox)).setChecked(convert);
        code = BarcodeSteps.openFrom(set, server.getPort(), R.id.barscanner_button);
    }

    private ListView list() {
        return (ListView) code.findViewById(R.id.codes_listview);
    }

    /** The code under the beam, then the floating scan button; waits for its row. */
    private void scan(String barcode) throws Exception {
        // The count is taken before feeding so waitFor can tell that this scan added a row rather
        // than an earlier one.
        int rows = list().getCount();
        ScanThread.feed(barcode, "Code128");
        code.findViewById(R.id.scan_start_right_layout).performClick();
        waitFor("a row for " + barcode, 5000, () -> list().getCount() > rows);
    }

    /** The newest row: its code and state. */
    private String newestRow() {
        // A null convertView makes the adapter build a fresh row view; position 0 is the newest
        // entry.
        View row = list().getAdapter().getView(0, null, list());
        return ((TextView) row.findViewById(R.id.drug_number_textview)).getText() + " "
                + ((TextView) row.findViewById(R.id.result_textview)).getText();
    }

    @Test
    public void drugCodeIsConvertedWhileItsPairExists() throws Exception {
        // The pair must exist on the service before the code screen opens, so it is added through
        // EditTranActivity first.
        EditTranActivity edit = BarcodeSteps.openFrom(set, server.getPort(), R.id.tranedit_button);
        type(edit, R.id.drug_number_edittext, DRUG);
        type(edit, R.id.ean13_edittext, EAN);
        edit.findViewById(R.id.submit_button).performClick();
        assertShows("增加成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);
        edit.findViewById(R.id.back_button).performClick();

        openCode(true);
        scan(DRUG);
        // With conversion on, the scan finds the pair: the row says 转换, the EAN shows in the
        // converted field, and only the EAN reaches the server.
        assertEquals(DRUG + " 转换", newestRow());
        assertEquals(EAN, text(code, R.id.trancode_textview));
        assertEquals("成功上送转换的商品码:\n" + EAN + "\n无药品信息", text(code, R.id.send_result_textview));
        assertEquals(Collections.singletonList(EAN), server.getSent());

        // The entry opens EditTranActivity with its codes; the pair is deleted there.
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        // The entry's detail dialog shows the row's state; its edit button starts EditTranActivity
        // already filled with both codes.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("转换 ", ((TextView) detail.findViewById(R.id.result_textview)).getText().toString());
        detail.findViewById(R.id.edit_button).performClick();
        Intent opened = AppHost.nextStarted(code);
        assertEquals(EditTranActivity.class.getName(), opened.getComponent().getClassName());
        edit = AppHost.launch(opened);
        assertEquals(DRUG, text(edit, R.id.drug_number_edittext));
        assertEquals(EAN, text(edit, R.id.ean13_edittext));
        edit.findViewById(R.id.delete_button).performClick();
        assertShows("删除成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);

        // The same drug code scanned after the pair is gone fails: the row says 失败 and the
        // server's sent list still holds only the one EAN, so a failed conversion sends nothing.
        scan(DRUG);
        assertEquals(DRUG + " 失败", newestRow());
        assertEquals("无转换数据:" + DRUG + "\n无药品信息", text(code, R.id.send_result_textview));
        // The total counts every scan, the failed one included: 1 converted plus 1 failed makes 2.
        assertEquals("共计扫描 2 个条码", text(code, R.id.txt_totalnumber));
        assertEquals(Collections.singletonList(EAN), server.getSent());
    }

    @Test
    public void codeIsSentAsIsWithoutConversion() throws Exception {
        openCode(false);
        // Without conversion the converted-code area is hidden and the drug code goes to the
        // server as it was scanned.
        assertEquals(View.GONE, code.findViewById(R.id.trancode_layout).getVisibility());
        scan(DRUG);
        assertEquals(DRUG + " 直传", newestRow());
        assertEquals("成功上送不转换的条码:\n" + DRUG + "\n无药品信息", text(code, R.id.send_result_textview));
        assertEquals(Arrays.asList(DRUG), server.getSent());
    }

    @Test
    public void screensWaitForTheServiceOffTheirUiThread() throws Exception {
        EditTranActivity edit = BarcodeSteps.openFrom(set, server.getPort(), R.id.tranedit_button);
        type(edit, R.id.drug_number_edittext, DRUG);
        type(edit, R.id.ean13_edittext, EAN);
        // While the server holds, the request cannot finish. performClick returns and the 正在上送...
        // text can show only if the send waits off the main thread; a wait on it would block this
        // test.
        server.hold();
        edit.findViewById(R.id.submit_button).performClick();
        waitFor("the pair on its way", 3000, () -> text(edit, R.id.send_result_textview).equals("正在上送..."));
        server.release();
        assertShows("增加成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);

        openCode(false);
        server.hold();
        ScanThread.feed(DRUG, "Code128");
        code.findViewById(R.id.scan_start_right_layout).performClick();
        waitFor("the code on its way", 3000, () -> text(code, R.id.send_result_textview).equals("正在上送..."));
        server.release();
        // The row appears only after release, when the held request gets its answer.
        waitFor("a row for the code", 5000, () -> list().getCount() == 1);
        assertEquals(DRUG + " 直传", newestRow());
    }

    @Test
    public void theLinkTestEndsWhenTheSystemDestroysTheScreen() throws Exception {
        // Threads already attributed to the class are noted first and removed below, so exactly
        // the one thread this screen starts, its link test, is left.
        Set<Thread> others = AppHost.threadsIn(BarScannerCodeActivity.class);
        type(set, R.id.port_edittext, Integer.toString(server.getPort()));
        set.findViewById(R.id.barscanner_button).performClick();
        // Built with an ActivityController rather than launch so the test can drive pause, stop
        // and destroy as the system would, without the back button.
        ActivityController<BarScannerCodeActivity> screen =
                Robolectric.buildActivity(BarScannerCodeActivity.class, AppHost.nextStarted(set)).setup();
        Set<Thread> threads = AppHost.threadsIn(BarScannerCodeActivity.class);
        threads.removeAll(others);
        assertEquals(1, threads.size());

        screen.pause().stop().destroy();
        Thread linkTest = threads.iterator().next();
        // The bounded join makes a thread that keeps running fail the next assert instead of
        // hanging the test.
        linkTest.join(3000);
        assertFalse(linkTest.isAlive());
        // Its last round, started just before it ended, still finds the service (as in tearDown).
        waitFor("the last round", 3000, () -> AppHost.threadsIn(TranCodeService.class).isEmpty());
    }

    @Test
    public void stoppedServiceShowsTheLinkDown() throws Exception {
        openCode(false);
        waitFor("link up", 3000, () -> text(code, R.id.net_status_textview).equals("已建立网络连接"));

        int port = server.getPort();
        // The port is kept so the new server below listens where the open screen already points.
        server.stop();
        // 8 s leaves room for several one-second link rounds plus their connect timeouts before
        // the status turns.
        waitFor("link down", 8000, () -> text(code, R.id.net_status_textview).equals("未建立连接"));
        // Back on the same port: the link comes up again.
        server = BarcodeServer.start(port);
        waitFor("link up again", 8000, () -> text(code, R.id.net_status_textview).equals("已建立网络连接"));
    }

    @Test
    public void aScanWhileTheServiceIsDownIsAnsweredWithinTheConnectTimeouts() throws Exception {
        openCode(false);
        waitFor("link up", 3000, () -> text(code, R.id.net_status_textview).equals("已建立网络连接"));
        server.stop();
        waitFor("link down", 8000, () -> text(code, R.id.net_status_textview).equals("未建立连接"));
        // The link test goes on meanwhile; the scan waits at most for one test round and its own.
        ScanThread.feed(DRUG, "Code128");
        // The scan is sent only after the link is reported down, so it meets a dead server and
        // must answer with the no-connection text.
        code.findViewById(R.id.scan_start_right_layout).performClick();
        waitFor("the scan's answer", 10000,
                () -> text(code, R.id.send_result_textview).equals("与扫码服务器未建立连接\n请检查网络和联线"));
    }
}
