/*
 * Finds servers on the local network by UDP broadcast and keeps those that accept a TCP
 * connection. LookIbs clears the shared reply buffer, seeds it with the Adb server message when
 * Adb is in use, then runs a SendThread and waits for it for up to 100 seconds. SendThread
 * broadcasts from every local IPv4 address to ten ports, while one ReceiveClient per socket
 * appends each reply to the buffer. After three seconds it closes the sockets, parses the buffer
 * into IbsHost entries merged by name and port, and starts one ConnectTest per address; three
 * seconds later, hosts with a connected address form the result. AsynLookIbs does the same on a
 * new thread and hands the list to its listener.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.android.AdbService;
import com.mimetra.ibs.util.CommonUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

public class UdpLookClient {
    /**
     * Sockets opened by the current lookup. SendThread adds to this same list and closes
     * everything in it.
     */
    private static ArrayList<DatagramSocket> clients = new ArrayList<>();
    /**
     * Broadcasts go to ports 1000 through 1009, one port per step of this count.
     */
    private static final int lookPortCount = 10;//查找端口数量
    /**
     * Raw reply text from all receivers: one host per line, with port, name and addresses
     * separated by carriage returns.
     */
    private static String _strBuf = "";//缓存数据

    /**
     * Synchronized because several ReceiveClient threads append at the same time.
     */
    public static synchronized void AddBuffer(String buf) {
        _strBuf += buf;
    }

    //获取可用IP地址列表
    private static ArrayList<InetAddress> GetIpList() {
        ArrayList<InetAddress> IpList = new ArrayList<InetAddress>();
        // Keeps only non-loopback IPv4 addresses; if enumeration throws, the addresses gathered so
        // far are returned.
        try {
            Enumeration<NetworkInterface> EnumNI = NetworkInterface.getNetworkInterfaces();
            while (EnumNI.hasMoreElements()) {
                NetworkInterface networkInterface = EnumNI.nextElement();
                Enumeration<InetAddress> aIpList = networkInterface.getInetAddresses();
                while (aIpList.hasMoreElements()) {
                    InetAddress aIp = aIpList.nextElement();
                    if (!aIp.isLoopbackAddress() && aIp instanceof Inet4Address) {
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
     * Returns at once; the listener is called on the new thread, not on the caller's.
     */
    public static void AsynLookIbs(final AsynLookIbsListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<IbsHost> IbsHostList = LookIbs();
                listener.Process(IbsHostList);
            }
        });
        thread.start();
    }

    public static ArrayList<IbsHost> LookIbs() {
        _strBuf = "";
        // The Adb message is parsed with the same line format as the UDP replies, so it can add
        // hosts even when no broadcast is answered.
        if (AdbService.getInstance().bAdbWork) {
            _strBuf = AdbService.getInstance().strServerMsg;
        }
        clients.clear();
        SendThread thread = new SendThread(clients);
        thread.start();
        try {
            // Returns when SendThread ends or after 100 seconds. IbsHostList is filled only at the
            // very end of run, so after a timeout it may still be empty.
            thread.join(100 * 1000);//等待100秒
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return thread.IbsHostList;
    }

    /**
     * Returns true when a host with the same name and port is already listed, after adding to it
     * any of the new host's addresses it lacked. For example, entries with [a] and then [a, b]
     * become one entry with [a, b].
     */
    private static Boolean Contain(ArrayList<IbsHost> IbsHostList, IbsHost ibsHost) {
        Boolean b = false;
        for (int i = 0; i < IbsHostList.size(); i++) {
            if (IbsHostList.get(i).HostName.equals(ibsHost.HostName)
                    && IbsHostList.get(i).Port == ibsHost.Port) {
                for (int j = 0; j < ibsHost.IpList.size(); j++) {
                    if (!IbsHostList.get(i).IpList.contains(ibsHost.IpList.get(j))) {
                        IbsHostList.get(i).IpList.add(ibsHost.IpList.get(j));
                    }
                }
                b = true;
                break;
            }
        }
        return b;
    }

    //发送udp广播并获取响应
    static class SendThread extends Thread {
        private ArrayList<DatagramSocket> threadClients;
        public ArrayList<IbsHost> IbsHostList = new ArrayList<>();

        public SendThread(ArrayList<DatagramSocket> _threadClients) {
            threadClients = _threadClients;
        }

        @Override
        public void run() {
            super.run();
            try {
                ArrayList<IbsHost> tmpHostList = new ArrayList<>();
                // Each step targets listenPort + i, which gives ports 1000 to 1009.
                final int listenPort = 1000;
                byte[] byteSend = "lookibs".getBytes("GB2312");
                ArrayList<InetAddress> ips = GetIpList();
                for (int i = 0; i < UdpLookClient.lookPortCount; i++) {
                    DatagramPacket sendPack = new DatagramPacket(byteSend,
                            byteSend.length,
                            InetAddress.getByName("255.255.255.255"),
                            listenPort + i);
                    for (int j = 0; j < ips.size(); j++) {
                        // Port 0 binds an ephemeral port on that local address, so each interface
                        // sends its own broadcast and gets replies on a socket with its own
                        // receiver.
                        InetSocketAddress address = new InetSocketAddress(ips.get(j), 0);
                        DatagramSocket client = new DatagramSocket(address);
                        // A send that fails on one address stops neither the others nor the closing below.
                        try {
                            client.send(sendPack);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // threadClients is the static clients list, which is how the close loop
                        // below reaches these sockets.
                        threadClients.add(client);
                        ReceiveClient aReceiveClient = new ReceiveClient(client);
                        aReceiveClient.start();
                    }
                }
                // Three seconds is the whole window for replies. Closing the sockets makes each
                // blocked receive throw, which ends its ReceiveClient.
                Thread.sleep(3 * 1000);
                for (int i = 0; i < clients.size(); i++) {
                    try {
                        clients.get(i).close();
                    } catch (Exception ex) {

                    }
                }
                clients.clear();
                String[] strIbsHostList = _strBuf.split("\n");
                for (int i = 0; i < strIbsHostList.length; i++) {
                    try {
                        strIbsHostList[i] = strIbsHostList[i].trim();
                        if (strIbsHostList[i].equals("")) {
                            continue;
                        }
                        String[] strHost = strIbsHostList[i].split("\r");
                        if (strHost.length < 2) {
                            continue;
                        }
                        IbsHost ibsHost = new IbsHost();
                        ibsHost.Port = Integer.parseInt(strHost[0]);
                        ibsHost.HostName = strHost[1];
                        String strIp = "";
                        for (int j = 2; j < strHost.length; j++) {
                            ibsHost.IpList.add(strHost[j]);
                            strIp += strHost[j] + "|";
                        }
                        if (!Contain(tmpHostList, ibsHost)) {
                            tmpHostList.add(ibsHost);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                //验证通信地址是否可用
                for (int i = 0; i < tmpHostList.size(); i++) {
                    try {
                        IbsHost ibsHost = tmpHostList.get(i);
                        // The addresses are copied and the list emptied, so the ConnectTest
                        // threads add back only the addresses that connect.
                        ArrayList<String> IpList = new ArrayList<>(ibsHost.IpList);
                        ibsHost.IpList.clear();
                        for (int j = 0; j < IpList.size(); j++) {
                            ConnectTest.CanConnect(IpList.get(j), ibsHost.Port, ibsHost);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Waits as long as the 3000 ms connect timeout in ConnectTest before the lists are
                // read.
                Thread.sleep(3 * 1000);
                for (int i = 0; i < tmpHostList.size(); i++) {
                    // Hosts with no connected address, including replies that listed none, are
                    // dropped.
                    if (tmpHostList.get(i).IpList.size() > 0) {
                        IbsHostList.add(tmpHostList.get(i));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //接收服务器返回信息的client
    static class ReceiveClient extends Thread {
        private DatagramSocket threadclient;

        public ReceiveClient(DatagramSocket _client) {
            threadclient = _client;
        }

        @Override
        public void run() {
            super.run();
            // receive cuts a datagram longer than 1024 bytes to this size.
            byte[] recvBuf = new byte[1024];
            // Loops until receive throws, normally when SendThread closes the socket.
            while (true) {
                try {
                    DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                    threadclient.receive(recvPacket);
                    String recvStr = CommonUtil.GetString(recvPacket.getData(), 0, recvPacket.getLength());
                    AddBuffer(recvStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }
    }

    //验证ip与端口是否可用
    static class ConnectTest extends Thread {
        String ipAddress;
        int iPort;
        private IbsHost ibsHost;

        public ConnectTest(String _ipAddress, int _iPort, IbsHost _ibsHost) {
            ipAddress = _ipAddress;
            iPort = _iPort;
            ibsHost = _ibsHost;
        }

        public static void CanConnect(String _ipAddress, int _iPort, IbsHost _ibsHost) {
            ConnectTest thread = new ConnectTest(_ipAddress, _iPort, _ibsHost);
            thread.start();
        }

        @Override
        public void run() {
            super.run();
            Socket socket = null;
            try {
                socket = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, iPort);
                // connect either succeeds or throws within 3000 ms; any failure just leaves the
                // address out.
                socket.connect(socketAddress, 3000);
                if (socket.isConnected()) {
                    ibsHost.IpList.add(ipAddress);
                }
            } catch (Exception e) {

            } finally {
                if (socket != null) {
                    try {
                        // Shutdown throws on a socket that never connected; that is swallowed and
                        // close still runs.
                        socket.shutdownInput();
                        socket.shutdownOutput();
                    } catch (Exception e) {

                    }
                    try {
                        socket.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
