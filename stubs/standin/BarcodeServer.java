/*
 * Stand-in for the PC barcode service that com.mimetra.scannernet talks to (the real one runs on
 * a PC and cannot be had). Written from the client code: it reads the frames PackClient writes
 * and answers the way TranCodeBean.unpackClient and the screens read them, keeping drug code
 * <-> EAN-13 pairs in memory.
 *
 * Frame (both ways): 2-byte little-endian length of what follows; name/value strings, each a
 * 2-byte little-endian length and GBK bytes; a 2-byte little-endian checksum, the 16-bit sum of
 * the unsigned field bytes. The length counts the fields and the checksum.
 *
 * Pairs are kept per product: the key is the first 7 digits of the drug code, so every pack of a
 * product converts to its EAN-13, and a query by EAN-13 answers that prefix ("药监码前缀").
 * "Sending" a code (modes 0-2) is what the PC service does with it: here it is printed on
 * standard output, one code a line, and kept in getSent().
 *
 * Also, on request only: the answer to the UDP look-up ("lookBarService" on ports 2000-2009,
 * answered as "port\rhost\rip\n"), and the PC side of the USB tunnel (connects to the app on
 * port + 10000 as adb forward would, sends the same line as its greeting, then serves frames).
 * The UDP answer binds to all addresses: run it only inside a network namespace (README).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeServer {
    public static final int DEFAULT_PORT = 6606;
    static final Charset GBK = Charset.forName("GBK");
    static final int PREFIX = 7;

    /** Field names in the order the client writes them. */
    static final String[] NAMES = {"time_stamp", "work_mode", "drug_number", "ean13", "code_level",
            "drug_name", "authorized_no", "manufacture", "ret_mode", "err_msg"};
    static final String[] INFO = {"code_level", "drug_name", "authorized_no", "manufacture"};

    private final ServerSocket serverSocket;
    private final List<Socket> open = new ArrayList<>();
    private final Map<String, Map<String, String>> pairs = new LinkedHashMap<>();
    private final List<String> sent = new ArrayList<>();
    private DatagramSocket lookSocket;
    private volatile Socket usbLink;
    private volatile boolean running = true;
    private boolean held;

    private BarcodeServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public static BarcodeServer start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final BarcodeServer server = new BarcodeServer(ss);
        daemon(new Runnable() {
            public void run() {
                while (server.running) {
                    try {
                        final Socket s = server.serverSocket.accept();
                        // Kept before its thread starts, so that a stop right after closes it too.
                        synchronized (server.open) {
                            if (!server.running) {
                                s.close();
                                return;
                            }
                            server.open.add(s);
                        }
                        daemon(new Runnable() {
                            public void run() {
                                server.serve(s);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listener, the look-up socket and every open link, as a stopped service would. */
    public void stop() {
        running = false;
        try { serverSocket.close(); } catch (IOException e) { }
        if (lookSocket != null)
            lookSocket.close();
        synchronized (open) {
            for (Socket s : open) {
                // shutdownOutput sends the FIN at once; a plain close waits for the reading thread.
                try { s.shutdownOutput(); } catch (IOException e) { }
                try { s.close(); } catch (IOException e) { }
            }
            open.clear();
        }
    }

    /** Holds the answers back until release(): a service that takes its time. */
    public synchronized void hold() {
        held = true;
    }

    public synchronized void release() {
        held = false;
        notifyAll();
    }

    private synchronized void awaitRelease() throws InterruptedException {
        while (held)
            wait();
    }

    /** Codes sent on to the PC so far, in order. */
    public List<String> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** The line the look-up and the USB greeting carry: port, host name, address. */
    String hostLine() {
        String host = "localhost";
        try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { }
        return getPort() + "\r" + host + "\r127.0.0.1\n";
    }

    /**
     * Answers "lookBarService" on the first free UDP port of 2000-2009. It binds to all
     * addresses (a broadcast reaches no socket bound to one address): namespaces only.
     */
    public int startLook() throws IOException {
        for (int p = 2000; p < 2010 && lookSocket == null; p++) {
            try {
                lookSocket = new DatagramSocket(p);
            } catch (IOException e) {
                if (p == 2009)
                    throw e;
            }
        }
        final DatagramSocket ds = lookSocket;
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[1024];
                while (running) {
                    try {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        ds.receive(in);
                        if (!new String(buf, 0, in.getLength(), GBK).trim().equals("lookBarService"))
                            continue;
                        byte[] out = hostLine().getBytes(GBK);
                        ds.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    } catch (IOException e) {
                        if (ds.isClosed())
                            return;
                    }
                }
            }
        });
        return ds.getLocalPort();
    }

    /**
     * The PC side of the USB tunnel: connects to 127.0.0.1 on appPort + 10000 (where adb forward
     * leads to the app's listener), sends the 1024-byte greeting, reads the app's 1024-byte
     * answer and then serves frames on that link. Returns the app's answer.
     */
    public String connectUsb(int appPort) throws IOException {
        final Socket s = new Socket();
        s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), appPort + 10000), 3000);
        try {
            byte[] greeting = new byte[1024];
            byte[] line = hostLine().getBytes(GBK);
            System.arraycopy(line, 0, greeting, 0, Math.min(line.length, greeting.length));
            s.getOutputStream().write(greeting);
            s.getOutputStream().flush();
            byte[] answer = new byte[1024];
            s.setSoTimeout(5000);
            new DataInputStream(s.getInputStream()).readFully(answer);
            s.setSoTimeout(0);
            String text = new String(answer, GBK);
            int nul = text.indexOf(0);
            text = nul >= 0 ? text.substring(0, nul) : text;
            System.out.println("USB: " + text);
            usbLink = s;
            synchronized (open) {
                open.add(s);
            }
            daemon(new Runnable() {
                public void run() {
                    serve(s);
                }
            });
            return text;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                byte[] body = new byte[len];
                in.readFully(body);
                awaitRelease();
                out.write(frame(answer(body)));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the peer went away
        } finally {
            synchronized (open) {
                open.remove(s);
            }
            try { s.close(); } catch (IOException e) { }
        }
    }

    /** One request body (fields and checksum) to the answer's fields. */
    Map<String, String> answer(byte[] body) {
        Map<String, String> req = new LinkedHashMap<>();
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("time_stamp", Long.toString(System.currentTimeMillis()));
        if (body.length < 2)
            return fail(ret, "5", "包长度错误");
        int end = body.length - 2;
        if (sum(body, 0, end) != ((body[end] & 0xFF) | ((body[end + 1] & 0xFF) << 8)))
            return fail(ret, "4", "数据校验错误");
        int i = 0;
        while (i < end) {
            String[] nv = new String[2];
            for (int k = 0; k < 2; k++) {
                if (i + 2 > end)
                    return fail(ret, "5", "包格式错误");
                int n = (body[i] & 0xFF) | ((body[i + 1] & 0xFF) << 8);
                i += 2;
                if (i + n > end)
                    return fail(ret, "5", "包格式错误");
                nv[k] = new String(body, i, n, GBK);
                i += n;
            }
            if (!java.util.Arrays.asList(NAMES).contains(nv[0]))
                return fail(ret, "5", "未知字段名:" + nv[0]);
            req.put(nv[0], nv[1]);
        }
        for (String name : NAMES)
            if (!req.containsKey(name))
                req.put(name, "");
        ret.put("time_stamp", req.get("time_stamp"));
        ret.put("work_mode", req.get("work_mode"));
        try {
            synchronized (pairs) {
                return work(req, ret);
            }
        } catch (RuntimeException e) {
            return fail(ret, "6", e.toString());
        }
    }

    private Map<String, String> work(Map<String, String> req, Map<String, String> ret) {
        String drug = req.get("drug_number").trim();
        String ean = req.get("ean13").trim();
        String mode = req.get("work_mode");
        Map<String, String> pair;
        switch (mode) {
            case "0": // convert a drug code, then send
                if (drug.isEmpty())
                    drug = ean;
                if (drug.isEmpty())
                    return fail(ret, "3", "没有条码");
                if (!isDrugCode(drug)) {
                    send(drug);
                    return ok(ret);
                }
                pair = pairs.get(drug.substring(0, PREFIX));
                if (pair == null)
                    return fail(ret, "2", "无转换数据:" + drug);
                send(pair.get("ean13"));
                ret.put("ean13", pair.get("ean13"));
                return info(ok(ret), pair);
            case "1": // send an EAN-13
                if (ean.isEmpty())
                    ean = drug;
                if (!isEan13(ean))
                    return fail(ret, "3", "商品码错误:" + ean);
                send(ean);
                return info(ok(ret), byEan(ean));
            case "2": // send as is
                if (drug.isEmpty())
                    drug = ean;
                if (drug.isEmpty())
                    return fail(ret, "3", "没有条码");
                send(drug);
                return info(ok(ret), isDrugCode(drug) ? pairs.get(drug.substring(0, PREFIX)) : null);
            case "3": // drug code -> EAN-13
                if (!isDrugPrefix(drug))
                    return fail(ret, "3", "药监码错误:" + drug);
                pair = pairs.get(drug.substring(0, PREFIX));
                if (pair == null)
                    return fail(ret, "2", "无对应的商品码");
                ret.put("ean13", pair.get("ean13"));
                return info(ok(ret), pair);
            case "4": // EAN-13 -> drug code prefix
                if (!isEan13(ean))
                    return fail(ret, "3", "商品码错误:" + ean);
                pair = byEan(ean);
                if (pair == null)
                    return fail(ret, "2", "无对应的药监码");
                ret.put("drug_number", pair.get("drug_number"));
                return info(ok(ret), pair);
            case "5": // add a pair
                if (!isDrugPrefix(drug))
                    return fail(ret, "3", "药监码错误:" + drug);
                if (!isEan13(ean))
                    return fail(ret, "3", "商品码错误:" + ean);
                String key = drug.substring(0, PREFIX);
                if (pairs.containsKey(key) || byEan(ean) != null)
                    return fail(ret, "7", "对应关系已存在");
                pair = new LinkedHashMap<>();
                pair.put("drug_number", key);
                pair.put("ean13", ean);
                for (String name : INFO)
                    pair.put(name, req.get(name));
                pairs.put(key, pair);
                return ok(ret);
            case "6": // delete a pair
                if (!drug.isEmpty()) {
                    if (!isDrugPrefix(drug))
                        return fail(ret, "3", "药监码错误:" + drug);
                    pair = pairs.get(drug.substring(0, PREFIX));
                    if (pair != null && !ean.isEmpty() && !ean.equals(pair.get("ean13")))
                        pair = null;
                } else {
                    pair = byEan(ean);
                }
                if (pair == null)
                    return fail(ret, "2", "无此对应关系");
                pairs.remove(pair.get("drug_number"));
                return ok(ret);
            default:
                return fail(ret, "3", "未知的工作模式:" + mode);
        }
    }

    private Map<String, String> byEan(String ean) {
        for (Map<String, String> p : pairs.values())
            if (p.get("ean13").equals(ean))
                return p;
        return null;
    }

    private void send(String code) {
        synchronized (sent) {
            sent.add(code);
        }
        System.out.println(code);
    }

    private static Map<String, String> ok(Map<String, String> ret) {
        ret.put("ret_mode", "1");
        return ret;
    }

    private static Map<String, String> fail(Map<String, String> ret, String retMode, String msg) {
        ret.put("ret_mode", retMode);
        ret.put("err_msg", msg);
        return ret;
    }

    private static Map<String, String> info(Map<String, String> ret, Map<String, String> pair) {
        if (pair != null)
            for (String name : INFO)
                ret.put(name, pair.get(name));
        return ret;
    }

    /** The drug codes the client knows: 16 digits starting with 1, or 20 starting with 8. */
    static boolean isDrugCode(String s) {
        return s.matches("1\\d{15}|8\\d{19}");
    }

    /** A drug code or at least its 7-digit product prefix. */
    static boolean isDrugPrefix(String s) {
        return s.matches("\\d{" + PREFIX + ",20}");
    }

    static boolean isEan13(String s) {
        if (!s.matches("\\d{13}"))
            return false;
        int sum = 0;
        for (int i = 0; i < 12; i++)
            sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return (10 - sum % 10) % 10 == s.charAt(12) - '0';
    }

    static int sum(byte[] b, int from, int to) {
        int v = 0;
        for (int i = from; i < to; i++)
            v += b[i] & 0xFF;
        return v & 0xFFFF;
    }

    /** Fields to a whole frame; time_stamp and work_mode always, the others when not empty. */
    static byte[] frame(Map<String, String> fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String name : NAMES) {
            String value = fields.get(name);
            if (value == null)
                value = "";
            if (value.isEmpty() && !name.equals("time_stamp") && !name.equals("work_mode"))
                continue;
            for (String s : new String[] {name, value}) {
                byte[] x = s.getBytes(GBK);
                b.write(x.length & 0xFF);
                b.write((x.length >> 8) & 0xFF);
                b.write(x, 0, x.length);
            }
        }
        byte[] f = b.toByteArray();
        int dcc = sum(f, 0, f.length);
        int len = f.length + 2;
        byte[] out = new byte[f.length + 4];
        out[0] = (byte) len;
        out[1] = (byte) (len >> 8);
        System.arraycopy(f, 0, out, 2, f.length);
        out[out.length - 2] = (byte) dcc;
        out[out.length - 1] = (byte) (dcc >> 8);
        return out;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Usage: BarcodeServer [port] [--usb] [--look]. --usb keeps a USB tunnel to the app on
     * port + 10000 (after "adb forward tcp:16606 tcp:16606"); --look answers the UDP look-up
     * (inside a network namespace only).
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        boolean usb = false;
        boolean look = false;
        for (String a : args) {
            if (a.equals("--usb"))
                usb = true;
            else if (a.equals("--look"))
                look = true;
            else
                port = Integer.parseInt(a);
        }
        BarcodeServer server = start(port);
        System.out.println("BarcodeServer on 127.0.0.1:" + server.getPort());
        if (look)
            System.out.println("look-up on UDP port " + server.startLook());
        while (true) {
            if (usb && (server.usbLink == null || server.usbLink.isClosed())) {
                try {
                    server.connectUsb(server.getPort());
                } catch (IOException e) {
                    // the app is not listening yet
                }
            }
            Thread.sleep(2000);
        }
    }
}
