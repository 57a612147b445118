/*
 * Builds protocol-buffer bodies for a fixed set of nearby peer-to-peer commands, sends each
 * through the JNI proxy with a fresh sequence number, and on the way back decodes incoming bodies
 * by command code and hands the fields to registered listeners. Outgoing calls all funnel into
 * sendRaw, which returns that sequence number or 0. Incoming data enters through onCmdReceive, and
 * send results enter through onCmdSended. The two listener lists are the only shared mutable
 * state. They are changed only under one lock and are copied under it before every dispatch, so
 * listeners always run without the lock held.
 */
package com.tencent.qlink.core;

import com.tencent.mobileqq.pb.ByteStringMicro;
import com.tencent.mobileqq.pb.InvalidProtocolBufferMicroException;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.protocol.c2c.NBNProtocol;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlinkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The class keeps no per-peer state: target address, port, uin and cookie are supplied on every
 * send, and sender address and port arrive with every receive.
 */
public class QlinkNearbyCmdChannel {

    /**
     * Codes are char, so they are unsigned 16-bit values handed to sendData as char. onCmdReceive
     * compares an int against them, so 0x101 matches an incoming 257. A code with no case in that
     * switch is logged and dropped.
     */
    private static final char CMD_ADVERT_PUSH = 0x101;
    private static final char CMD_ADVERT_REPLY = 0x102;
    private static final char CMD_CONTACT_PUSH = 0x103;
    private static final char CMD_CONTACT_REPLY = 0x104;
    private static final char CMD_QR_SCAN = 0x105;
    private static final char CMD_ADVERT_SCAN = 0x106;
    private static final char CMD_FILE_SEND = 0x107;
    private static final char CMD_FILE_SYNC = 0x108;
    private static final char CMD_CONTACT_UPDATE = 0x113;
    private static final char CMD_CONTACT_UPDATE_REPLY = 0x114;
    private static final char CMD_EXIT = 0x111;

    private static final String LOG_TAG = "QlinkNearbyCmdChannel";

    /**
     * Final and set only in the constructor; sendRaw makes every outbound call through it.
     */
    private final QlinkJniProxy jniProxy;

    /**
     * Every listener here is told of every send result, whatever its cookie, so a listener has to
     * match the cookie itself.
     */
    private List<QlinkProtocolProcessor.ISendedCallback> sendedCallbacks;

    /**
     * Every listener here gets every decoded command. Each handler picks which listener method to
     * call.
     */
    private List<QlinkProtocolProcessor.IOnReceiveCallback> receiveCallbacks;

    /**
     * Guards both listener lists; add, remove and the dispatch snapshots all synchronize on it.
     */
    private Object lock = new Object();

    /**
     * Both lists start empty. The proxy is stored as given, with no null check.
     */
    public QlinkNearbyCmdChannel(QlinkJniProxy jniProxy) {
        this.jniProxy = jniProxy;
        this.sendedCallbacks = new ArrayList<QlinkProtocolProcessor.ISendedCallback>();
        this.receiveCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>();
    }

    /**
     * ArrayList.add accepts the same listener twice, in which case it is called twice per event.
     */
    public void addSendedCallback(QlinkProtocolProcessor.ISendedCallback callback) {
        synchronized (lock) {
            sendedCallbacks.add(callback);
        }
    }

    /**
     * ArrayList.remove drops only the first equal entry and does nothing when the listener is
     * absent.
     */
    public void removeSendedCallback(QlinkProtocolProcessor.ISendedCallback callback) {
        synchronized (lock) {
            sendedCallbacks.remove(callback);
        }
    }

    public void addReceiveCallback(QlinkProtocolProcessor.IOnReceiveCallback callback) {
        synchronized (lock) {
            receiveCallbacks.add(callback);
        }
    }

    public void removeReceiveCallback(QlinkProtocolProcessor.IOnReceiveCallback callback) {
        synchronized (lock) {
            receiveCallbacks.remove(callback);
        }
    }

