/*
 * Opens a purchase bill under different reported device models and checks how ScannerFactory's
 * scanner feeds codes to it. Each test points serial.root at a temporary folder with a dev
 * directory and clears the property afterwards. For the alps handheld, codes are fed to
 * ScanThread. For the LK1180, codes arrive on ttyS2 ended by CR, CR/LF or a comma, and init and
 * release commands are written to ttyS3. An unknown device and an unopenable port end in toasts.
 * Codes that arrive are checked by the bill's total text and by the codes saved for
 * BillActivity.billsBean.
 */
package com.mimetra.drugcodemanager.activity;

import android.os.Looper;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.scannerfactory.ScannerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import cn.pda.scan.ScanThread;

import static com.mimetra.drugcodemanager.activity.BillSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Codes from the handhelds' own scanners reach an open bill through ScannerFactory. The device is
 * named by Build.MODEL and MANUFACTURER as each reports them. LK1180's two serial ports
 * (/dev/ttyS2 the scan engine's output, /dev/ttyS3 its command port) are Unix sockets this test
 * listens on under the stand-in's root directory serial.root.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareScannerBillTest {
    /**
     * Both codes are saved, in arrival order, by the split test.
     */
    private static final String AMOXICILLIN = "81000011234567890001";
    private static final String GRANULES = "81000021234567890003";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final BillSteps steps = new BillSteps();

    @Before
    public void setUp() {
        // The dev folder has to exist before sockets can be bound inside it.
        new File(tmp.getRoot(), "dev").mkdir();
        System.setProperty("serial.root", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("serial.root");
    }

    /**
     * Reads the current bill back from the database; the tests compare against ordered lists, so
     * the key order of codeBeanMap matters.
     */
    private static ArrayList<String> savedCodes() {
        return new ArrayList<>(DB_bills.searchBillsBeanById(BillActivity.billsBean.bills_id, false).codeBeanMap.keySet());
    }

    /**
     * Binds a listening Unix socket at dev/<name>; the scanner's open connects to it, and accept
     * yields the peer that the test writes to or reads from.
     */
    private ServerSocketChannel port(String name) throws Exception {
        ServerSocketChannel line = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        line.bind(UnixDomainSocketAddress.of(new File(tmp.getRoot(), "dev/" + name).toPath()));
        return line;
    }

    @Test
    public void gc450CodeUnderTheBeamBecomesACodeOfTheBill() throws Exception {
        ShadowBuild.setModel("HandHeld-1");
        ShadowBuild.setManufacturer("alps");
        steps.signIn();
        BillActivity bill = steps.newBill("采购入库");
        steps.typeBillNumber("RK001");

        // The code is queued before the scan button is tapped, so the scan the tap starts has it
        // to read.
        ScanThread.feed(AMOXICILLIN, "Code128");
        bill.findViewById(R.id.scan_start_right_layout).performClick();
        // waitFor gives up after 100 rounds of 50 ms; the assertion below then fails if the count
        // never changed.
        BillSteps.waitFor(() -> text(bill, R.id.txt_totalnumber).equals("共计 1 个药监码"));
        assertEquals(Collections.singletonList(AMOXICILLIN), savedCodes());
        steps.backToStock();
    }

    @Test
    public void lk1180SplitsItsFirstPortIntoCodesAndCommandsTheSecond() throws Exception {
        ShadowBuild.setModel("v201");
        ShadowBuild.setManufacturer("unknown");
        try (ServerSocketChannel engine = port("ttyS2"); ServerSocketChannel command = port("ttyS3")) {
            steps.signIn();
            BillActivity bill = steps.newBill("采购入库");
            steps.typeBillNumber("RK001");
            // accept blocks until the bill's scanner opens each port.
            SocketChannel enginePeer = engine.accept();
            SocketChannel commandPeer = command.accept();
            // One write carries two codes with different endings, CR/LF and a comma, and both must
            // be split out.
            enginePeer.write(ByteBuffer.wrap((AMOXICILLIN + "\r\n" + GRANULES + ",").getBytes()));
            BillSteps.waitFor(() -> text(bill, R.id.txt_totalnumber).equals("共计 2 个药监码"));
            assertEquals(Arrays.asList(AMOXICILLIN, GRANULES), savedCodes());

            // Leaving the bill releases the scanner (before the sockets close): the release
            // commands follow the init commands on the command port, which is then closed.
            steps.backToStock();
            // readAllBytes returns only once the scanner has closed the command port, so this also
            // checks that close.
            assertEquals("$S\r$CSNRM02\r$As\r$R\r" + "$S\r$CSNRM00\r$As\r$R\r",
                    new String(Channels.newInputStream(commandPeer).readAllBytes()));
            enginePeer.close();
        }
    }

    @Test
    public void lk1180CodeStillOnItsWayWhenTheBillPausesIsDroppedWithoutACrash() throws Exception {
        ShadowBuild.setModel("v201");
        ShadowBuild.setManufacturer("unknown");
        try (ServerSocketChannel engine = port("ttyS2"); ServerSocketChannel command = port("ttyS3")) {
            steps.signIn();
            steps.newBill("采购入库");
            steps.typeBillNumber("RK001");
            SocketChannel enginePeer = engine.accept();
            command.accept();
            // The code is read and its delivery waits on the main looper while the bill pauses,
            // which releases the scanner.
            enginePeer.write(ByteBuffer.wrap((AMOXICILLIN + "\r").getBytes()));
            // Waits up to five seconds for the read code to be posted to the main looper, without
            // running it.
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(50);
            }
            // The pause releases the scanner first, and only then does idling run the posted
            // delivery; no code is saved.
            steps.bill.pause();
            BillSteps.idle();
            assertEquals(Collections.emptyList(), savedCodes());
            enginePeer.close();
        }
    }

    @Test
    public void aScannerTheFactoryDoesNotKnowIsToldWithoutTrappingTheBill() {
        ShadowBuild.setModel("LPT82");
        ShadowBuild.setManufacturer("PiTECH");
        steps.signIn();
        BillActivity bill = steps.newBill("采购入库");
        // The focus comes back, as after any dialog: nothing takes it again.
        bill.onWindowFocusChanged(true);
        // The refusal comes as a toast only, leaving the bill usable.
        assertEquals("不支持的扫描设备<GC350>", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.showing(R.id.message_content));
    }

    @Test
    public void lk1180PortThatDoesNotOpenShowsTheDriversError() {
        ShadowBuild.setModel("v201");
        ShadowBuild.setManufacturer("unknown");
        steps.signIn();
        steps.newBill("采购入库");
        // No socket is bound in this test, so opening ttyS2 fails; the factory keeps the driver's
        // error text, which is also the latest toast.
        assertEquals("初始化扫描头</dev/ttyS2,9600,N,1,8>失败", ScannerFactory.getLastError());
        assertEquals(ScannerFactory.getLastError(), ShadowToast.getTextOfLatestToast());
    }
}
