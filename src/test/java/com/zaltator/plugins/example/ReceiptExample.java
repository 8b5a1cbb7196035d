package com.zaltator.plugins.example;

import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltator.plugins.SdcardFiles;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example command: plays the printer for ReceiptActivity. The printer's port
 * /dev/ttyS0 is a Unix socket under a temporary root directory (serial.root) that the stand-in
 * libprint connects to; prints what the activity shows and the bytes that arrived at the port.
 * Run it with: mvn -q test -Dtest=ReceiptExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SdcardFiles sdcard = new SdcardFiles();

    @Test
    public void run() throws Exception {
        new File(tmp.getRoot(), "dev").mkdir();
        System.setProperty("serial.root", tmp.getRoot().getPath());
        try (ServerSocketChannel printer = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            printer.bind(UnixDomainSocketAddress.of(new File(tmp.getRoot(), "dev/ttyS0").toPath()));
            ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
            System.out.println("== ReceiptActivity shows:");
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.print(((TextView) content.getChildAt(0)).getText());
            SocketChannel peer = printer.accept();
            byte[] bytes = Channels.newInputStream(peer).readAllBytes();
            System.out.println("== " + bytes.length + " bytes arrived at the printer port:");
            // the text as GB2312, other control bytes as <hex>
            String text = new String(bytes, Charset.forName("GB2312"));
            StringBuilder shown = new StringBuilder();
            for (char c : text.toCharArray()) {
                shown.append(c < 0x20 && c != '\n' ? String.format("<%02X>", (int) c) : String.valueOf(c));
            }
            System.out.println(shown);
        } finally {
            System.clearProperty("serial.root");
        }
    }
}
