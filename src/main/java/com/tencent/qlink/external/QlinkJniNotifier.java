/*
 * Receives callbacks from the native qlink library and forwards each one to a single
 * QlinkLogicProcessor. Only OnLog and onStart do work of their own; every other method is a
 * one-line pass-through, so the processor alone decides what each native event means.
 */
package com.tencent.qlink.external;

import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.QLog;

import java.io.UnsupportedEncodingException;

public class QlinkJniNotifier {
    private final static String TAG = "QlinkJniNotifier";
    /**
     * Set only by the constructor and not checked there, so a null processor makes every
     * forwarding method throw NullPointerException.
     */
    private QlinkLogicProcessor processor;

    public QlinkJniNotifier(QlinkLogicProcessor processor) {
        this.processor = processor;
    }

    /**
     * jni lib log call back
     *
     * @param tag
     *            utf-8 coding log tag
     * @param msg
     *            utf-8 coding log message
     */
    public void OnLog(byte[] tag, byte[] msg) {
        // Both byte arrays are decoded before anything is logged; if decoding fails, an error is
        // logged and the method returns without the message. UTF-8 is a charset every Java
        // platform must support, so that branch is not expected to run.
        String tagStr = "", msgStr = "";
        try {
            tagStr = new String(tag, "UTF-8");
            msgStr = new String(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            QLog.e("QlinkNative ", 1, "native log encoding utf8 failed");
            return;
        }

        // tag is sub tag of qlink's log
        QLog.i("QlinkNative " + tagStr, 1, msgStr);
    }

    /**
     * Qlink start work
     *
     * @param success
     *            true if success else false
     * @param iWebPort
     *            web port
     * @param iUdpPort
     *            udp port
     */
    public void onStart(boolean success, short iWebPort, short iUdpPort) {
        // The success flag is only logged: the web port goes to setLocalPort and the UDP port to
        // setRemotePort whether or not start succeeded. As Java shorts, ports above 32767 arrive
        // negative and are passed on unchanged.
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelLow, "jni:onStart success:" + success
                + " iWebPort:" + iWebPort + " iUdpPort" + iUdpPort);
        processor.setLocalPort(iWebPort);
        processor.setRemotePort(iUdpPort);
    }

    public void onSendData(boolean success, long session) {
        processor.onSendData(success, session);
    }

    public void onRecvStart(String uuid, long sessionId, long seqNum, long recvSize) {
        processor.onRecvStart(uuid, sessionId, seqNum, recvSize);
    }

    public void onRecvProgress(String uuid, long sessionId, long seqNum, int success, long recvSize,
            int type, int port, long fileSize) {
        processor.onRecvProgress(uuid, sessionId, seqNum, success, recvSize, type, port,
                fileSize);
    }

    public void onRecvDone(boolean success, int errCode, String errMsg, String path, int speed, int port,
            long transferId) {
        processor.onRecvDone(success, errCode, errMsg, path, speed, port, transferId);
    }

    public void onFileRequest(int fromIp, int fromPort, String url, long requestId) {
        processor.onFileRequest(fromIp, fromPort, url, requestId);
    }

    public void onSendProgress(String uuid, long sessionId, long seqNum, int success, long sendSize,
            int type, int port, long fileSize) {
        processor.onSendProgress(uuid, sessionId, seqNum, success, sendSize, type, port, fileSize);
    }

    public void onSendDone(boolean success, int addr, String uuid, int type, int port, long fileSize) {
        processor.onSendDone(success, addr, uuid, type, port, fileSize);
    }

    /**
     * A command datagram from a peer: its address, the command code, the body and the cookie.
     */
    public void onData(int fromIp, short fromPort, int cmd, byte[] data, long cookie) {
        processor.onRawPacket(fromIp, fromPort, cmd, data, cookie);
    }
}
