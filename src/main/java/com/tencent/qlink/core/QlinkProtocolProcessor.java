/*
 * Bridges the logic layer and a nearby command channel. Inbound commands enter through
 * dispatchC2cData and pass to the channel, which decodes them and calls back into receiveCallback;
 * that callback forwards each one to the matching onRecv method on logicProcessor. Outbound, each
 * send method checks that a channel exists and hands its arguments, plus
 * logicProcessor.getSelfUin(), to one channel send call. start must run before anything flows,
 * because it builds the channel and registers the callback, while stop only unregisters it.
 * nextSequence hands out packet sequence numbers from a counter shared by all instances.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.QLog;

import java.util.ArrayList;

public class QlinkProtocolProcessor {
    private static final String logTag = "QlinkProtocolProcessor";
    /**
     * Shared by every instance through the static nextSequence; starts at 1 and is never handed
     * out as 0.
     */
    private static int sequenceCounter = 1;
    public static final int typeNone = 0;
    /**
     * Set by start and cleared by stop. Only dispatchC2cData reads it; the send methods check
     * nearbyCmdChannel instead.
     */
    private boolean started = false;
    private QlinkJniProxy jniProxy;
    /**
     * Receives every forwarded inbound command and supplies getSelfUin for every outbound one.
     */
    private QlinkLogicProcessor logicProcessor;

    /**
     * Null until the first start call. stop does not clear it, so the send methods still reach the
     * channel after stop.
     */
    private QlinkNearbyCmdChannel nearbyCmdChannel;

    /**
     * Completion callback carrying a success flag and the cookie of the send it reports on.
     */
    public interface ISendedCallback {
        void onSended(boolean success, long cookie);
    }

    /**
     * Handlers for each decoded inbound command. Every one receives the sender's IP and port and
     * uin, and all but onFileSyncCmd and onExitCmd also get the packet's cookie.
     */
    public interface IOnReceiveCallback {
        void onNearbyFileInfo(int fromIP, short fromPort, long peerUin,
                              ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList, long cookie);

        void onScanContactInfo(int fromIp, short fromPort, long peerUin, int mode,
                               String nick, short webPort, int pairKey, int appType, long cookie);

        void onScanContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                                   String nick, short webPort, int pairKey, long cookie);

        void onConnectContactInfo(int fromIp, short fromPort, long peerUin, int mode,
                                  String nick, short webPort, int pairKey, long cookie);

        void onConnectContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                                      String nick, short webPort, int pairKey,  long cookie);

        void onAutoDiscoverInfo(int fromIp, short fromPort, long peerUin,
                                 String nick, int pairKey, int mode, int appType, long cookie);

        void onDisposeUserCmd(int fromIp, short fromPort, long peerUin,
                                    String nick, int mode, int status, int pairKey, long cookie);

        void onDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin, String nick, int pairKey, long cookie);

        void onAutoDiscoverInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                                  String nick, int pairKey, long cookie);

        void onFileSyncCmd(int fromIp, short fromPort, long peerUin, long sessionId,
                            int op, int errCode);

        void onExitCmd(int fromIP, short fromPort, long peerUin, int reason);
    }

    /**
     * No-op implementation of every handler, so a subclass overrides only the commands it cares
     * about and silently ignores the rest.
     */
    public static class DefaultOnReceiveCallback implements IOnReceiveCallback {
        public void onNearbyFileInfo(int fromIP, short fromPort, long peerUin,
                ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList, long cookie) {
        }

        public void onScanContactInfo(int fromIp, short fromPort, long peerUin, int mode,
                String nick, short webPort, int pairKey, int appType, long cookie) {
        }

        public void onScanContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                String nick, short webPort, int pairKey,  long cookie) {
        }

        public void onConnectContactInfo(int fromIp, short fromPort, long peerUin, int mode,
                String nick, short webPort, int pairKey,  long cookie) {
        }

        public void onConnectContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                String nick, short webPort, int pairKey,  long cookie) {
        }

        public void onAutoDiscoverInfo(int fromIp, short fromPort, long peerUin,
                String nick, int pairKey, int mode, int appType,  long cookie) {
        }

        public void onDisposeUserCmd(int fromIp, short fromPort, long peerUin,
                String nick, int mode, int status, int pairKey, long cookie) {
        }

        public void onDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin,
                String nick, int pairKey, long cookie) {
        }

        public void onAutoDiscoverInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                String nick, int pairKey, long cookie) {
        }

        public void onFileSyncCmd(int fromIp, short fromPort, long peerUin, long sessionId,
                         int op, int errCode) {
        }

        public void onExitCmd(int fromIP, short fromPort, long peerUin, int reason) {
        }
    }
    /**
     * This is the instance that start registers with the channel. Each override forwards its
     * arguments unchanged to the logicProcessor method named onRecv plus the command.
     */
    IOnReceiveCallback receiveCallback = new DefaultOnReceiveCallback(){
        @Override
        public void onNearbyFileInfo(int fromIP, short fromPort, long peerUin,
                ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList,
                long cookie) {
            // The decoded file list is passed through as the same list object, with no copy or
            // filtering here.
            logicProcessor.onRecvNearbyFileInfo(fromIP, fromPort, peerUin,
                    fileInfoList, cookie);
        }

        @Override
        public void onScanContactInfo(int fromIp, short fromPort, long peerUin,
                int mode, String nick, short webPort, int pairKey, int appType,
                long cookie) {
            logicProcessor.onRecvScanContactInfo(fromIp, fromPort, peerUin, mode,
                    nick, webPort, pairKey, appType, cookie);
        }

        @Override
        public void onScanContactInfoRsp(int fromIp, short fromPort,
                long peerUin, int mode, String nick, short webPort, int pairKey,
                long cookie) {
            logicProcessor.onRecvScanContactInfoRsp(fromIp, fromPort, peerUin, mode,
                    nick, webPort, pairKey, cookie);
        }

        @Override
        public void onConnectContactInfo(int fromIp, short fromPort,
                long peerUin, int mode, String nick, short webPort, int pairKey,
                long cookie) {
            logicProcessor.onRecvConnectContactInfo(fromIp, fromPort, peerUin, mode,
                    nick, webPort, pairKey, cookie);
        }

        @Override
        public void onConnectContactInfoRsp(int fromIp, short fromPort,
                long peerUin, int mode, String nick, short webPort, int pairKey,
                long cookie) {
            logicProcessor.onRecvConnectContactInfoRsp(fromIp, fromPort, peerUin, mode,
                    nick, webPort, pairKey, cookie);
        }

        @Override
        public void onAutoDiscoverInfo(int fromIp, short fromPort, long peerUin,
                String nick, int pairKey, int mode, int appType, long cookie) {
            logicProcessor.onRecvAutoDiscoverInfo(fromIp, fromPort, peerUin, nick,
                    pairKey, mode, appType, cookie);
        }

        @Override
        public void onDisposeUserCmd(int fromIp, short fromPort,
                long peerUin, String nick, int mode, int status, int pairKey,
                long cookie) {
            logicProcessor.onRecvDisposeUserCmd(fromIp, fromPort, peerUin, nick,
                    mode, status, pairKey, cookie);
        }

        @Override
        public void onDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin,
                String nick, int pairKey, long cookie) {
            logicProcessor.onRecvDisposeUserCmdRsp(fromIp, fromPort, peerUin, nick,
                    pairKey, cookie);
        }

        @Override
        public void onAutoDiscoverInfoRsp(int fromIp, short fromPort,
                long peerUin, int mode, String nick, int pairKey, long cookie) {
            logicProcessor.onRecvAutoDiscoverInfoRsp(fromIp, fromPort, peerUin, mode,
                    nick, pairKey, cookie);

        }
        @Override
        public void onFileSyncCmd(int fromIp, short fromPort, long peerUin, long sessionId,
                int op, int errCode){
            logicProcessor.onRecvFileSyncCmd(  fromIp,  fromPort,   peerUin,   sessionId,
                    op,   errCode);
        }

        @Override
        public void onExitCmd(int fromIP, short fromPort, long peerUin,
                int reason) {
            logicProcessor.onRecvExitCmd(fromIP, fromPort, peerUin, reason);
        }
    };

    /**
     * Only stores the collaborators; no channel exists until start is called, so sends made before
     * then are dropped.
     */
    public QlinkProtocolProcessor(QlinkLogicProcessor logicProcessor,
            QlinkJniProxy jniProxy) {
        this.logicProcessor = logicProcessor;
        this.jniProxy = jniProxy;
    }

    /**
     * Idempotent: a second call while started returns early, so the callback is never registered
     * twice on one channel.
     */
    public void start() {
        if(started){
            return ;
        }
        // A new channel is built on every start that follows a stop, and it replaces the previous
        // reference.
        nearbyCmdChannel = new QlinkNearbyCmdChannel(jniProxy);
        nearbyCmdChannel.addReceiveCallback(receiveCallback);
        started = true;
    }

    /**
     * Idempotent like start; calling it before any start does nothing.
     */
    public void stop() {
        if(!started){
            return ;
        }

        // Only unregisters the callback. The channel object is kept, and the send methods keep
        // using it.
        nearbyCmdChannel.removeReceiveCallback(receiveCallback);
        // From here on dispatchC2cData drops input again. A later start builds a fresh channel and
        // registers the same receiveCallback on it.
        started = false;
    }

    /**
     * Entry point for raw inbound commands. cmd and data go to the channel undecoded; the decoding
     * and the choice of callback happen there.
     */
    public void dispatchC2cData(int fromIP, short fromPort, int cmd, byte[] data, long cookie){
        // Logs the sender as a dotted IP via QlinkNetworkUtil.intToIp before the started check, so
        // dropped packets are still logged.
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow, "onC2cData fromIP[" + QlinkNetworkUtil.intToIp(fromIP) + "], fromPort["
                + fromPort + "], cmd[" + cmd + "], cookie[" + cookie + "]");
        // Data arriving before start or after stop is logged and dropped, so no callback fires for
        // it.
        if(!started){
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelLow, "onC2cData: but not started");
            return ;
        }
        nearbyCmdChannel.onCmdReceive(fromIP, fromPort, cmd, data, cookie);
    }

    /**
     * Returns the current counter value and then advances it, so the first call returns 1.
     */
    public static int nextSequence() {
        int seq = sequenceCounter;
        sequenceCounter++;
        if (sequenceCounter == 0) {// 0默认为特殊情况，避免包的seq为0。
            // Example: when the counter reaches -1, that call returns -1. The increment then wraps
            // the counter to 0, which is bumped to 1, so the next call returns 1.
            sequenceCounter++;
        }
        return seq;
    }

    /**
     * This is the pattern for every send method below. If start has never run, the call is
     * dropped, a warning is logged only at develop log level, and no callback reports the loss.
     * Otherwise the call maps to sendContactPush, with getSelfUin read fresh and inserted after
     * the peer uin.
     */
    public void sendScanContactInfo(int peerIp, short peerPort, long peerUin, String nick, int mode,
            short webPort, int pairKey,  long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendScanContactInfo: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendContactPush(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(), nick,
                mode, webPort, pairKey, cookie);
    }

    /**
     * Maps to sendContactReply; status takes the slot that mode holds in the request.
     */
    public void sendScanContactInfoRsp(int peerIp, short peerPort,
            long peerUin, String nick, int status, short webPort,
            int pairKey, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendScanContactInfoRsp: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendContactReply(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                nick, status, webPort, pairKey, cookie);
    }

    /**
     * Maps to sendContactUpdate, with the same argument layout as sendScanContactInfo.
     */
    public void sendConnectContactInfo(int peerIp, short peerPort,
            long peerUin, String nick, int mode, short webPort,
            int pairKey, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendConnectContactInfo: but mNearbyCmdChannel is null");
            }
            return ;
        }

        nearbyCmdChannel.sendContactUpdate(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                nick, mode, webPort, pairKey, cookie);
    }

    /**
     * Maps to sendContactUpdateReply, carrying status in place of mode.
     */
    public void sendConnectContactInfoRsp(int peerIp, short peerPort,
            long peerUin, String nick, int status, short webPort,
            int pairKey, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendConnectContactInfoRsp: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendContactUpdateReply(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                nick, status, webPort, pairKey, cookie);
    }

    /**
     * Maps to sendAdvertPush; neither a web port nor a status is sent.
     */
    public void sendAutoDiscoverInfo(int peerIp, short peerPort, long peerUin,
            String nick, int pairKey, int mode, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendAutoDiscoverInfo: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendAdvertPush(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                nick, pairKey, mode, cookie);
    }

    /**
     * Maps to sendAdvertReply; it takes a status but no mode.
     */
    public void sendAutoDiscoverInfoRsp(int peerIp, short peerPort,
            long peerUin, String nick, int status, int pairKey,
            long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendAutoDiscoverInfoRsp: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendAdvertReply(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                nick, status, pairKey, cookie);
    }

    /**
     * Maps to sendQrScan. Besides addressing, peer uin and cookie, it carries only the scan info.
     */
    public void sendDisposeUserCmd(int peerIp, short peerPort, long peerUin,
            String scanInfo, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendDisposeUserCmd: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendQrScan(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                scanInfo, cookie);
    }

    /**
     * Maps to sendAdvertScan, adding a status to the sendQrScan layout.
     */
    public void sendDisposeUserCmdRsp(int peerIp, short peerPort, long peerUin,
            String nick, int pairKey, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendDisposeUserCmdRsp: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendAdvertScan(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                nick, pairKey, cookie);
    }

    /**
     * Maps to sendFileSync. The channel call takes no peer uin; sessionId, op and errCode follow
     * the self uin, and fromUin is not used.
     */
    public void sendFileSyncCmd(int peerIp, short peerPort, long fromUin, long sessionId, int op, int errCode,
            long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendFileSyncCmd: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendFileSync(peerIp, peerPort, logicProcessor.getSelfUin(),sessionId , op, errCode,
                cookie);
    }

    /**
     * Maps to sendExit, carrying the reason and no peer uin.
     */
    public void sendExitCmd(int peerIp, short peerPort, int reason, long cookie) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendExitCmd: but mNearbyCmdChannel is null");
            }
            return ;
        }

        nearbyCmdChannel.sendExit(peerIp, peerPort, logicProcessor.getSelfUin(),reason , cookie);
    }

    /**
     * Maps to sendFiles with the file list; the last argument of the channel call is fixed at 0L.
     */
    public void sendNearbyInfoRespSecretly(int peerIp, short peerPort,
            long peerUin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList, Object param) {
        if(nearbyCmdChannel == null){
            if(QLog.isDevelopLevel()){
                QlinkAppUtil.Log.warn(logTag,  QlinkAppUtil.Log.levelHigh, "sendNearbyInfoRespSecretly: but mNearbyCmdChannel is null");
            }
            return ;
        }
        nearbyCmdChannel.sendFiles(peerIp, peerPort, peerUin, logicProcessor.getSelfUin(),
                fileInfoList,  0L);
    }
}
