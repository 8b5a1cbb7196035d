/*
 * Checks the serial port class against a Unix domain socket that plays the far end of the line.
 * setUp makes a dev directory under a temporary root, points the serial.root system property at it
 * and listens at dev/ttyS2, so opening /dev/ttyS2 connects to that listener. Each test drives
 * open, read, write and close on the port. tearDown closes the listener and clears the property so
 * later tests do not see this root.
 */
package com.zaltator.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * serial over the stand-in libserial: the port /dev/ttyS2 is a Unix socket this test listens on
 * under the root directory serial.root, the far end of the line. Also the hex text writes of
 * serialext and the device classes.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerSocketChannel line;
    /**
     * JUnit makes a new test class instance for each test, so each test starts with its own port
     * object.
     */
    private final serial port = new serial();

    @Before
    public void setUp() throws Exception {
        File root = tmp.getRoot();
        // The dev directory must exist before the bind below, because binding creates the socket
        // file but not its parent directory.
        new File(root, "dev").mkdir();
        System.setProperty("serial.root", root.getPath());
        line = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        line.bind(UnixDomainSocketAddress.of(new File(root, "dev/ttyS2").toPath()));
    }

    @After
    public void tearDown() throws Exception {
        line.close();
        System.clearProperty("serial.root");
    }

    @Test
    public void bytesCrossTheLineBothWays() throws Exception {
        int fd = port.open("/dev/ttyS2,9600,N,1,8");
        assertTrue(fd > 0);
        // open has already connected, so this accept returns the queued connection at once rather
        // than blocking.
        SocketChannel peer = line.accept();
        peer.write(ByteBuffer.wrap("6901234567892\r".getBytes()));
        // The third argument is the read timeout in milliseconds; the next test checks this. The
        // whole 14-byte text, carriage return included, comes back from this one read.
        assertArrayEquals("6901234567892\r".getBytes(), port.read(fd, 256, 2000));
        // write takes hex text: "1b31" becomes the two bytes 0x1b and 0x31 on the line.
        port.write(fd, "1b31");
        port.close(fd);
        // readAllBytes only returns at end of stream, which comes from the close above; without
        // that close this would block.
        assertArrayEquals(new byte[] {0x1b, 0x31}, Channels.newInputStream(peer).readAllBytes());
    }

    @Test
    public void readWithNothingSentReturnsNullAfterItsTimeout() {
        int fd = port.open("/dev/ttyS2,115200,N,1,8");
        long start = System.nanoTime();
        assertNull(port.read(fd, 256, 300));
        // The bound is 250 ms rather than 300 to leave room for timer granularity, while still
        // showing that read waited for its timeout before answering null.
        assertTrue(System.nanoTime() - start >= 250_000_000L);
        port.close(fd);
    }

    @Test
    public void oddLengthHexTextGetsAnErrorCode() {
        serialext ext = new serialext();
        int fd = ext.open("/dev/ttyS2,9600,N,1,8");
        assertTrue(fd > 0);
        // "1b3" has an odd number of hex digits, so it cannot be split into whole bytes; every
        // write variant answers -1.
        assertEquals(-1, ext.write(fd, "1b3"));
        assertEquals(-1, ext.cardwrite(fd, "1b3"));
        assertEquals(-1, ext.idcardwrite(fd, "1b3"));
        assertEquals(-1, ext.mifareonecardwrite(fd, "1b3"));
        assertEquals(-1, ext.kmyboardwrite(fd, "1b3"));
        assertEquals(-1, ext.onekeyboardwrite(fd, "1b3"));
        ext.close(fd);
        // Both device classes answer -1 for the same text even when constructed with a null
        // argument.
        assertEquals(-1, new pn532_rfidcard(null).serialwrite("1b3"));
        assertEquals(-1, new pm58_print(null).serialwrite("1b3"));
    }

    @Test
    public void aPortThatIsNotThereDoesNotOpen() {
        // Nothing is bound at dev/ttyS3, so open answers a negative value.
        assertTrue(port.open("/dev/ttyS3,9600,N,1,8") < 0);
    }
}
