/*
 * Binds a Unix socket at dev/ttyS0 under a temporary serial.root, opens pm58_print on /dev/ttyS0,
 * and checks that the text, a 3-step feed and a cut arrive at the socket as the encoded text
 * followed by ESC 0x4a 3 and ESC 0x69 1. The socket is bound before print_open, and print_close
 * ends the stream so readAllBytes can return.
 */
package com.zaltator.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A PM58 receipt through the stand-in libprint: text, feed and cut arrive at the printer's port. */
@RunWith(RobolectricTestRunner.class)
public class Pm58PrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Cleared so the property does not reach later tests in the same JVM.
        System.clearProperty("serial.root");
    }

    @Test
    public void textFeedAndCutReachThePort() throws Exception {
        File root = tmp.getRoot();
        new File(root, "dev").mkdir();
        System.setProperty("serial.root", root.getPath());
        try (ServerSocketChannel printer = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            printer.bind(UnixDomainSocketAddress.of(new File(root, "dev/ttyS0").toPath()));
            // Built with null; printing in this test needs no activity.
            pm58_print pm58 = new pm58_print(null);

            assertEquals(1, pm58.print_open("/dev/ttyS0,9600,N,1,8"));
            SocketChannel peer = printer.accept();
            byte[] text = pm58.print_change("药品追溯码");
            assertEquals(1, pm58.print_outch(text, text.length));
            assertEquals(1, pm58.print_step(3));
            assertEquals(1, pm58.print_cutline(1));
            // Closing ends the connection, which lets readAllBytes below return.
            assertEquals(1, pm58.print_close());

            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(text);
            // No newline byte is expected, since print_newline is never called here.
            expected.write(new byte[] {0x1b, 0x4a, 3, 0x1b, 0x69, 1});
            assertArrayEquals(expected.toByteArray(), Channels.newInputStream(peer).readAllBytes());
        }
    }
}
