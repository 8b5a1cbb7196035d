/*
 * Drives DevicesManager under Robolectric with serial.root pointing at a temporary folder, so each
 * configured device path resolves to a Unix socket that the test binds under that folder. The
 * tests check that the config is written with defaults and read back, and that each Create method
 * picks a driver class by id or returns 0. They also check that card, keyboard and ID-card calls
 * reach their sockets, and that a receipt printed through PM58 or ET58 arrives byte for byte.
 * SdcardFiles keeps the fixed config file on the machine out of each test's way.
 */
package com.zaltator.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * DevicesManager over the stand-in device libraries: the device paths of its config are Unix
 * sockets this test listens on under the root directory serial.root.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SdcardFiles sdcard = new SdcardFiles();
    private Activity activity;

    @Before
    public void setUp() {
        // Binding a socket needs its parent directory, so dev must exist before listen is called.
        new File(tmp.getRoot(), "dev").mkdir();
        System.setProperty("serial.root", tmp.getRoot().getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so the property does not carry over into later tests in the same JVM.
        System.clearProperty("serial.root");
    }

    private ServerSocketChannel listen(String device) throws Exception {
        ServerSocketChannel port = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // A configured path such as /dev/ttyS1 is joined under the temporary root as a child path,
        // so the socket file lands inside that folder.
        port.bind(UnixDomainSocketAddress.of(new File(tmp.getRoot(), device).toPath()));
        return port;
    }

    @Test
    public void configDefaultsAreWrittenWhenMissingAndReadBackWhenPresent() throws Exception {
        DevicesManager dm = new DevicesManager(activity);
        // SdcardFiles removed any earlier config, so this file can only hold what the constructor
        // wrote: the defaults.
        File conf = new File(define.zbdevicesConf);
        assertEquals(dm.getDefaultDevicesConfig().toString(),
                new JSONObject(new String(Files.readAllBytes(conf.toPath()), "UTF-8")).toString());

        // Two keys are changed and written; a second DevicesManager must load the same JSON, which
        // shows the file is read when it is present.
        dm.devicesInfo.put("print", define.print_list[2]);
        dm.devicesInfo.put("dev_print", "/dev/ttyS1");
        dm.writeMeteredInfo(define.zbdevicesConf);
        assertEquals(dm.devicesInfo.toString(), new DevicesManager(activity).devicesInfo.toString());
    }

    @Test
    public void createChoosesTheClassByItsId() {
        DevicesManager dm = new DevicesManager(activity);
        assertSame(pm58_print.class, made(dm.CreatePrint(define.print_pm58), dm.m_print));
        assertSame(et58_print.class, made(dm.CreatePrint(define.print_ez58), dm.m_print));
        // any other printer id gets the ET58 class
        assertSame(et58_print.class, made(dm.CreatePrint(define.print_whe25), dm.m_print));
        assertSame(kkcard.class, made(dm.CreateCard(define.card_mt138), dm.m_card));
        assertSame(kkmifareonecard.class, made(dm.CreateCard(define.card_rc100r), dm.m_card));
        assertSame(pn532_rfidcard.class, made(dm.CreateCard(define.card_hx), dm.m_card));
        assertSame(kkcard.class, made(dm.CreateCard(define.card_rfm13), dm.m_card));
        assertSame(kkkmy.class, made(dm.CreateKeyboard(define.keyboard_kmy3501), dm.m_keyboard));
        assertSame(kkonekeyboard.class, made(dm.CreateKeyboard(define.keyboard_onekeyboard), dm.m_keyboard));
        assertSame(idcard.class, made(dm.CreateIDCard(define.idcard_xzx_usb), dm.m_idcard));
        assertSame(kkidreader.class, made(dm.CreateIDCard(define.idcard_hs_serial), dm.m_idcard));
        // An id 0x10 above a known card id, device_not_set and idcard_gt_usb are not handled, so
        // each Create call returns 0.
        assertEquals(0, dm.CreateCard(define.card_mt138 + 0x10));
        assertEquals(0, dm.CreateKeyboard(define.device_not_set));
        assertEquals(0, dm.CreateIDCard(define.idcard_gt_usb));
    }

    /**
     * Java evaluates arguments left to right, so the device field is read after the Create call
     * has filled it; the helper fails unless that call returned 1.
     */
    private static Class<?> made(int result, Object device) {
        assertEquals(1, result);
        return device.getClass();
    }

    @Test
    public void callsReachTheDevicesOnTheirConfiguredPorts() throws Exception {
        DevicesManager dm = new DevicesManager(activity);
        JSONObject conf = dm.devicesInfo;
        // All three listeners are bound before any device is opened, so each open finds one; each
        // accept after an open takes the waiting link.
        try (ServerSocketChannel card = listen(conf.getString("dev_card"));
             ServerSocketChannel keyboard = listen(conf.getString("dev_keyboard"));
             ServerSocketChannel idcard = listen(conf.getString("dev_idcard"))) {
            dm.CreateCard(define.card_mt138);
            assertEquals(1, dm.card_open(conf.getString("dev_card") + ",9600,N,1,8"));
            SocketChannel reader = card.accept();
            assertEquals(3, dm.card_serial_write(new byte[] {0x02, 0x31, 0x03}, 3));
            ByteBuffer sent = ByteBuffer.allocate(3);
            // A single read may return fewer bytes, so it loops until all 3 are in.
            while (sent.hasRemaining()) {
                reader.read(sent);
            }
            assertArrayEquals(new byte[] {0x02, 0x31, 0x03}, sent.array());
            // The reply byte is written before card_serial_read, which is given 2000 as its wait
            // to collect it.
            reader.write(ByteBuffer.wrap(new byte[] {0x06}));
            assertArrayEquals(new byte[] {0x06}, dm.card_serial_read(2000));
            // no card presented
            assertEquals(0, dm.card_readcard("string", 200));
            dm.card_close();

            dm.CreateKeyboard(define.keyboard_kmy3501);
            assertEquals(1, dm.keyboard_open(conf.getString("dev_keyboard") + ",9600,N,1,8"));
            keyboard.accept();
            assertEquals("", dm.keyboard_readpin(200));

            dm.CreateIDCard(define.idcard_hs_serial);
            // idcard_openserial reports success with 0 here, unlike the 1 returned by the card and
            // keyboard opens.
            assertEquals(0, dm.idcard_openserial(conf.getString("dev_idcard") + ",115200,N,1,8"));
            idcard.accept();
            assertEquals(0, dm.idcard_readidcard(200));
        }
    }

    @Test
    public void pm58ReceiptArrivesAtThePrinterPort() throws Exception {
        // PM58 feeds with ESC J n
        assertArrayEquals(receipt((byte) 0x4a), printReceipt(define.print_pm58));
    }

    @Test
    public void et58ReceiptArrivesAtThePrinterPort() throws Exception {
        // ET58 feeds with ESC d n
        assertArrayEquals(receipt((byte) 0x64), printReceipt(define.print_ez58));
    }

    /**
     * The Chinese text checks that print_change's output reaches the port unchanged; receipt
     * encodes the same lines with GB2312 to build the expected stream.
     */
    private static final String[] LINES = {"示例药房 销售小票", "阿莫西林胶囊 x2  25.00元", "合计: 25.00元"};

    /** A host's receipt through DevicesManager; the bytes that arrived at the printer's port. */
    private byte[] printReceipt(int printer) throws Exception {
        DevicesManager dm = new DevicesManager(activity);
        String dev = dm.devicesInfo.getString("dev_print");
        try (ServerSocketChannel port = listen(dev)) {
            assertEquals(1, dm.CreatePrint(printer));
            assertEquals(1, dm.print_open(dev + ",9600,N,1,8"));
            SocketChannel peer = port.accept();
            for (String line : LINES) {
                // Each line's encoded bytes are sent, and each print_newline(1) matches one '\n'
                // in the expected stream.
                byte[] text = dm.print_change(line);
                assertEquals(1, dm.print_out_ch(text, text.length));
                assertEquals(1, dm.print_newline(1));
            }
            assertEquals(1, dm.print_stepline(3));
            assertEquals(1, dm.print_cut(1));
            // Closing the printer ends the peer's stream, so readAllBytes returns once everything
            // has been sent.
            dm.print_close();
            return Channels.newInputStream(peer).readAllBytes();
        }
    }

    private static byte[] receipt(byte step) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : LINES) {
            bytes.write(line.getBytes("GB2312"));
            bytes.write('\n');
        }
        // After the lines: ESC, the model's feed byte and 3 from print_stepline(3), then ESC 0x69
        // 1 from print_cut(1).
        bytes.write(new byte[] {0x1b, step, 3, 0x1b, 0x69, 1});
        return bytes.toByteArray();
    }
}
