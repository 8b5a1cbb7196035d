/*
 * Finds scanners on the local network by broadcasting a UDP probe to ports 2000 to 2009 from each
 * non-loopback IPv4 address, gathering the text replies in a shared static buffer, parsing them
 * into ScannerHost entries and keeping only hosts with an address that accepts a TCP connection.
 * LookScanner seeds the buffer with the greeting last held by BarScannerAdbService, runs a
 * SendThread and waits for it; AsynLookScanner does the same on a new thread and hands the result
 * to the listener. SendThread starts one ReceiveClient per socket and one ConnectTest per
 * candidate address, and these threads write into _strBuf and into each host's IpList. A lookup
 * takes about six seconds, made up of two 3 s waits.
 */
package com.mimetra.scannernet.service;

import com.mimetra.scannernet.bean.ScannerHost;
import com.mimetra.scannernet.listener.AsynLookScannerListener;
import com.mimetra.scannernet.utils.CommonUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

public class BarServiceUdpLookClient {
    /**
     * Probes go to ports baseUdpPort through baseUdpPort+lookPortCount-1, which is 2000 to 2009.
     */
    private final static int baseUdpPort = 2000;
    private final static int lookPortCount= 10;
    /**
     * A single static buffer shared by every lookup; it is reset by each LookScanner call and
     * appended to by the receiver threads.
     */
    private static String _strBuf = "";
    /**
     * Sockets opened by SendThread; closing them after 3 s ends the receiver threads.
     */
    private static ArrayList<DatagramSocket> clients=new ArrayList<>();

    /**
     * 保存所有接收的信息
     *
     * @param buf 接收的信息
     */
    public synchronized static void AddBuffer(String buf) {
        // Synchronized, so that receivers on different threads each append a whole reply.
        _strBuf += buf;
    }

