/*
 * Drives WebviewFragment's JavaScript bridge inside a Robolectric FragmentActivity, the way a page
 * would. setUp gives serial.root a temporary directory with a dev folder, stores a known
 * ANDROID_ID and attaches the fragment. show then picks up the fragment's WebView and the object
 * registered on it as javaBridge. call invokes jbExecuteAction and pumps the main looper until the
 * WebView loads a javascript: URL for that callback id, since answers come back as loaded scripts.
 * The tests cover device info, printing to a socket-backed port, an unknown plugin, link handling,
 * plugin ownership after the activity is recreated, and a card read that blocks.
 */
package com.zaltator.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The WebView bridge as a page uses it: calls on the object the fragment hands the WebView as
 * "javaBridge", answers as the scripts the fragment loads into the WebView (ShadowWebView records
 * them).
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {
    /**
     * A fixed value written into Settings.Secure, so the uuid that getDeviceInfo reports can be
     * compared with a known string.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<FragmentActivity> controller;
    private WebView webview;
    private WebviewFragment.javaBridge page;

    @Before
    public void setUp() {
        // Tests that bind dev/ttyS0 need this folder to exist first.
        new File(tmp.getRoot(), "dev").mkdir();
        System.setProperty("serial.root", tmp.getRoot().getPath());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        show(controller.get(), new WebviewFragment());
    }

    private void show(FragmentActivity activity, WebviewFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // commit only schedules the transaction; running it now creates the fragment's view, so
        // fragment.webview is set before the next line reads it.
        activity.getSupportFragmentManager().executePendingTransactions();
        webview = fragment.webview;
        // The shadow returns the object the fragment added with addJavascriptInterface under this
        // name. It is cast so the test can call its methods directly, as page scripts would.
        page = (WebviewFragment.javaBridge) shadowOf(webview).getJavascriptInterface("javaBridge");
    }

    @After
    public void tearDown() {
        System.clearProperty("serial.root");
    }

    /** The page's call; the script the bridge hands back to the WebView for it. */
    private String call(String cls, String action, String args, String callbackId) throws InterruptedException {
        // The answer may be produced on another thread and posted to the main looper. So the loop
        // runs the looper's pending tasks, checks the last loaded URL and sleeps 10 ms, for up to
        // 10 s.
        page.jbExecuteAction(cls, action, args, callbackId);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webview).getLastLoadedUrl();
            // The prefix check skips earlier scripts, such as the deviceInfo assignment or a
            // previous callback. For "cb1" it matches "javascript:cb1(false,{\"success\":true});".
            // Only the last load is visible, so a callback overwritten by a later load would not
            // be seen.
            if (url != null && url.startsWith("javascript:" + callbackId + "(")) {
                return url;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + callbackId);
    }

    @Test
    public void deviceInfoCarriesTheDeviceId() throws Exception {
        assertEquals(ANDROID_ID, new JSONObject(page.getDeviceInfo()).getString("uuid"));
        // Calling getDeviceInfo also loads a script that assigns the same JSON text to the page's
        // deviceInfo variable.
        assertEquals("javascript:deviceInfo=" + page.getDeviceInfo() + ";", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void receiptPrintedFromThePageArrivesAtThePrinterPort() throws Exception {
        try (ServerSocketChannel printer = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            // The socket is bound before open is called, so the plugin's connect finds a listener.
            printer.bind(UnixDomainSocketAddress.of(new File(tmp.getRoot(), "dev/ttyS0").toPath()));
            assertEquals("javascript:cb1(false,{\"success\":true});",
                    call("et58_print", "open", "{\"params\":\"/dev/ttyS0,9600,N,1,8\"}", "cb1"));
            // open has answered by now, so this accepts the already queued connection.
            SocketChannel peer = printer.accept();
            String receipt = "{\"msg\":{\"company\":\"示例药房\",\"product\":\"阿莫西林胶囊\",\"order\":\"NO.20260315001\","
                    + "\"fee\":\"25.00元\",\"date\":\"2026年03月15日\",\"time\":\"14点25分\"}}";
            assertEquals("javascript:cb2(false,{\"success\":true});", call("et58_print", "outch", receipt, "cb2"));
            // close ends the connection, which gives readAllBytes below its end of stream.
            call("et58_print", "close", "{}", "cb3");

            // The expected stream is the six receipt fields in the order outch writes them, each
            // GB2312-encoded and followed by its feed, then the three bytes 1b 69 01.
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            String[] fields = {"示例药房", "阿莫西林胶囊", "NO.20260315001", "25.00元", "2026年03月15日", "14点25分"};
            for (int i = 0; i < fields.length; i++) {
                expected.write(fields[i].getBytes("GB2312"));
                // ET58 feeds with ESC d n: one line after each field, four before the cut
                expected.write(new byte[] {0x1b, 0x64, (byte) (i < fields.length - 1 ? 1 : 4)});
            }
            expected.write(new byte[] {0x1b, 0x69, 1});
            assertArrayEquals(expected.toByteArray(), Channels.newInputStream(peer).readAllBytes());
        }
    }

    @Test
    public void anUnknownPluginAnswersSuccessFalse() throws Exception {
        String script = call("nosuchplugin", "open", "{}", "cb4");
        // The script is passed as the failure message so the full answer shows on failure. Only
        // the prefix is fixed, since the error text after success:false may vary.
        assertTrue(script, script.startsWith("javascript:cb4(false,{\"success\":false"));
    }

    @Test
    public void onlyLinksWithinThePageSiteAreFollowed() {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        // The url argument sets the page's site. A link on the same host and port returns false
        // and stays in the WebView; another host returns true and is not loaded there.
        args.putCharSequence("url", "http://127.0.0.1:8080/shop/index.html");
        fragment.setArguments(args);
        show(Robolectric.buildActivity(FragmentActivity.class).setup().get(), fragment);
        WebViewClient client = shadowOf(webview).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webview, "http://127.0.0.1:8080/shop/order.html"));
        assertTrue(client.shouldOverrideUrlLoading(webview, "http://www.example.com/"));
    }

    @Test
    public void aRecreatedActivityGetsPluginsOfItsOwn() throws Exception {
        // This first call creates the et58_print plugin while the original activity is current.
        call("et58_print", "close", "{}", "cb5");
        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // fragment. So the fragment is found again by its container id, and webview and page are
        // refreshed from the new instance.
        controller.recreate();
        FragmentActivity activity = controller.get();
        webview = ((WebviewFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).webview;
        page = (WebviewFragment.javaBridge) shadowOf(webview).getJavascriptInterface("javaBridge");
        call("et58_print", "close", "{}", "cb6");
        // Looking the plugin up with the new activity must give an instance whose ctx is that
        // activity, not the destroyed one.
        Object plugin = WebJavaBridge.pluginManager.getPlugin(activity, "et58_print", et58_print.class).plugin;
        assertSame(activity, ((et58_print) plugin).ctx);
    }

    @Test
    public void readcardAnswersWhileTheReaderWaitsForACard() throws Exception {
        CountDownLatch cardPresented = new CountDownLatch(1);
        // the reader waits up to the read's timeout (15 s) for a card, as a device with none presented
        kkcard reader = new kkcard(null) {
            // Blocks until the latch is released or the timeout passes, always returning 0.
            @Override
            public int card_readcard(String callback, int timeout) {
                try {
                    cardPresented.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        };
        long start = System.nanoTime();
        // onExecute must answer success without waiting for card_readcard, which the 5 s bound
        // checks against the reader's longer wait.
        assertTrue(reader.onExecute("readcard", new JSONObject(), "cb7").getBoolean("success"));
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        // Releasing the latch ends the reader's wait so it does not linger after the test.
        cardPresented.countDown();
    }
}
