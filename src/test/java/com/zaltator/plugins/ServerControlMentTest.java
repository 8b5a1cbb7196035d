/*
 * Checks the UDP remote control, using a Host activity that records each onBackCallEvent as hex
 * status plus message in a blocking queue. One test sends a datagram to SERVER_PORT on loopback
 * and waits for the recorded event. The other test holds that port first and checks that the
 * thread the control starts ends without an uncaught exception. Constructing ServerControlMent
 * starts its listening thread, which is why each test creates it after arranging the port.
 */
package com.zaltator.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The UDP remote control: a text sent to its port on 127.0.0.1 reaches the activity's onBackCallEvent. */
@RunWith(RobolectricTestRunner.class)
public class ServerControlMentTest {
    /**
     * Public and static so Robolectric can instantiate it as an activity.
     */
    public static class Host extends Activity implements OnBackCall {
        /**
         * The queue is thread-safe because events are added from the control's thread while the
         * test thread polls.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onBackCallEvent(int status, String msg) {
            // %X prints the status in uppercase hex without padding, so the assertion compares it
            // as plain text.
            events.add(String.format("0x%X %s", status, msg));
        }
    }

    @Test
    public void aTextReachesOnBackCallEventWithItsCode() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ServerControlMent control = new ServerControlMent(host);
        // Port 0 lets the sender take any free port; only the destination port matters.
        try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] text = "pic_next".getBytes("UTF-8");
            String event = null;
            // sent again until the control's thread has bound its port
            for (int i = 0; i < 50 && event == null; i++) {
                remote.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(),
                        ServerControlMent.SERVER_PORT));
                // Each poll waits up to 200 ms, so the loop gives the control about 10 s (50 × 200
                // ms) to start listening.
                event = host.events.poll(200, TimeUnit.MILLISECONDS);
            }
            assertNotNull(event);
            assertEquals("0x9012 pic_next", event);
        } finally {
            // Closing in finally frees SERVER_PORT even when an assertion fails; otherwise the
            // other test's bind at the same port would fail.
            control.closeServer();
        }
    }

    @Test
    public void aPortInUseEndsTheControlThreadWithoutAnError() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler receives exceptions left uncaught on any thread, including the
        // control's thread. The old handler is restored in finally so other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        // Holding SERVER_PORT here makes the control's own bind fail.
        try (DatagramSocket other = new DatagramSocket(ServerControlMent.SERVER_PORT)) {
            // Threads present before construction are recorded, so every thread found afterwards
            // but not in this set was started during construction. Each such thread is joined for
            // up to 5 s, so any failure reaches the handler before the check.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            new ServerControlMent(host);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    thread.join(5000);
                }
            }
            // Nothing in the queue means no thread ended with an uncaught exception.
            assertNull(errors.poll());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