    /**
     * Contact push, reply and update reply send with a peer uin of 0 whatever the peerUin argument
     * says. Only contact update and file sends forward it.
     */
    public int sendContactPush(final int targetIp, final short targetPort, final long peerUin, final long myUin, final String nickname, final int mode, final short httpPort, final int pairKey, final long cookie) {
        // Contact commands carry the caller's httpPort in the body, while the advert commands
        // below always send web port 0.
        return sendRaw(targetIp, targetPort, 0, CMD_CONTACT_PUSH,
                buildAdvertBody(myUin, nickname, mode, httpPort, pairKey).toByteArray(), cookie);
    }

    public int sendContactReply(final int targetIp, final short targetPort, final long peerUin, final long myUin, final String nickname, final int mode, final short httpPort, final int pairKey, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_CONTACT_REPLY,
                buildAdvertBody(myUin, nickname, mode, httpPort, pairKey).toByteArray(), cookie);
    }

    public int sendContactUpdate(final int targetIp, final short targetPort, final long peerUin, final long myUin, final String nickname, final int mode, final short httpPort, final int pairKey, final long cookie) {
        return sendRaw(targetIp, targetPort, peerUin, CMD_CONTACT_UPDATE,
                buildAdvertBody(myUin, nickname, mode, httpPort, pairKey).toByteArray(), cookie);
    }

    public int sendContactUpdateReply(final int targetIp, final short targetPort, final long peerUin, final long myUin, final String nickname, final int mode, final short httpPort, final int pairKey, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_CONTACT_UPDATE_REPLY,
                buildAdvertBody(myUin, nickname, mode, httpPort, pairKey).toByteArray(), cookie);
    }

    /**
     * The parameter order here is pairKey then mode, the reverse of sendAdvertReply, so callers
     * must match each signature.
     */
    public int sendAdvertPush(final int targetIp, final short targetPort, final long peerUin, final long myUin, final String nickname, final int pairKey, final int mode, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_ADVERT_PUSH,
                buildAdvertBody(myUin, nickname, mode, (short) 0, pairKey).toByteArray(), cookie);
    }

    public int sendAdvertReply(final int targetIp, final short targetPort, final long peerUin, final long myUin, final String nickname, final int mode, final int pairKey, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_ADVERT_REPLY,
                buildAdvertBody(myUin, nickname, mode, (short) 0, pairKey).toByteArray(), cookie);
    }

    /**
     * fromUin becomes the body's sender uin, and strScanInfo is passed through
     * QlinkHelper.encodeScanInfo in buildQrScanBody before it is attached.
     */
    public int sendQrScan(final int targetIp, final short targetPort, final long peerUin, final long fromUin, final String strScanInfo, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_QR_SCAN,
                buildQrScanBody(fromUin, strScanInfo).toByteArray(), cookie);
    }

    /**
     * Advert scan reuses the advert body with mode 0 and web port 0, so only the sender uin,
     * nickname and pair key carry caller data.
     */
    public int sendAdvertScan(final int targetIp, final short targetPort, final long peerUin, final long fromUin, final String nickname, final int pairKey, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_ADVERT_SCAN,
                buildAdvertBody(fromUin, nickname, 0, (short) 0, pairKey).toByteArray(), cookie);
    }

    //每条命令最多携带5个文件，超出时分批发送
    public int sendFiles(final int targetIp, final short targetPort, final long peerUin, final long fromUin, final ArrayList<QlinkMessage.NBFileSendInfo> listFileSend, final long cookie) {
        // Up to five files, including an empty list, go out as a single command, and its sequence
        // number (or 0) is returned directly.
        if (listFileSend.size() <= 5) {
            return sendRaw(targetIp, targetPort, peerUin, CMD_FILE_SEND,
                    buildFilesBody(fromUin, listFileSend).toByteArray(), cookie);
        }
        // seq keeps only the most recent batch result. Example: 12 files give batches of 5, 5 and
        // 2, so three commands go out and the third one's sequence is returned.
        int seq = 0;
        ArrayList<QlinkMessage.NBFileSendInfo> fileList = new ArrayList<QlinkMessage.NBFileSendInfo>();
        for (QlinkMessage.NBFileSendInfo fileInfo : listFileSend) {
            fileList.add(fileInfo);
            // The batch is serialized to bytes inside the sendRaw call before clear(), so reusing
            // fileList for the next batch does not alter what was sent.
            if (fileList.size() >= 5) {
                seq = sendRaw(targetIp, targetPort, peerUin, CMD_FILE_SEND,
                        buildFilesBody(fromUin, fileList).toByteArray(), cookie);
                fileList.clear();
            }
        }
        // Sends the leftover partial batch. With exactly 10 files the list is empty here, so only
        // two commands go out.
        if (fileList.size() > 0) {
            seq = sendRaw(targetIp, targetPort, peerUin, CMD_FILE_SEND,
                        buildFilesBody(fromUin, fileList).toByteArray(), cookie);
        }
        // Because seq is overwritten by each batch, a 0 from an earlier failed batch is not
        // visible once a later batch succeeds.
        return seq;
    }

    /**
     * File sync and exit take no peer uin and always send with 0.
     */
    public int sendFileSync(final int targetIp, final short targetPort, final long fromUin, final long sessionId, final int opType, final int errCode, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_FILE_SYNC,
                buildFileSyncBody(fromUin, sessionId, opType, errCode).toByteArray(), cookie);
    }

    public int sendExit(final int targetIp, final short targetPort, final long fromUin, final int exitType, final long cookie) {
        return sendRaw(targetIp, targetPort, 0, CMD_EXIT,
                buildExitBody(fromUin, exitType).toByteArray(), cookie);
    }

    /**
     * Forwards one send result to every send listener. The cookie is passed through unchanged, and
     * success is not interpreted here.
     */
    public void onCmdSended(final boolean success, final long cookie) {
        QlinkAppUtil.Log.d(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onCmdSended. suc:" + success + "ctxseq:" + cookie);
        List<QlinkProtocolProcessor.ISendedCallback> listSendedCallbacks = null;
        synchronized (lock) {
            // Copying under the lock lets listeners run unlocked and lets a listener add or remove
            // listeners during the call. Such a change takes effect from the next event, not this
            // pass.
            listSendedCallbacks = new ArrayList<QlinkProtocolProcessor.ISendedCallback>(sendedCallbacks);
        }
        for (QlinkProtocolProcessor.ISendedCallback callback : listSendedCallbacks) {
            callback.onSended(success, cookie);
        }
    }

    //收到Cmd数据包的总入口，这里分发掉
    public void onCmdReceive(final int fromIP, final short fromPort, final int cmd, final byte[] buf, final long cookie) {
        QlinkAppUtil.Log.d(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onCmdReceive fromIP[" + QlinkNetworkUtil.intToIp(fromIP) + "], fromPort[" + fromPort + "], cmd[" + cmd + "], cookie[" + cookie + "]");
        // buf is handed on unparsed. Each handler decodes it itself, logs and returns on any
        // decode or missing-field error, and calls no listener in that case.
        switch (cmd) {
            case CMD_FILE_SEND:       // 文件
                onFileRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_FILE_SYNC:       // 文件同步
                onFileSyncRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_QR_SCAN:         // 用户
                onScanInfoRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_ADVERT_REPLY:    // 广告回复
                onAdvertReplyRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_ADVERT_PUSH:     // 广告
                onAdvertPushRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_CONTACT_REPLY:   // 联系人回复
                onContactReplyRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_CONTACT_PUSH:    // 联系人
                onContactPushRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_ADVERT_SCAN:     // 扫描联系人
                onAdvertScanRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_CONTACT_UPDATE:    // 更新节点信息
                onContactUpdateRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_CONTACT_UPDATE_REPLY:    // 更新节点信息
                onContactUpdateReplyRecv(fromIP, fromPort, buf, cookie);
                break;
            case CMD_EXIT:    // 退出
                onExitRecv(fromIP, fromPort, buf, cookie);
                break;
            // Unknown codes, including any outside the eleven constants above, are only logged.
            default:
                QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onC2cData unimplemented cmd[" + cmd + "]");
                break;
        }
    }

    //seq为0时发送失败
    private int sendRaw(final int targetIp, final short targetPort, final long peerUin, final char cmd, final byte[] data, final long cookie) {
        // The sequence number is taken from QlinkProtocolProcessor.nextSequence before the send is
        // tried, so a failed send still consumes a call to it.
        final int seq = QlinkProtocolProcessor.nextSequence();
        if (!jniProxy.sendData(targetIp, targetPort, peerUin, cmd, data, cookie, seq)) {
            return 0;
        }
        // Logged only on success. A short port above 32767 prints as negative here, for example
        // 40000 prints as -25536.
        QlinkAppUtil.Log.d(LOG_TAG, QlinkAppUtil.Log.LEVEL, "sendCmd return seq [" + seq + "], cmd[" + (int) cmd + "], cookie[" + cookie + "], toIp[" +
                        QlinkNetworkUtil.intToIp(targetIp) + " ], toPort[" + (int) targetPort + "]");
        return seq;
    }

    /**
     * Builds the body shared by every advert and contact command. The version, terminal and app
     * fields get fixed values. httpPort is widened from short with sign extension, so port 40000
     * is stored as -25536, and parseAdvertInfo's cast back to short restores the same 16 bits.
     * Each builder in this class marks the finished body with setHasFlag(true) before returning
     * it.
     */
    private NBNProtocol.MsgBody buildAdvertBody(final long fromUin, final String nickname, final int mode, final short httpPort, final int pairKey) {
        NBNProtocol.NBNUser nbnUser = new NBNProtocol.NBNUser();
        nbnUser.int32_sys_qlver.set(3);
        nbnUser.int32_sys_term.set(7);
        nbnUser.int32_sys_app.set(QlinkLogicProcessor.APP_TYPE_ANDROID);
        nbnUser.str_nick.set(nickname);
        nbnUser.int32_web_port.set(httpPort);
        NBNProtocol.NBNAdvert nbnAdvert = new NBNProtocol.NBNAdvert();
        nbnAdvert.int32_mode.set(mode);
        nbnAdvert.user.set(nbnUser);
        nbnAdvert.int32_pair_key.set(pairKey);
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        msgBody.msg_advert_info.set(nbnAdvert);
        msgBody.setHasFlag(true);
        return msgBody;
    }

    /**
     * When encodeScanInfo returns null, the scan data field is left unset and the body carries
     * only the sender uin. parseQrScanInfo on the receiving side then rejects such a body for
     * lacking scan data.
     */
    private NBNProtocol.MsgBody buildQrScanBody(final long fromUin, final String strScanInfo) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        String strEncrypt = QlinkHelper.encodeScanInfo(strScanInfo);
        if (strEncrypt != null) {
            msgBody.bytes_scan_data.set(ByteStringMicro.copyFrom(strEncrypt.getBytes()));
            msgBody.bytes_scan_data.setHasFlag(true);
        }
        msgBody.setHasFlag(true);
        return msgBody;
    }

    /**
     * Creates one file entry per element, copying size, name, md5, url and id into new protocol
     * objects. A thumbnail is attached only when both its md5 and url are non-null, which matches
     * onFileRecv's rule that a present thumbnail must carry both.
     */
    private NBNProtocol.MsgBody buildFilesBody(final long fromUin, final ArrayList<QlinkMessage.NBFileSendInfo> fileInfos) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        for (QlinkMessage.NBFileSendInfo fileSendInfo : fileInfos) {
            NBNProtocol.NBNFile origFileInfo = new NBNProtocol.NBNFile();
            origFileInfo.int64_size.set(fileSendInfo.getFileSize());
            origFileInfo.str_name.set(fileSendInfo.getFileName());
            origFileInfo.str_md5.set(fileSendInfo.getFileMd5());
            origFileInfo.str_url.set(fileSendInfo.getFileUrl());
            NBNProtocol.NBNFileMessage msgFile = new NBNProtocol.NBNFileMessage();
            msgFile.uint64_session_id.set(fileSendInfo.getFileId());
            msgFile.msg_org.set(origFileInfo);
            if (fileSendInfo.getThumbMd5() != null && fileSendInfo.getThumbUrl() != null) {
                NBNProtocol.NBNFile thumbFileInfo = new NBNProtocol.NBNFile();
                thumbFileInfo.str_md5.set(fileSendInfo.getThumbMd5());
                thumbFileInfo.str_url.set(fileSendInfo.getThumbUrl());
                msgFile.msg_thumb.set(thumbFileInfo);
            }
            msgBody.rpt_msg_files.add(msgFile);
        }
        msgBody.setHasFlag(true);
        return msgBody;
    }

    /**
     * Session id, operation and error code are all set, because onFileSyncRecv rejects a sync body
     * that lacks any of them.
     */
    private NBNProtocol.MsgBody buildFileSyncBody(final long fromUin, final long sessionId, final int opType, final int errCode) {
        NBNProtocol.NBNFileSync fileSync = new NBNProtocol.NBNFileSync();
        fileSync.uint64_session_id.set(sessionId);
        fileSync.op.set(opType);
        fileSync.int32_error_code.set(errCode);
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        msgBody.msg_file_sync.set(fileSync);
        msgBody.setHasFlag(true);
        return msgBody;
    }

    /**
     * The exit type is always set, because onExitRecv drops an exit body without it.
     */
    private NBNProtocol.MsgBody buildExitBody(final long fromUin, final int exitType) {
        NBNProtocol.NBNExit exit = new NBNProtocol.NBNExit();
        exit.int32_type.set(exitType);
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        msgBody.msg_exit_info.set(exit);
        msgBody.setHasFlag(true);
        return msgBody;
    }

    /**
     * A plain holder for the fields parseAdvertInfo extracts. Each receive handler passes on a
     * different subset of them, in that listener method's own argument order.
     */
    static class AdvertInfo {
        long fromUin;
        int mode;
        String nick;
        short webPort;
        int pairKey;
        int sysApp;

        AdvertInfo(final long fromUin, final int mode, final String nick, final short webPort, final int pairKey, final int sysApp) {
            this.fromUin = fromUin;
            this.mode = mode;
            this.nick = nick;
            this.webPort = webPort;
            this.pairKey = pairKey;
            this.sysApp = sysApp;
        }
    }

    /**
     * Returns null, after logging, when the bytes do not decode or when the sender uin, advert
     * block, mode, user block or nickname is missing. Those five are the required fields; the rest
     * fall back as noted below.
     */
    private AdvertInfo parseAdvertInfo(final byte[] buf) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            // mergeFrom returns the filled message, and the result is reassigned.
            msgBody = msgBody.mergeFrom(buf);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseScanContactInfoCmd parse MsgBody failed");
            return null;
        }
        if (!msgBody.int64_from_uin.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseExitCmd msg has not int64_from_uin");
            return null;
        }
        final long fromUin = msgBody.int64_from_uin.get();
        if (!msgBody.msg_advert_info.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseScanContactInfoCmd msg has not msg_advert_info");
            return null;
        }
        NBNProtocol.NBNAdvert advertInfo = msgBody.msg_advert_info.get();
        if (!advertInfo.int32_mode.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseScanContactInfoCmd msg_advert_info has not int32_mode");
            return null;
        }
        final int mode = advertInfo.int32_mode.get();
        if (!advertInfo.user.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseScanContactInfoCmd msg_advert_info has not user");
            return null;
        }
        NBNProtocol.NBNUser userInfo = advertInfo.user.get();
        if (!userInfo.str_nick.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseScanContactInfoCmd user has not str_nick");
            return null;
        }
        final String nickname = userInfo.str_nick.get();
        // Web port and app type are read without a presence check, so whatever value the fields
        // hold when absent is passed on.
        final short httpPort = (short) userInfo.int32_web_port.get();
        final int sysApp = userInfo.int32_sys_app.get();
        int pairKey = 0;
        // A missing pair key becomes 0 instead of rejecting the body.
        if (advertInfo.int32_pair_key.has()) pairKey = advertInfo.int32_pair_key.get();
        return new AdvertInfo(fromUin, mode, nickname, httpPort, pairKey, sysApp);
    }

    /**
     * Needs a sender uin and scan data. If the scan data cannot be turned into a QRScanInfo, a
     * fresh one is returned that carries only the sender uin.
     */
    private QlinkHelper.QRScanInfo parseQrScanInfo(final byte[] buf) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(buf);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseDisposeUserInfo parse MsgBody failed");
            return null;
        }
        if (!msgBody.int64_from_uin.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseDisposeUserInfo msg has not int64_from_uin");
            return null;
        }
        final long fromUin = msgBody.int64_from_uin.get();

        if (!msgBody.bytes_scan_data.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseDisposeUserInfo msg has not bytes_scan_data");
            return null;
        }
        // The bytes are read as UTF-8, decoded with decodeScanInfo, then parsed; a null from that
        // chain triggers the fallback just below.
        QlinkHelper.QRScanInfo scanInfo = QlinkHelper.parseScanInfo(QlinkHelper.decodeScanInfo(msgBody.bytes_scan_data.get().toStringUtf8()));
        if (scanInfo == null) {
            scanInfo = new QlinkHelper.QRScanInfo();
            scanInfo.uin = String.valueOf(fromUin);
        }
        // A parsed result without a uin also falls back to the sender uin from the body, so the
        // uin field is never null on return.
        if (scanInfo.uin == null) {
            scanInfo.uin = String.valueOf(fromUin);
        }
        return scanInfo;
    }

    /**
     * Contact push is the only contact handler that forwards sysApp to its listener.
     */
    private void onContactPushRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onScanContactInfo(fromIP, fromPort, advertInfo.fromUin, advertInfo.mode, advertInfo.nick, advertInfo.webPort, advertInfo.pairKey, advertInfo.sysApp, cookie);
        }
    }

    /**
     * Contact reply goes to onScanContactInfoRsp with the same fields as a contact push, except
     * sysApp.
     */
    private void onContactReplyRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onScanContactInfoRsp(fromIP, fromPort, advertInfo.fromUin, advertInfo.mode, advertInfo.nick, advertInfo.webPort, advertInfo.pairKey, cookie);
        }
    }

    /**
     * Contact update goes to onConnectContactInfo with the same fields as a contact reply.
     */
    private void onContactUpdateRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onConnectContactInfo(fromIP, fromPort, advertInfo.fromUin, advertInfo.mode, advertInfo.nick, advertInfo.webPort, advertInfo.pairKey, cookie);
        }
    }

    /**
     * Contact update reply goes to onConnectContactInfoRsp with the same argument set as a contact
     * update.
     */
    private void onContactUpdateReplyRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onConnectContactInfoRsp(fromIP, fromPort, advertInfo.fromUin, advertInfo.mode, advertInfo.nick, advertInfo.webPort, advertInfo.pairKey, cookie);
        }
    }


    /**
     * Decoding is all-or-nothing. If any file entry lacks its session id, original block, size,
     * name, md5 or url, the whole message is dropped and no listener hears about any of its files.
     * A body with no file entries is dropped as well.
     */
    private void onFileRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd parse MsgBody failed");
            return;
        }
        if (!msgBody.int64_from_uin.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd msg has not fromUin");
            return;
        }
        final long fromUin = msgBody.int64_from_uin.get();

        if (msgBody.rpt_msg_files.isEmpty()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd msg has not msgfile");
            return;
        }
        ArrayList<QlinkMessage.NBFileSendInfo> listFileSend = new ArrayList<QlinkMessage.NBFileSendInfo>();
        for (int i = 0; i < msgBody.rpt_msg_files.size(); i++) {
            NBNProtocol.NBNFileMessage msgFile = msgBody.rpt_msg_files.get(i);
            if (!msgFile.uint64_session_id.has()) {
                QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd msg has not sessionId");
                return;
            }
            final long sessionId = msgFile.uint64_session_id.get();
            if (!msgFile.msg_org.has()) {
                QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd msg has not msg_org");
                return;
            }
            NBNProtocol.NBNFile origFileInfo = msgFile.msg_org.get();
            if (!origFileInfo.int64_size.has()) {
                QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd origFileInfo has not size");
                return;
            }
            final long fileSize = origFileInfo.int64_size.get();

            if (!origFileInfo.str_name.has()) {
                QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd origFileInfo has not str_name");
                return;
            }
            final String fileName = origFileInfo.str_name.get();

            if (!origFileInfo.str_md5.has()) {
                QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd origFileInfo has not str_md5");
                return;
            }
            final String fileMd5 = origFileInfo.str_md5.get();

            if (!origFileInfo.str_url.has()) {
                QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd origFileInfo has not str_url");
                return;
            }
            final String origFileUrl = origFileInfo.str_url.get();
            QlinkMessage.NBFileSendInfo sendInfo = new QlinkMessage.NBFileSendInfo();
            sendInfo.setFileId(sessionId);
            sendInfo.setFileMd5(fileMd5);
            sendInfo.setFileName(fileName);
            sendInfo.setFileSize(fileSize);
            sendInfo.setFileUrl(origFileUrl);

            // A thumbnail is optional, but when present it must carry both md5 and url, or the
            // entire message is discarded.
            if (msgFile.msg_thumb.has()) {
                NBNProtocol.NBNFile thumbFileInfo = msgFile.msg_thumb.get();
                if (!thumbFileInfo.str_md5.has()) {
                    QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd thumbFileInfo has not str_md5");
                    return;
                }
                final String tumbFileMd5 = thumbFileInfo.str_md5.get();
                if (!thumbFileInfo.str_url.has()) {
                    QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileCmd thumbFileInfo has not str_url");
                    return;
                }
                final String thumbFileUrl = thumbFileInfo.str_url.get();
                sendInfo.setThumbMd5(tumbFileMd5);
                sendInfo.setThumbUrl(thumbFileUrl);
            }

            listFileSend.add(sendInfo);
        }

        // The same listFileSend instance is given to every listener, so a change one listener
        // makes to it is seen by the listeners after it.
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onNearbyFileInfo(fromIP, fromPort, fromUin, listFileSend, cookie);
        }
    }

    /**
     * Advert push calls onAutoDiscoverInfo with nick, pairKey, mode, sysApp in that order, unlike
     * the reply handler below, which passes mode first and omits sysApp.
     */
    private void onAdvertPushRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onAutoDiscoverInfo(fromIP, fromPort, advertInfo.fromUin, advertInfo.nick, advertInfo.pairKey, advertInfo.mode, advertInfo.sysApp, cookie);
        }
    }

    private void onAdvertReplyRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onAutoDiscoverInfoRsp(fromIP, fromPort, advertInfo.fromUin, advertInfo.mode, advertInfo.nick, advertInfo.pairKey, cookie);
        }
    }

    /**
     * The uin and pair key arrive as text inside the scan info. If either fails to parse as a
     * number, the message is logged and dropped.
     */
    private void onScanInfoRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        QlinkHelper.QRScanInfo qrScanInfo = parseQrScanInfo(data);
        if (qrScanInfo == null) return;
        final long scanUin;
        final int scanPairKey;
        try {
            scanUin = Long.valueOf(qrScanInfo.uin);
            scanPairKey = Integer.valueOf(qrScanInfo.pairKey);
        } catch (NumberFormatException e) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onScanInfoRecv invalid uin or pairKey");
            return;
        }
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            // The two arguments after the nickname are always passed as 0 for scan commands.
            callback.onDisposeUserCmd(fromIP, fromPort, scanUin, qrScanInfo.nick, 0, 0, scanPairKey,cookie);
        }
    }

    /**
     * Advert scan goes to onDisposeUserCmdRsp with only the sender uin, nickname and pair key. The
     * decoded mode, web port and app type are not used.
     */
    private void onAdvertScanRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        AdvertInfo advertInfo = parseAdvertInfo(data);
        if (advertInfo == null) return;
        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onDisposeUserCmdRsp(fromIP, fromPort, advertInfo.fromUin, advertInfo.nick, advertInfo.pairKey,cookie);
        }
    }

    /**
     * All of sender uin, sync block, session id, operation and error code are required. The cookie
     * is not passed to listeners for this command.
     */
    private void onFileSyncRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileSyncCmd parse MsgBody failed");
            return;
        }
        if (!msgBody.int64_from_uin.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileSyncCmd msg has not int64_from_uin");
            return;
        }
        final long fromUin = msgBody.int64_from_uin.get();

        if (!msgBody.msg_file_sync.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileSyncCmd msg has not msg_file_sync");
            return;
        }
        NBNProtocol.NBNFileSync fileSync = msgBody.msg_file_sync.get();
        if (!fileSync.uint64_session_id.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileSyncCmd msg_file_sync has not uint64_session_id");
            return;
        }
        final long sessionId = fileSync.uint64_session_id.get();

        if (!fileSync.op.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileSyncCmd msg_file_sync has not opType");
            return;
        }
        final int syncType = fileSync.op.get();
        if (!fileSync.int32_error_code.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "onRecvFileSyncCmd msg_file_sync has not int32_error_code");
            return;
        }
        final int errCode = fileSync.int32_error_code.get();

        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onFileSyncCmd(fromIP, fromPort, fromUin, sessionId, syncType, errCode);
        }
    }

    /**
     * Needs the sender uin, the exit block and its type. As with file sync, listeners are not
     * given the cookie.
     */
    private void onExitRecv(final int fromIP, final short fromPort, final byte[] data, final long cookie) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseExitCmd parse MsgBody failed");
            return;
        }
        if (!msgBody.int64_from_uin.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseExitCmd msg has not int64_from_uin");
            return;
        }
        final long fromUin = msgBody.int64_from_uin.get();

        if (!msgBody.msg_exit_info.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseExitCmd msg has not msg_exit_info");
            return;
        }
        NBNProtocol.NBNExit exitCmd = msgBody.msg_exit_info.get();
        if (!exitCmd.int32_type.has()) {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.LEVEL, "parseExitCmd exitCmd has not int32_type");
            return;
        }
        final int exitType = exitCmd.int32_type.get();

        List<QlinkProtocolProcessor.IOnReceiveCallback> listRecvCallbacks = null;
        synchronized (lock) {
            listRecvCallbacks = new ArrayList<QlinkProtocolProcessor.IOnReceiveCallback>(receiveCallbacks);
        }
        for (QlinkProtocolProcessor.IOnReceiveCallback callback : listRecvCallbacks) {
            callback.onExitCmd(fromIP, fromPort, fromUin, exitType);
        }
    }
}
