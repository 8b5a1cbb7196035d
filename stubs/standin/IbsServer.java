/*
 * Stand-in for the IBS data server (TCP, CPack packets), which cannot be had. Written from the
 * client code in com.mimetra.ibs (CPackClient, KeyWork, CDeviceID.BaseMD5, IBSFileTransfer,
 * ClientApi, ClientMQ, UdpLookClient, AdbService) and the app's callers (IbsService); it uses the
 * project's own pack classes. It serves:
 *   - the key exchange of KeyWork ("IK12") and requests as CPackClient writes them ("IP12"),
 *     checking the DES step and hash the client makes, answering as WaitPackClient reads;
 *   - the path calls: retail 800015/800016, wholesale 211051/211050 -> DownLoadPath/UpLoadPath,
 *     folders under its root directory;
 *   - the file calls of IBSFileTransfer (911017 download, 911018 upload, 911019 upload done);
 *   - the licence calls (911002, 911004, 911005, 920001): always refused;
 *   - queued messages (pack type '2', sent by ClientMQ's sender): taken and kept in messages;
 *   - the UDP look-up "lookibs" (startLook; binds the wildcard address, so only inside a network
 *     namespace of its own);
 *   - the PC side of the USB tunnel (connectTunnel), as adb forward would carry it.
 * Any other call is refused with an error code and PackError text.
 */
package standin;

