/*
 * Builds, sends and receives binary frames over a CTcpClient, using the fields inherited from
 * CPack. SendPackClient writes a fixed header and a padded name/data body. For v12 frames with
 * CPack.bSecret on, it hashes and encrypts the body. It then caches the bytes in lastPackarr and
 * either writes them to the socket or hands message frames to ClientMQ. WaitPackClient reads a
 * reply field by field in the same order, checks and decrypts the body, and fills this object's
 * fields. SendAndRcv pairs the two and retries once, and lastPackarr must be cleared before a
 * rebuild because a cached frame is resent unchanged.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.Bytebuffer;
import com.mimetra.ibs.pack.CPack;
import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.pack.KeyWork;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.DesUtil;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.StringWrapper;

import java.util.Arrays;

public class CPackClient extends CPack {

    /**
     * 构造函数
     * 
     * @param transcode 交易代码
     */
    public CPackClient(int transcode) {
        super(transcode);
    }

    /**
     * 构造函数
     * 
     * @param tcpClient tcpClient
     */
    public CPackClient(CTcpClient tcpClient) {
        super(null);
        // tcpClient is set after the super call; SendPackClient and WaitPackClient both use it,
        // and WaitPackClient fails with -1 when it is null.
        this.tcpClient = tcpClient;
    }

    /**
     * 构造函数
     * 
     * @param tcpClient tcpClient
     * @param clientid 款台号
     */
    public CPackClient(CTcpClient tcpClient, String clientid) {
        super(null, clientid);
        this.tcpClient = tcpClient;
    }

    /**
     * 发送、接收报文
     * 
     * @param aOutPack 发送报文
     * @param aInPack 返回报文
     * @param errmsg 错误信息
     * @return 小于0：表示失败
     */
    public static int SendAndRcv(CPackClient aOutPack, CPackClient aInPack, StringWrapper errmsg) {
        // Returns 0 on success rather than a byte count; a negative send result is passed through,
        // and a failed wait passes through its own result with errmsg taken from aInPack.
        int iRet = 0;
        int iRetCode;

        do {

            iRetCode = aOutPack.SendPackClient();

            if (iRetCode < 0) {
                //发送错误
                errmsg.setValue(aOutPack.strLastError);
                iRet = iRetCode;
                break;
            }

            // WaitPackClient returns 0, not a negative value, when the server reports an error
            // code or the body fails its checks, so the test is <= 0 and aInPack.iErrCode picks
            // the recovery path.
            iRetCode = aInPack.WaitPackClient(false);

            if (iRetCode <= 0) {
                //等待错误
                if (aInPack.iErrCode == PackErrCode.NullKeyErr) {
                    //工作密钥未初始化，重新获取
                    if (!CPack.bSecret) {
                        errmsg.setValue("服务器端需要加密,请设置加密方式");
                        iRet = -1;
                        break;
                    }
                    // Dropping the stored key for this device makes the rebuilt frame run
                    // ChangeWorkKey again in SendPackClient when the frame is v12 and not a queued
                    // message.
                    CPack.htSecretKey.remove(aOutPack.deviceid); // 密钥置空

                    // Without clearing the cache, SendPackClient would only resend the old bytes,
                    // which may have been encrypted with the dropped key.
                    aOutPack.lastPackarr = null; // 清空发送缓存

                    iRetCode = aOutPack.SendPackClient();

                    if (iRetCode < 0) {
                        errmsg.setValue(aOutPack.strLastError);
                        iRet = iRetCode;
                        break;
                    }

                    iRetCode = aInPack.WaitPackClient(false);

                    // Only one retry is made; a second failure falls through to copy aInPack's
                    // error below.
                    if (iRetCode > 0) {
                        errmsg.setValue("没有错误");
                        break;
                    }

                } else if (aInPack.iErrCode == 1005 && ClientApi.RegisterLocalAll(errmsg) == 0) {
                    // 如果提示没注册 则重新注册

                    aOutPack.lastPackarr = null; // 清空发送缓存
                    // Reached when the server answered 1005 and ClientApi.RegisterLocalAll
                    // returned 0; the errmsg it wrote is overwritten on every path below.
                    iRetCode = aOutPack.SendPackClient();

                    if (iRetCode < 0) {
                        //发送错误
                        errmsg.setValue(aOutPack.strLastError);
                        iRet = iRetCode;
                        break;
                    }
                    iRetCode = aInPack.WaitPackClient(false);

                    if (iRetCode > 0) {
                        errmsg.setValue("没有错误");
                        break;
                    }
                }
                // Any other error code, or a retry that still failed, ends here with the wait
                // result, which may be 0 even though errmsg holds an error.
                iRet = iRetCode;
                errmsg.setValue(aInPack.strLastError);
                break;
            }
            errmsg.setValue("没有错误");
        } while (false);

        return iRet;
    }

    /**
     * 发送报文
     * 
     * @return 小于0：表示失败
     */
    public int SendPackClient() {
        return SendPackClient(false);
    }

    /**
     * 发送报文
     * 
     * @param directSend 是否直接发送（不进入消息队列）
     * @return 小于0：表示失败
     */
    public int SendPackClient(boolean directSend) {
        // strLastError is reset so that a successful call leaves the no-error text; each failure
        // path below overwrites it.
        strLastError = "没有错误";
        int iRet = 0;
        int iSecretLen8 = 0;
        byte[] bBufferHash; // 缓冲区hash

        do {
            if (deviceid.length() == 0) { // 未初始化
                strLastError = "ibs没有初始化";
                iRet = -1;
                break;
            }
            // 判断是否重发
            if (lastPackarr != null) { // 重新发送
                // A cached frame is resent byte for byte by ReSendPack, which returns 0 on success
                // instead of the frame length; field changes made since the first send are ignored
                // until lastPackarr is set to null.
                iRet = ReSendPack();
                break;
            }
            if (CTcpClient.bDebug) {
                WriteUnPack("发送解包数据");
            }

            try {
                Bytebuffer bb = new Bytebuffer(1024);
                byte[] buffer = new byte[4];
                // Only v12 and v13 are written, matching the two version strings WaitPackClient
                // accepts.
                if (version != PackVersion.v12 && version != PackVersion.v13) { // 不支持其他协议转换
                    strLastError = "不支持的协议版本";
                    iRet = -1;
                    break;
                }
                //交换工作密钥，消息队列的不需要加密
                if (version == PackVersion.v12 && bSecret && !htSecretKey.containsKey(deviceid)
                        && (PackType.Msg != packtype || directSend)) {
                    // Key exchange happens only for v12 with encryption on, no stored key for this
                    // device, and a frame not bound for the queue; a failure returns -200 directly
                    // instead of breaking out.
                    String ret = ChangeWorkKey(tcpClient, clientid, deviceid, iTranCode);
                    if ("OK" != ret) { //获取工作密钥失败
                        strLastError = ret;
                        return -200;
                    }
                }

                //协议版本
                byte[] bv = getVersionString(version).getBytes("GB2312");
                // The total-length field is later written at offset 4 of the finished array, so
                // the version string is expected to take exactly 4 bytes.
                bb.append(bv);

                //解包总长度，暂不知，暂时记录0,后续需要写入的
                bb.append(new byte[4]);

                //客户端编号
                byte[] bclientid = clientid.getBytes("GB2312");
                bb.append(bclientid, 0, bclientid.length);
                // clientid and deviceid are zero-padded to 16 bytes; a value longer than 16 bytes
                // in GB2312 makes the padding size negative, which throws and is caught below as
                // -1.
                bb.append(new byte[16 - bclientid.length]);
                //设备码
                byte[] bDeviceid = deviceid.getBytes("GB2312");
                bb.append(bDeviceid, 0, bDeviceid.length);
                bb.append(new byte[16 - bDeviceid.length]);

                //交易代码
                iRet = IntToByte(buffer, 0, iTranCode);

                if (iRet < 0) {
                    strLastError = "发送数据转换错误";
                    break;
                }

                bb.append(buffer);

                //时间戳
                byte[] timeStamp = getPackTimeStamp(serverFlag);
                // Exactly 18 timestamp bytes are taken, the width WaitPackClient reads; the same
                // bytes are later passed to ClientMQ as text.
                bb.append(timeStamp, 0, 18);

                // 1.发送报文同步，发送应答   2.其他：消息报文，发送发起请求
                if (packtype == PackType.Sync) {
                    bb.append((byte) '1');
                } else {
                    bb.append((byte) '2');
                }

                iRet = IntToByte(buffer, 0, iErrCode);

                if (iRet < 0) {
                    strLastError = "发送数据转换错误";
                    break;
                }

                bb.append(buffer);

                // headlen marks where the body begins; the length patched in at offset 4 counts
                // only the bytes after it.
                int headlen = bb.getLength(); //从数据名开始

                //算hash
                boolean isClientMsg = (PackType.Msg == packtype);
                bBufferHash = new byte[16];
                // The plaintext body is a 4-byte name size, the name, a 4-byte data size and the
                // data. Its length is rounded up to a multiple of 8 and one more 8-byte block is
                // added. For example, name 5 and data 10 give 23, rounded to 24, plus 8 makes 32,
                // with the tail left as zeros.
                iSecretLen8 = ((iNameSize + 8 + iDataSize + 7) / 8) * 8 + 8;
                // buffer keeps this length value until it is appended as the body-length prefix
                // below; the size writes in between go into bufferSend, not buffer.
                iRet = IntToByte(buffer, 0, iSecretLen8);

                if (iRet < 0) {
                    strLastError = "发送数据转换错误";
                    break;
                }

                byte[] bufferSend = new byte[iSecretLen8];
                iRet = IntToByte(bufferSend, 0, iNameSize);

                if (iRet < 0) {
                    strLastError = "发送数据转换错误";
                    break;
                }

                // bytesName and bytesData must hold at least iNameSize and iDataSize bytes, or
                // arraycopy throws and the send ends with -1.
                System.arraycopy(bytesName, 0, bufferSend, 4, iNameSize);

                iRet = IntToByte(bufferSend, iNameSize + 4, iDataSize);

                if (iRet < 0) {
                    strLastError = "发送数据转换错误";
                    break;
                }

                System.arraycopy(bytesData, 0, bufferSend, iNameSize + 8, iDataSize);

                // 计算hash并加密报文
                if (version == PackVersion.v12 && (!isClientMsg || directSend)) {
                    // The hash is taken over the plaintext body, with the header bytes built so
                    // far passed as well, before the body is encrypted in place; the receiver
                    // therefore decrypts before checking it.
                    CDeviceID.BaseMD5(bufferSend, bBufferHash, bb.getByteArray());
                    if (bSecret) {
                        // Mode 1 here pairs with mode 0 in WaitPackClient, and both use the key
                        // stored under deviceid.
                        DesUtil.LoopDes1(1, bufferSend, (byte[]) htSecretKey.get(deviceid));
                    }
                }

                bb.append(buffer);
                bb.append(bufferSend, 0, iSecretLen8);
                bb.append(bBufferHash);

                // The frame is cached before the length is patched in, but the patch writes into
                // this same array, so the cache holds the complete frame.
                lastPackarr = bb.getByteArray(); // 用于重发
                byte[] bs = new byte[]{0, 0, 0, 0};
                // For the 32-byte example body, the patched length is 4 + 32 + 16 = 52.
                int packlen = lastPackarr.length - headlen;
                iRet = IntToByte(lastPackarr, 4, packlen);

                if (iRet < 0) {
                    strLastError = "发送数据转换错误";
                    break;
                }

                // Message frames not marked directSend go to ClientMQ with the timestamp text and
                // transaction code instead of the socket; the call still returns the frame length.
                if (isClientMsg && !directSend) {

                    //发送消息队列
                    ClientMQ.getInstance().add(lastPackarr, CommonUtil.GetString(timeStamp, 0, timeStamp.length), iTranCode);
                } else {
                    // ClearBuffer is called before each direct send, while ReSendPack sends
                    // without calling it.
                    tcpClient.ClearBuffer();
                    iRet = tcpClient.SendBuffer(lastPackarr);
                    if (iRet < 0) {
                        strLastError = tcpClient.strLastError;
                        break;
                    }
                }

                // Success returns the total frame length, which is always positive, so callers can
                // treat any value below 0 as failure.
                iRet = bb.getLength();

            } catch (Exception ex) {
                strLastError = "发送数据异常,系统提示:" + ex.toString();
                iRet = -1;
            }

        } while (false);

        return iRet;
    }

    /**
     * 重发
     */
    protected int ReSendPack() {
        // Returns 0 on success and leaves lastPackarr in place, so the same frame can be resent
        // again.
        int iRet;
        if (lastPackarr == null) {
            strLastError = "没有可重发的报文！";
            iRet = -1;
            return iRet;
        }
        do {

            try {
                iRet = tcpClient.SendBuffer(lastPackarr);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                } else {
                    iRet = 0;
                }
            } catch (Exception ex) {
                strLastError = "发送数据异常,系统提示:" + ex.toString();
                iRet = -1;
            }

        } while (false);

        return iRet;
    }

    public int WaitPackClient() {
        return WaitPackClient(false);
    }

    /**
     * 等待报文
     * 
     * @param cMode 控制模式
     * @return 小于0：表示失败
     */
    public int WaitPackClient(boolean cMode) {
        int iRet = 0;
        try {
            do {

                if (tcpClient == null) {
                    strLastError = "未设置factoryClientt";
                    iRet = -1;
                    break;
                }

                // 开始接收报文
                if (!tcpClient.WaitForRead()) {

                    // A read timeout is reported as -9999, distinct from the -1 used for other
                    // failures.
                    strLastError = "等待请求/响应数据超时";

                    iRet = -9999;
                    break;
                }

                // Fields are read in the order SendPackClient writes them: version, total length,
                // clientid, deviceid, transaction code, timestamp, type byte and error code.
                byte[] buffer = new byte[4];

                // 解包格式版本
                iRet = tcpClient.WaitBuffer(buffer, 4, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                String sversion = CommonUtil.GetString(buffer, 0, 4);

                if (sversion.equals("IP12")) {
                    version = PackVersion.v12;
                } else if (sversion.equals("IP13")) {
                    version = PackVersion.v13;
                } else { // 不支持其他协议转换
                    iErrCode = PackErrCode.UnknownPackErr;
                    strLastError = "不支持的通讯包协议:" + sversion;
                    iRet = -1;
                    break;
                }

                buffer = new byte[4];

                // 解包总长度
                iRet = tcpClient.WaitBuffer(buffer, 4, true);

                // The total length is read only to consume it; the body is sized from the
                // body-length field instead.
                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                //客户端编号
                buffer = new byte[16];

                iRet = tcpClient.WaitBuffer(buffer, 16, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                // clientid, deviceid, iTranCode and timestamp on this object are replaced by the
                // reply's values, so the key lookup below uses the deviceid the server sent.
                clientid = CommonUtil.GetString(buffer, 0, 16);

                //设备码
                buffer = new byte[16];

                iRet = tcpClient.WaitBuffer(buffer, 16, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                deviceid = CommonUtil.GetString(buffer, 0, 16);

                // 交易码
                buffer = new byte[4];

                iRet = tcpClient.WaitBuffer(buffer, 4, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                IntWrapper itmpTranCode = new IntWrapper();

                iRet = ByteToInt(buffer, 0, itmpTranCode);

                if (iRet < 0) {
                    strLastError = "接收数据转换错误";
                    break;
                }

                iTranCode = itmpTranCode.getValue().intValue();

                //读取时间戳 18
                buffer = new byte[18];

                iRet = tcpClient.WaitBuffer(buffer, 18, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                timestamp = CommonUtil.GetString(buffer, 0, 18);
                buffer = new byte[1];

                // 报文类型
                iRet = tcpClient.WaitBuffer(buffer, 1, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                switch (buffer[0]) {
                    case '1':
                        packtype = PackType.Sync;
                        break;
                    case '2':
                        packtype = PackType.Msg;
                        break;
                    default:
                        // An unknown type byte returns 0 with UnknownPackErr set, leaving the rest
                        // of the frame unread.
                        strLastError = "未知的报文类型:" + String.valueOf(buffer[0]);
                        iErrCode = PackErrCode.UnknownPackErr;
                        iRet = 0;
                        return iRet;
                }

                //工作错误码
                buffer = new byte[4];

                iRet = tcpClient.WaitBuffer(buffer, 4, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                IntWrapper itmpErrCode = new IntWrapper();

                iRet = ByteToInt(buffer, 0, itmpErrCode);
                iErrCode = itmpErrCode.getValue().intValue();

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }
                // For these three server error codes, the method returns 0 before reading any
                // body, and SendAndRcv then inspects iErrCode.
                if ((iErrCode == 1002)
                    || (iErrCode == 1005)
                    || (iErrCode == 1006)) { //1002  密钥不存在  需要重新初始化         //1005客户端没注册
                    strLastError = getErrString(iErrCode);
                    iRet = 0;
                    break;
                }

                int bodyStart = 0;

                int buffLen = 0;

                //获取报文长度  4
                buffer = new byte[4];
                iRet = tcpClient.WaitBuffer(buffer, 4, true);

                if (iRet < 0) {
                    strLastError = tcpClient.strLastError;
                    break;
                }

                // Whether the body is decrypted depends only on bSecret, not on the version read
                // above.
                if (bSecret) {
                    IntWrapper iSecretLen8 = new IntWrapper();

                    iRet = ByteToInt(buffer, 0, iSecretLen8);

                    if (iRet < 0) {
                        strLastError = "接收数据转换错误";
                        return iRet;
                    }

                    // A body shorter than one 8-byte block is rejected before any buffer is
                    // allocated for it.
                    if (iSecretLen8.getValue().intValue() < 8) {
                        strLastError = "接收数据转换错误";
                        iRet = -1;
                        return iRet;
                    }

                    buffer = new byte[iSecretLen8.getValue().intValue()];
                    iRet = tcpClient.WaitBuffer(buffer, iSecretLen8.getValue().intValue(), false);

                    if (iRet < 0) {
                        strLastError = tcpClient.strLastError;
                        return iRet;
                    }

                    byte[] bBufferHash = new byte[16]; // 缓冲区hash
                    iRet = tcpClient.WaitBuffer(bBufferHash, 16, false);

                    if (iRet < 0) {
                        strLastError = tcpClient.strLastError;
                        return iRet;
                    }

                    // If no key is stored for the reply's deviceid, the method returns 0 with
                    // NullKeyErr, which SendAndRcv answers by dropping the key and resending.
                    if (!htSecretKey.containsKey(deviceid)) {
                        strLastError = "工作密钥未初始化，请重新登录";
                        iErrCode = PackErrCode.NullKeyErr;
                        iRet = 0;

                        return iRet;
                    }

                    DesUtil.LoopDes1(0, buffer, (byte[]) htSecretKey.get(deviceid));

                    byte[] tmpBufferHash = DesUtil.GetHash(buffer);

                    boolean bEqual = false;

                    // The received 16-byte hash must match the hash of the decrypted body byte for
                    // byte; idx reaches the full length only when no byte differs.
                    if (bBufferHash.length == tmpBufferHash.length) {
                        int idx = 0;

                        for (idx = 0; idx < bBufferHash.length; idx++) {
                            if (bBufferHash[idx] != tmpBufferHash[idx]) {
                                break;
                            }
                        }
                        if (idx == bBufferHash.length) {
                            bEqual = true;
                        }
                    }

                    if (!bEqual) {
                        strLastError = "解密失败，请重新登录更新密钥";
                        iErrCode = PackErrCode.DecPackErr;
                        iRet = 0;
                        break;
                    }

                    IntWrapper itmpNameSize = new IntWrapper();
                    iRet = ByteToInt(buffer, 0, itmpNameSize);

                    if (iRet < 0) {
                        strLastError = "接收数据转换错误";
                        break;
                    }

                    iNameSize = itmpNameSize.getValue().intValue();

                    // Sizes come from decrypted data, so each is bounded by what remains of the
                    // buffer: with a 32-byte body and a name size of 5, the data size may be at
                    // most 32 - 8 - 5 = 19.
                    if (iNameSize < 0 || iNameSize > buffer.length - 8) {
                        strLastError = "接收数据转换错误";
                        iRet = -1;
                        break;
                    }

                    bytesName = new byte[iNameSize];

                    System.arraycopy(buffer, 4, bytesName, 0, iNameSize);

                    IntWrapper itmpDataSize = new IntWrapper();

                    iRet = ByteToInt(buffer, 4 + iNameSize, itmpDataSize);

                    if (iRet < 0) {
                        strLastError = "接收数据转换错误";
                        break;
                    }

                    iDataSize = itmpDataSize.getValue().intValue();

                    if (iDataSize < 0 || iDataSize > buffer.length - 8 - iNameSize) {
                        strLastError = "接收数据转换错误";
                        iRet = -1;
                        break;
                    }

                    bytesData = new byte[iDataSize];
                    System.arraycopy(buffer, 8 + iNameSize, bytesData, 0, iDataSize);

                    // The returned length counts the header, the 4-byte length prefix, the padded
                    // body and the 16-byte hash.
                    bodyStart = headLen + 4;
                    buffLen = bodyStart + iSecretLen8.getValue().intValue() + 16;
                } else {

                    IntWrapper itmpNameSize = new IntWrapper();
                    // Without encryption, the 4 bytes just read are taken as the name size itself,
                    // and the name and data are read straight from the socket with no padding or
                    // hash.
                    iRet = ByteToInt(buffer, 0, itmpNameSize);
                    iNameSize = itmpNameSize.getValue().intValue();

                    if (iRet < 0) {
                        strLastError = "接收数据转换错误";
                        break;
                    }

                    if (iNameSize < 0) {
                        strLastError = "接收数据转换错误";
                        iRet = -1;
                        break;
                    }

                    bytesName = new byte[iNameSize];
                    iRet = tcpClient.WaitBuffer(bytesName, iNameSize, false);
                    if (iRet < 0) {
                        strLastError = tcpClient.strLastError;
                        break;
                    }

                    //读取内容
                    buffer = new byte[4];
                    iRet = tcpClient.WaitBuffer(buffer, 4, false);

                    if (iRet < 0) {
                        strLastError = tcpClient.strLastError;
                        break;
                    }

                    IntWrapper itmpDataSize = new IntWrapper();
                    iRet = ByteToInt(buffer, 0, itmpDataSize);

                    if (iRet < 0) {
                        strLastError = "接收数据转换错误";
                        break;
                    }

                    iDataSize = itmpDataSize.getValue().intValue();

                    if (iDataSize < 0) {
                        strLastError = "接收数据转换错误";
                        iRet = -1;
                        break;
                    }

                    bytesData = new byte[iDataSize];
                    iRet = tcpClient.WaitBuffer(bytesData, iDataSize, false);
                    if (iRet < 0) {
                        strLastError = tcpClient.strLastError;
                        break;
                    }

                    buffLen = headLen + 4 + iNameSize + iDataSize;
                }

                if (CTcpClient.bDebug) {
                    WriteUnPack("接收解包数据pack_debug");
                }

                // Success returns the computed frame length; a reply carrying only an error code
                // returns 0 through the paths above.
                iRet = buffLen;

                break;

            } while (false);

        } catch (Exception ex) {
            // Any exception becomes -1, with the stack trace text appended to strLastError.
            strLastError = "接收数据异常,系统提示:" + ex.toString();
            strLastError += Arrays.toString(ex.getStackTrace());
            iRet = -1;
        }
        return iRet;
    }

    //交换工作密钥
    private static String ChangeWorkKey(CTcpClient aTcpClient, String clientid, String deviceid, int itrancode) {
        String ret;

        // Returns the literal "OK" on success, which SendPackClient checks for, or KeyWork's last
        // error followed by a retry hint.
        if (!KeyWork.InitSecretKey(aTcpClient, clientid, deviceid, itrancode)) {
            ret = KeyWork.lastError + "-工作密钥交换失败，请重试";
        } else {
            ret = "OK";
        }

        return ret;
    }
}