    /**
     * 得到本机的所有IPv4地址,排除回环地址
     *
     * @return 本机的所有IPv4地址,排除回环地址
     */
    private static ArrayList<InetAddress> GetIpList() {
        ArrayList<InetAddress> IpList = new ArrayList<>();
        InetAddress aIp;
        NetworkInterface networkInterface;
        Enumeration<NetworkInterface> EnumNI;
        Enumeration<InetAddress> aIpList;

        try {
            EnumNI = NetworkInterface.getNetworkInterfaces(); //获得网络接口列表
            while (EnumNI.hasMoreElements()) {
                networkInterface = EnumNI.nextElement();
                aIpList = networkInterface.getInetAddresses();
                while (aIpList.hasMoreElements()) {
                    aIp = aIpList.nextElement();
                    // Loopback and IPv6 addresses are skipped; an empty list means no probe is
                    // sent.
                    if (!aIp.isLoopbackAddress()) {
                        if (aIp instanceof Inet4Address)
                            IpList.add(aIp);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return IpList;
    }

    /**
     * 异步的扫描本局域网的扫描仪列表
     *
     * @param listener 事件监听类
     */
    public static void AsynLookScanner(AsynLookScannerListener listener) {
        // Returns at once; the listener is called on the worker thread, not on the caller's
        // thread.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ScannerHost> scannerHosts = LookScanner();
                listener.Process(scannerHosts);
            }
        });
        thread.start();
    }

    /**
     * 同步的扫描本局域网的扫描仪列表
     *
     * @return 扫描仪列表
     */
    public static ArrayList<ScannerHost> LookScanner() {
        _strBuf = "";
        // The greeting last received over ADB is parsed together with the UDP replies.
        if(BarScannerAdbService.getInstance().bAdbWork){
            _strBuf=BarScannerAdbService.getInstance().strServerMsg;
        }
        clients.clear();
        SendThread thread = new SendThread(clients);
        thread.start();
        try {
            // Waits up to 100000 ms, far longer than the roughly 6 s the thread normally needs; if
            // the wait ends early, the list built so far is returned.
            thread.join(100000l);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return thread.scannerHostList;
    }


    /**
     * 判断一个扫描仪列表集合是否包含了某一个扫描仪
     *
     * @param scannerHostList 扫描仪列表
     * @param scannerHost     要判断的扫描仪
     * @return 判断一个扫描仪列表集合是否包含了某一个扫描仪
     */
    private static Boolean Contain(ArrayList<ScannerHost> scannerHostList, ScannerHost scannerHost) {
        // Hosts match on HostName and Port. On a match, new addresses are merged into the existing
        // entry and true is returned, so that replies for the same host arriving from several
        // ports or interfaces yield one entry.
        Boolean result = false;
        for (int i = 0; i < scannerHostList.size(); i++) {
            if (scannerHostList.get(i).HostName.equals(scannerHost.HostName) && scannerHostList.get(i).Port == scannerHost.Port) {
                for (int j = 0; j < scannerHost.IpList.size(); j++) {
                    if (!scannerHostList.get(i).IpList.contains(scannerHost.IpList.get(j)))
                        scannerHostList.get(i).IpList.add(scannerHost.IpList.get(j));
                }
                return true;
            }
        }
        return result;
    }

    /**
     * 发送线程,该线程所做的工作：
     *                           1,在10个端口做接收线程
     *                           2,发送UDP信息到所有端口
     *                           3,将发送信息的那个UDPClient置入接收线程监听
     */
    static class SendThread extends Thread {
        /**
         * The same list object as the static clients field.
         */
        private ArrayList<DatagramSocket> threadClients;
        /**
         * Filled only at the very end of run, with the hosts that passed the connect test.
         */
        public ArrayList<ScannerHost> scannerHostList = new ArrayList<>();

        /**
         * UDP发信线程
         * @param _threadClients 保存所创建的UDPClient的列表
         */
        public SendThread(ArrayList<DatagramSocket> _threadClients) {
            threadClients = _threadClients;
        }

        /**
         * 发送线程开始
         */
        @Override
        public void run() {
            super.run();
            try {
                ArrayList<ScannerHost> tmpHostList;
                ScannerHost scannerHost;
                int listenPort = baseUdpPort;
                DatagramSocket client;
                byte[] byteSend;
                String strHostList[];

                tmpHostList = new ArrayList<>();
                // The probe payload, encoded as GB2312.
                byteSend ="lookBarService".getBytes("GB2312");
                int i;

                ArrayList<InetAddress> ips=GetIpList();

                // Opens one socket per port per address, each with its own receiver thread; 2
                // addresses give 20 sockets. Port 0 lets the system choose the source port that
                // replies come back to. An address that cannot send is skipped; its socket is
                // closed with the others.
                for (i = 0; i < lookPortCount; i++) {
                    DatagramPacket sendPack = new DatagramPacket(byteSend, byteSend.length, InetAddress.getByName("255.255.255.255"), listenPort + i);
                    for(int j=0;j<ips.size();j++) {
                        InetSocketAddress address = new InetSocketAddress(ips.get(j), 0);
                        try {
                            client = new DatagramSocket(address);
                            threadClients.add(client);
                            client.send(sendPack);  //将发送信息的那个UDPClient置入接收线程监听
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        // A receiver is started only for a socket whose send succeeded.
                        ReceiveClient aReceiveClient = new ReceiveClient(client);//接收线程监听
                        aReceiveClient.start();
                    }
                }
                // Replies have 3 s to arrive; closing the sockets then makes each blocked receive
                // throw, which ends its ReceiveClient.
                Thread.sleep(3000);
                for (i = 0; i < clients.size(); i++) {
                    try {
                        clients.get(i).close();
                    } catch (Exception ex) {
                    }
                }
                clients.clear();
                // Each reply line holds fields split on "\r": port, host name, then zero or more
                // addresses. For example "5000\rS1\rip1\rip2" gives Port 5000, HostName "S1" and
                // two candidate addresses.
                strHostList = _strBuf.split("\n");
                for (i = 0; i < strHostList.length; i++) {
                    try {
                        strHostList[i] = strHostList[i].trim();
                        if (!strHostList[i].equals("")) {
                            String[] strHost = strHostList[i].split("\r");
                            // Lines with fewer than two fields are skipped; a non-numeric port
                            // throws and only that line is lost.
                            if (strHost.length >= 2) {
                                scannerHost = new ScannerHost();
                                scannerHost.Port = Integer.parseInt(strHost[0]);
                                scannerHost.HostName = strHost[1];
                                String strIp = "";
                                for (int j = 2; j < strHost.length; j++) {
                                    scannerHost.IpList.add(strHost[j]);
                                    strIp = strIp + strHost[j] + "|";
                                }
                                // Duplicates merge their addresses into the first entry instead of
                                // being added again.
                                if (!Contain(tmpHostList, scannerHost)) {
                                    tmpHostList.add(scannerHost);
                                }
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                for (i = 0; i < tmpHostList.size(); i++) {
                    try {
                        scannerHost = tmpHostList.get(i);
                        // Candidates are copied out and the list is cleared; each ConnectTest adds
                        // back only an address that connects, and these tests run asynchronously.
                        ArrayList<String> IpList = new ArrayList<>(scannerHost.IpList);
                        scannerHost.IpList.clear();
                        for (int j = 0; j < IpList.size(); j++) {
                            ConnectTest.CanConnect(IpList.get(j), scannerHost.Port, scannerHost);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // This 3 s wait matches the connect timeout, so the tests have finished before the
                // lists are read.
                Thread.sleep(3000);
                for (i = 0; i < tmpHostList.size(); i++) {
                    // Hosts with no reachable address are dropped.
                    if (tmpHostList.get(i).IpList.size() > 0)
                        scannerHostList.add(tmpHostList.get(i));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 接收线程，代表一个UDPClient的接收工作，注意，这里用了同步加锁
     */
    static class ReceiveClient extends Thread {
        private DatagramSocket threadclient;

        public ReceiveClient(DatagramSocket _client) {
            threadclient = _client;
        }

        @Override
        public void run() {
            super.run();
            // Each datagram is read into 1024 bytes, and a longer one is cut to that size.
            byte[] recvBuf = new byte[1024];
            DatagramPacket recvPacket;
            // Loops until the socket is closed or another error occurs.
            while (true) {
                try {
                    recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                    threadclient.receive(recvPacket);
                    // Only the received length is decoded, not the whole buffer.
                    String recvStr = CommonUtil.GetString(recvPacket.getData(), 0, recvPacket.getLength());
                    BarServiceUdpLookClient.AddBuffer(recvStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * 测试扫描仪的链接情况
     */
    static class ConnectTest extends Thread {
        String ipAddress;
        int iPort;
        private ScannerHost scannerHost;

        /**
         * 构造链接测试
         *
         * @param _ipAddress   要测试的链接IP
         * @param _iPort       链接端口
         * @param _scannerHost 扫描仪
         */

        public ConnectTest(String _ipAddress, int _iPort, ScannerHost _scannerHost) {
            ipAddress = _ipAddress;
            iPort = _iPort;
            scannerHost = _scannerHost;
        }
        /**
         * 启动链接测试并获得链接测试结果和所有的可用IP
         *
         * @param _ipAddress   要测试的链接IP
         * @param _iPort       链接端口
         * @param _scannerHost 扫描仪
         */
        public static void CanConnect(String _ipAddress, int _iPort, ScannerHost _scannerHost) {
            // Fire and forget: the caller does not wait, and SendThread's later sleep stands in
            // for a join.
            ConnectTest thread = new ConnectTest(_ipAddress, _iPort, _scannerHost);
            thread.start();
        }

        @Override
        public void run() {
            super.run();
            Socket socket = null;
            InetSocketAddress socketAddress;
            try {
                socket = new Socket();
                socketAddress = new InetSocketAddress(ipAddress, iPort);
                // A failed or timed-out connect lands in the empty catch, so that address is not
                // added back.
                socket.connect(socketAddress, 3000);
                if (socket.isConnected()) {
                    // Tests of one host's addresses run at once, so adds to its list are locked.
                    synchronized (scannerHost) {
                        scannerHost.IpList.add(ipAddress);
                    }
                }
            } catch (Exception ex) {
            } finally {
                // The socket is closed immediately, because only reachability matters here.
                if (socket != null) {
                    try {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
