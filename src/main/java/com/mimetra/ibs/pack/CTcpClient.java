/*
 * Wraps one blocking TCP socket for a request/response exchange. Connection settings live in
 * static fields shared by every instance, while each instance owns its own socket and last-error
 * text. A caller connects with ConnectServer or Connect, sends with SendBuffer, waits with
 * WaitForRead until bytes arrive, pulls exact-length pieces with WaitBuffer, and finally calls
 * Close. Failures come back as negative codes or false, with the cause left in strLastError rather
 * than thrown.
 */
package com.mimetra.ibs.pack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class CTcpClient {

    /**
     * Static, so one host, port and pair of timeouts apply to every CTcpClient; ConnectServer
     * reads iPort and hostname from here.
     */
    public static int iPort;
    public static String hostname = "";
    /**
     * Both timeouts are in seconds and are multiplied by 1000 before use: dConnTimeOut bounds the
     * connect, and dTimeOut bounds WaitForRead.
     */
    public static double dConnTimeOut;
    public static double dTimeOut;
    public static boolean bDebug = false;
    public static int iBufferSize = 20 * 1024;
    private Socket aSocketClient;
    public String strLastError = "";

    public boolean isConnected() {
        return aSocketClient.isConnected();
    }

    /**
     * Returns 1 when the current socket is already open, 0 after a fresh successful connect, and
     * -1 otherwise.
     */
    public int ConnectServer() {
        int iErrNo = -1;
        this.strLastError = "连接错误";
        try {
            if (GetActive()) {
                return 1;
            }
        } catch (Exception ex) {
            this.strLastError = ex.toString();
        }

        try {
            if (Connect(hostname, iPort)) {
                iErrNo = 0;
            }
        } catch (Exception e) {
            this.strLastError = ("不能连接服务器:" + e.toString());
        }
        return iErrNo;
    }

    /**
     * Makes a new Socket on each attempt. For example, dConnTimeOut 2.5 gives a 2500 ms connect
     * limit, and 0 means no limit under Socket.connect. A null hostname throws from trim() instead
     * of returning false.
     */
    public boolean Connect(String hostname, int iPort) {
        boolean fConnect = false;
        if ("".equals(hostname.trim())) {
            this.strLastError = "未指定IP地址或主机名称错误";
        } else if (iPort == 0) {
            this.strLastError = "未指定端口号";
        } else {
            try {
                this.aSocketClient = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(hostname, iPort);
                aSocketClient.connect(socketAddress, (int)(dConnTimeOut * 1000));
                fConnect = true;
            } catch (SocketTimeoutException e1) {
                this.strLastError =  ("连接超时！");
                e1.printStackTrace();
            } catch (Exception e) {
                this.strLastError = e.toString();

                if (this.strLastError == null) this.strLastError = (e.toString());
                e.printStackTrace();
            }
        }
        return fConnect;
    }

    /**
     * Connects with no timeout; failures are only printed, so strLastError is unchanged and the
     * caller must check GetActive.
     */
    public void Connect(InetAddress aIPAddress, int iPort) {
        try {
            this.aSocketClient = new Socket(aIPAddress, iPort);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A socket that was never set is null, so the check throws inside the try and the socket is
     * reported as not active.
     */
    public boolean GetActive() {
        boolean fConnect = false;
        try {
            if (aSocketClient.isConnected() && !aSocketClient.isClosed()) {
                fConnect = true;
            } else {
                fConnect = false;
            }
        } catch (Exception e) {
        }
        return fConnect;
    }

    public void SetSocket(Socket s) {
        this.aSocketClient = s;
    }

    public Socket GetSocket() {
        return this.aSocketClient;
    }

    /**
     * Shutdown and close sit in separate try blocks, so close still runs when a shutdown throws,
     * such as on an already-closed socket.
     */
    public void Close() {
        try {
            this.aSocketClient.shutdownInput();
            this.aSocketClient.shutdownOutput();
        } catch (Exception e) {
        }
        try {
            this.aSocketClient.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole array in one call and returns its length. It returns -1 when buffer is
     * null, because reading length throws, and -102 when writing or flushing fails.
     */
    public int SendBuffer(byte[] buffer) {
        int iDataSize = 0;
        this.strLastError = "没有错误";
        try {
            iDataSize = buffer.length;
        } catch (Exception e) {
            this.strLastError = "发送数据包长度错误";
            iDataSize = -1;
            return iDataSize;
        }

        try {
            OutputStream dataOut = GetSocket().getOutputStream();
            dataOut.write(buffer);
            dataOut.flush();
        } catch (Exception e) {
            this.strLastError = ("异常网络发送错误,系统信息:" + e.toString());
            iDataSize = -102;
        }
        return iDataSize;
    }

    /**
     * Polls available() in a busy loop, appending from offset 0 until rcvLen bytes are held;
     * asking for rcvLen - iDataSize keeps a read from taking the next field's bytes. It returns
     * the count, -104 after a fixed 10-second deadline, or -105 on an exception. Example: rcvLen
     * 16 with reads of 10 then 6 returns 16.
     */
    public int WaitBuffer(byte[] buffer, int rcvLen, boolean cWaitMode) {
        int iDataSize = 0;
        Date ta = new Date();
        Date tc;
        this.strLastError = "没有错误";
        if (rcvLen == 0) {
            iDataSize = 0;
        } else {
            int readCount = 0;
            try {
                ta.setTime(new Date().getTime() + 10 * 1000);
                while (true) {
                    tc = new Date();
                    if (tc.after(ta)) {
                        this.strLastError = "网络通讯超时错误";
                        iDataSize = -104;
                        return iDataSize;
                    }
                    if (GetSocket().getInputStream().available() != 0) {
                        int newSize = GetSocket().getInputStream().read(buffer, iDataSize, rcvLen - iDataSize);
                        if (newSize == 0) {
                            this.strLastError = "网络通讯已被客户端主动关闭";
                            iDataSize = -100;
                            return iDataSize;
                        }
                        iDataSize = iDataSize + newSize;
                        readCount++;

                        if (iDataSize >= rcvLen) {
                            return iDataSize;
                        }
                    }
                }
            } catch (Exception e) {
                this.strLastError = ("异常网络接收错误,系统信息:" + e.toString());
                iDataSize = -105;
            }
        }

        return iDataSize;
    }

    /**
     * Discards whatever is already buffered, 1024 bytes at a time, and returns 0 once available()
     * reports nothing; it does not wait for more data.
     */
    public int ClearBuffer() {
        int iDataSize = 0;
        byte[] buffer = new byte[1024];
        this.strLastError = "没有错误";
        try {
            do {
                if (GetSocket().getInputStream().available() == 0) {
                    return iDataSize;
                }
                int newSize = GetSocket().getInputStream().read(buffer, 0, 1024);
                if (newSize == 0) {
                    this.strLastError = "网络通讯关闭错误";
                    iDataSize = -100;
                    return iDataSize;
                }
            } while (true);
        } catch (Exception e) {
            this.strLastError = ("异常网络接收错误,系统信息:" + e.toString());
            iDataSize = -105;
        }
        return iDataSize;
    }

    /**
     * Spins until a byte is available and returns true, or returns false once dTimeOut seconds
     * pass; dTimeOut 5 sets the deadline 5000 ms after entry. It consumes nothing, so WaitBuffer
     * reads the data next.
     */
    public boolean WaitForRead() {
        boolean fRelt = false;
        this.strLastError = "没有错误";
        try {
            Date ta = new Date();
            Date tc ;
            ta.setTime((long)(new Date().getTime() + dTimeOut * 1000));
            do {
                tc = new Date();
                System.out.print("ta=" + ta.getTime() + " tc=" + tc.getTime() + "tc-ta=" + (tc.getTime() - ta.getTime()));
                if ((tc.getTime() - ta.getTime()) > 0) {
                    return fRelt;
                }
            } while (GetSocket().getInputStream().available() == 0);
            fRelt = true;
        } catch (Exception e) {
            this.strLastError = ("异常网络接收错误,系统信息:" + e.toString());
        }
        return fRelt;
    }
}