import com.mimetra.ibs.pack.Bytebuffer;
import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.ByteArrayWrapper;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.Des2Util;
import com.mimetra.ibs.util.DesUtil;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.LongWrapper;
import com.mimetra.ibs.util.StringWrapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IbsServer {
    /** The port Config.SetIPAddress sets when the server address is changed in the app. */
    public static final int DEFAULT_PORT = 9909;
    /** The first port UdpLookClient broadcasts "lookibs" to. */
    public static final int LOOK_PORT = 1000;
    public static final String HOST_NAME = "ibs-standin";
    public static final String REFUSED = "本设备未获授权，服务器拒绝注册";
    private static final int APP_ERR = CPack.PackErrCode.AppErr;
    private static final int HEAD_LEN = 67; // version .. error code, as CPackClient writes it

    private final ServerSocket server;
    private final File root;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> workKeys = new ConcurrentHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket look;
    private int stamp;
    /** Whether the key exchange asks the client to encrypt (its answer sets CPack.bSecret). */
    public volatile boolean secret = true;
    /** Queued messages taken, as parsed packs (iTranCode, names and data). */
    public final List<CPack> messages = Collections.synchronizedList(new ArrayList<CPack>());

    private IbsServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        for (String f : new String[] { "retail/download", "retail/upload", "wholesale/download", "wholesale/upload" })
            new File(this.root, f).mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static IbsServer start(int port) throws IOException {
        return start(port, new File("target/ibs-standin"));
    }

    /** Binds 127.0.0.1:port (0 = any free port) and keeps its folders under root. */
    public static IbsServer start(int port, File root) throws IOException {
        final IbsServer s = new IbsServer(port, root);
        daemon(new Runnable() {
            public void run() {
                while (!s.server.isClosed()) {
                    try {
                        s.serveOn(s.server.accept());
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public File getRoot() {
        return root;
    }

    /** Stops listening and drops every open connection. */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        if (look != null)
            look.close();
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Answers UdpLookClient's "lookibs" with its reply line: port\rhostname\rip\n. Broadcasts reach
     * only a socket bound to the wildcard address, so call this only inside a network namespace
     * of its own (unshare -rn), never on the machine's real interfaces.
     */
    public void startLook() throws IOException {
        look = new DatagramSocket(LOOK_PORT);
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[64];
                while (!look.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        look.receive(p);
                        if (!CommonUtil.GetString(buf, 0, p.getLength()).trim().equals("lookibs"))
                            continue;
                        byte[] reply = CommonUtil.GetBytes(lookLine());
                        look.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    private String lookLine() {
        return getPort() + "\r" + HOST_NAME + "\r127.0.0.1\n";
    }

    /**
     * The PC side of the USB tunnel: connects to the device's AdbService on 127.0.0.1:devicePort
     * (PORT + 10000, where adb forward lands), sends the 1024-byte greeting (the look-up reply line,
     * which the device keeps in strServerMsg), reads the device's 1024-byte answer and then serves
     * that connection like any other. Returns the device's answer.
     */
    public String connectTunnel(int devicePort) throws IOException {
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), devicePort);
        byte[] hello = Arrays.copyOf(CommonUtil.GetBytes(lookLine()), 1024);
        s.getOutputStream().write(hello);
        s.getOutputStream().flush();
        byte[] answer = new byte[1024];
        new DataInputStream(s.getInputStream()).readFully(answer);
        serveOn(s);
        return CommonUtil.GetString(answer);
    }

    private void serveOn(final Socket s) {
        open.add(s);
        daemon(new Runnable() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    while (true) {
                        byte[] head = new byte[HEAD_LEN];
                        in.readFully(head, 0, 4);
                        String magic = CommonUtil.GetString(head, 0, 4);
                        if (magic.equals("IK12"))
                            out.write(exchangeKey(in, head));
                        else if (magic.equals("IP12") || magic.equals("IP13"))
                            out.write(request(in, head));
                        else
                            break;
                        out.flush();
                    }
                } catch (IOException e) {
                    // the client closed the connection
                } finally {
                    open.remove(s);
                    try {
                        s.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /** KeyWork.InitSecretKey: IK12, device id(16), client id(16), trancode(4). */
    private byte[] exchangeKey(DataInputStream in, byte[] head) throws IOException {
        in.readFully(head, 4, 36);
        String deviceid = CommonUtil.GetString(head, 4, 16);
        Bytebuffer bb = new Bytebuffer(64);
        bb.append(head, 0, 20); // IK12 and the device id as sent
        bb.append(intBytes(secret ? 1 : 0));
        if (secret) {
            byte[] key = new byte[8];
            random.nextBytes(key);
            workKeys.put(deviceid, key);
            byte[] enc = key.clone();
            DesUtil.LoopDes1(1, enc, keyOfDevice(deviceid));
            bb.append(intBytes(enc.length));
            bb.append(enc);
            bb.append(intBytes(8)); // work key length
            bb.append(intBytes(0)); // key mode; the client takes only 0
        }
        return bb.getByteArray();
    }

    /** The key KeyWork derives from the device id to carry the work key (KeyWork.Key). */
    private static byte[] keyOfDevice(String deviceid) {
        byte[] k = new byte[8];
        for (int i = 0; i < 8; i++)
            k[i] = (byte) i;
        for (int i = 0; i < deviceid.length(); i++)
            k[i % 8] = (byte) ((k[i % 8] + deviceid.charAt(i)) & 0xFF);
        for (int i = 0; i < 8; i++)
            k[i] &= 0x7F;
        return k;
    }

    /**
     * One CPackClient request: the 67-byte head, then (length at 4) the block length, the block
     * (name size, names, data size, data, padding) and a 16-byte hash. For IP12 the sender
     * encrypts the block with the work key when secret, after CDeviceID.BaseMD5 put the MD5 of all
     * but its last 8 bytes in the hash, "DTPT" + trancode in those 8 bytes and DES2-encrypted its
     * first 8 bytes with the device id.
     */
    private byte[] request(DataInputStream in, byte[] head) throws IOException {
        in.readFully(head, 4, HEAD_LEN - 4);
        byte[] body = new byte[intAt(head, 4)];
        in.readFully(body);
        String deviceid = CommonUtil.GetString(head, 24, 16);
        byte[] key = workKeys.get(deviceid);
        CPack rsp = new CPack((CTcpClient) null);
        int len = intAt(body, 0);
        if (len < 16 || len + 20 != body.length) {
            rsp.AddPack("PackError", "报文长度错误");
            return reply(head, CPack.PackErrCode.UnknownPackErr, rsp, key);
        }
        byte[] block = Arrays.copyOfRange(body, 4, 4 + len);
        if (head[3] == '2') {
            if (secret) {
                if (key == null)
                    return reply(head, CPack.PackErrCode.NullKeyErr, rsp, null);
                DesUtil.LoopDes1(0, block, key);
            }
            Des2Util.DES2_Decrypt(block, block, CommonUtil.GetBytes(deviceid));
            byte[] tail = Arrays.copyOfRange(block, len - 8, len);
            if (!CommonUtil.GetString(tail, 0, 4).equals("DTPT")
                    || !Arrays.equals(Arrays.copyOfRange(tail, 4, 8), Arrays.copyOfRange(head, 40, 44))) {
                rsp.AddPack("PackError", "工作密钥不一致，报文解密失败");
                return reply(head, CPack.PackErrCode.DecPackErr, rsp, key);
            }
            if (!Arrays.equals(md5(block, len - 8), Arrays.copyOfRange(body, 4 + len, 20 + len))) {
                rsp.AddPack("PackError", "报文MD5检查失败");
                return reply(head, CPack.PackErrCode.MD5Err, rsp, key);
            }
        }
        CPack req = new CPack((CTcpClient) null);
        byte[] plain = Arrays.copyOf(head, HEAD_LEN + 4 + len);
        System.arraycopy(block, 0, plain, HEAD_LEN + 4, len);
        if (req.ParsePack(plain) < 0) {
            rsp.AddPack("PackError", req.strLastError);
            return reply(head, CPack.PackErrCode.UnknownPackErr, rsp, key);
        }
        int err;
        try {
            err = serve(req, rsp);
        } catch (IOException e) {
            rsp = new CPack((CTcpClient) null);
            rsp.AddPack("PackError", "服务器处理失败:" + e.getMessage());
            err = APP_ERR;
        }
        return reply(head, err, rsp, key);
    }

    private int serve(CPack req, CPack rsp) throws IOException {
        switch (req.iTranCode) {
        case 800015:
            rsp.AddPack("DownLoadPath", "retail/download");
            return 0;
        case 800016:
            rsp.AddPack("UpLoadPath", "retail/upload");
            return 0;
        case 211051:
            rsp.AddPack("DownLoadPath", "wholesale/download");
            return 0;
        case 211050:
            rsp.AddPack("UpLoadPath", "wholesale/upload");
            return 0;
        case 911017:
            return download(req, rsp);
        case 911018:
            return upload(req, rsp);
        case 911019:
            return uploadDone(req, rsp);
        case 911002:
        case 911004:
        case 911005:
            rsp.AddPack("PackError", REFUSED);
            return APP_ERR;
        case 920001:
            rsp.AddPack("resultParam", "{\"IsSuccess\":\"false\",\"ResultDesc\":\"" + REFUSED + "\"}");
            return 0;
        }
        if (req.packtype == CPack.PackType.Msg) {
            messages.add(req);
            return 0;
        }
        rsp.AddPack("PackError", "不支持的交易代码:" + req.iTranCode);
        return APP_ERR;
    }

    private int download(CPack req, CPack rsp) throws IOException {
        File f = file(req, "");
        LongWrapper offset = new LongWrapper();
        IntWrapper blockSize = new IntWrapper();
        req.GetPack("Offset", offset);
        req.GetPack("BlockSize", blockSize);
        if (!f.isFile()) {
            rsp.AddPack("PackError", "文件不存在:" + f.getName());
            return APP_ERR;
        }
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            long size = raf.length();
            if (offset.getValue() < 0 || offset.getValue() > size)
                throw new IOException("offset " + offset.getValue());
            byte[] data = new byte[(int) Math.min(blockSize.getValue(), size - offset.getValue())];
            raf.seek(offset.getValue());
            raf.readFully(data);
            rsp.AddPack("FileSize", size);
            rsp.AddPack("FileData", data);
        } finally {
            raf.close();
        }
        return 0;
    }

    /** Blocks go to name.part; Offset 0 starts it anew. */
    private int upload(CPack req, CPack rsp) throws IOException {
        File part = file(req, ".part");
        LongWrapper offset = new LongWrapper();
        ByteArrayWrapper data = new ByteArrayWrapper();
        if (req.GetPack("Offset", offset) < 0 || req.GetPack("FileData", data) < 0)
            throw new IOException(req.strLastError);
        RandomAccessFile raf = new RandomAccessFile(part, "rw");
        try {
            if (offset.getValue() == 0)
                raf.setLength(0);
            raf.seek(offset.getValue());
            raf.write(data.getValue());
        } finally {
            raf.close();
        }
        return 0;
    }

    private int uploadDone(CPack req, CPack rsp) throws IOException {
        File f = file(req, "");
        File part = file(req, ".part");
        LongWrapper size = new LongWrapper();
        req.GetPack("FileSize", size);
        if (!part.isFile() || part.length() != size.getValue()) {
            rsp.AddPack("PackError", "文件不完整:" + f.getName());
            return APP_ERR;
        }
        if ((f.exists() && !f.delete()) || !part.renameTo(f))
            throw new IOException("不能保存文件" + f.getName());
        return 0;
    }

    /** FilePath/FileName + suffix under the root; nothing outside it. */
    private File file(CPack req, String suffix) throws IOException {
        StringWrapper path = new StringWrapper();
        StringWrapper name = new StringWrapper();
        if (req.GetPack("FilePath", path) < 0 || req.GetPack("FileName", name) < 0)
            throw new IOException(req.strLastError);
        File f = new File(new File(root, path.getValue()), name.getValue() + suffix).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath() + File.separator))
            throw new IOException("路径不在服务器目录内");
        return f;
    }

    /**
     * The answer as WaitPackClient reads it: the request's head with the error code, then nothing
     * for 1002/1005/1006; otherwise, if secret, the block length, the block (padded to 8) encrypted
     * with the work key and the MD5 of the plain block; if not, name size, names, data size, data.
     */
    private byte[] reply(byte[] reqHead, int err, CPack rsp, byte[] key) {
        Bytebuffer bb = new Bytebuffer(HEAD_LEN + 64 + rsp.iNameSize + rsp.iDataSize);
        bb.append(CommonUtil.GetBytes("IP12"));
        bb.append(new byte[4]);
        bb.append(reqHead, 8, 36); // client id, device id, trancode
        bb.append(CommonUtil.GetBytes(timeStamp()));
        bb.append(reqHead[62]); // pack type as asked
        bb.append(intBytes(err));
        if (err != CPack.PackErrCode.NullKeyErr && err != CPack.PackErrCode.CliUNRegErr
                && err != CPack.PackErrCode.CliUNRegStop) {
            byte[] plain = new byte[8 + rsp.iNameSize + rsp.iDataSize];
            CPack.IntToByte(plain, 0, rsp.iNameSize);
            System.arraycopy(rsp.bytesName, 0, plain, 4, rsp.iNameSize);
            CPack.IntToByte(plain, 4 + rsp.iNameSize, rsp.iDataSize);
            System.arraycopy(rsp.bytesData, 0, plain, 8 + rsp.iNameSize, rsp.iDataSize);
            if (secret && key != null) {
                byte[] block = Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
                byte[] hash = md5(block, block.length);
                DesUtil.LoopDes1(1, block, key);
                bb.append(intBytes(block.length));
                bb.append(block);
                bb.append(hash);
            } else {
                bb.append(plain);
            }
        }
        byte[] out = bb.getByteArray();
        CPack.IntToByte(out, 4, out.length - HEAD_LEN);
        return out;
    }

    private synchronized String timeStamp() {
        stamp = (stamp + 1) & 0xFF;
        return String.format("%016X%02X", System.currentTimeMillis(), stamp);
    }

    private static byte[] md5(byte[] b, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b, 0, len);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intAt(byte[] b, int pos) {
        IntWrapper w = new IntWrapper();
        CPack.ByteToInt(b, pos, w);
        return w.getValue();
    }

    private static byte[] intBytes(int v) {
        byte[] b = new byte[4];
        CPack.IntToByte(b, 0, v);
        return b;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "IbsServer");
        t.setDaemon(true);
        t.start();
    }

    /** java standin.IbsServer [port] [rootDir] [look] -- "look" only inside a network namespace. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "target/ibs-standin");
        IbsServer s = start(port, root);
        if (args.length > 2 && args[2].equals("look"))
            s.startLook();
        System.out.println("IBS stand-in on 127.0.0.1:" + s.getPort() + ", folders under " + s.root);
        Thread.currentThread().join();
    }
}
