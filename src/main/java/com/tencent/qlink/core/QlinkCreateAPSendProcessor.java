/*
 * Runs the sending side of a link. It starts the access-point helper and sender, answers scan and
 * auto-discover packets that carry the same pairKey, and drives an integer state machine. State 1
 * accepts discovery; connect moves to 2 and retries the connect request through validate; an
 * accepted response moves to 5 with heartbeats; failures and disconnects move to 8. Candidate
 * receivers live in peers and are aged by a connection-keep timer. startSendFiles picks one and
 * tells the rest, and a 15-second wait task reports failure unless contact discovery finds that
 * uin first.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkCreateAPSendProcessor extends QlinkSendProcessor {
    private final static String TAG = "QlinkCreateAPSendProcessor";
    /**
     * Checked in putPeer with a strict greater-than before insertion, so the map can reach
     * MAX_PEERS + 1 entries: at 6 a new peer is still added, at 7 it is dropped.
     */
    private final static int MAX_PEERS = 6;

    private String ssid;
    private long startTime = 0;
    /**
     * Uin chosen by startSendFiles, kept as a string; compared case-insensitively in
     * onSendFileInfos and parsed with Long.valueOf in onUsersCome.
     */
    private String readyUin;
    private int appType = 0;
    /**
     * Candidate receivers from auto-discover packets, keyed by uin. Changed under this object's
     * lock in putPeer, removePeer and clearPeers, and emptied when connecting or starting a send.
     */
    private HashMap<Long, PeerSession> peers = new HashMap<Long, PeerSession>();
    private Timer connKeepTimer = null;

    /**
     * Set once startSendFiles commits to a peer. While true, mode 0 discover packets drop the
     * sender instead of adding it, other modes get no reply, and the keep timer clears peers.
     */
    private boolean readyTransfer = false;
    /**
     * Pending delayed handler task from startWaitComeTimer; non-null means a wait is in progress,
     * which keeps a second start from posting another.
     */
    private Runnable waitComeTask = null;

    public QlinkCreateAPSendProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    @Override
    public int getSessionType()
    {
        return this.appType;
    }

    @Override
    public void start() {
        randomKey = Math.abs(new Random().nextInt());

        startTime = System.currentTimeMillis();

        getNetworkMgr().createHotspot(this.ssid);
        // The native layer starts with the self uin on ports 9000 and 9001.
        getJniProxy().start(getSelfUin(), (short) 9000, (short) 9001, getJniNotifier());
        getProtocolProcessor().start();

        // Enters state 1 with stopReason 0 and cancels any wait task left from an earlier send.
        state = 1;
        errCode = 0;
        stopWaitComeTimer();
    }

    @Override
    public void restart() {
        Log.debug(TAG, Log.levelLow, "restart, mState[" + state + "]");
        // 当前连接建立则中断连接
        if ((5 == state)) {
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(peerUin), getContactMgr().getPort(peerUin),
                    1, 0);
        }
        getContactMgr().clear();

        stopValidateTimer();

        stopHeartbeatTimer();

        stopWaitComeTimer();

        // Blocks the caller for 500 ms between the teardown above and stopping the sender.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Unlike start(), the access-point helper is not restarted; only the sender and processor
        // are reset. readyTransfer is cleared so discovery packets are answered again.
        getProtocolProcessor().stop();
        getNetworkMgr().stop();

        startTime = System.currentTimeMillis();

        getNetworkMgr().createHotspot(this.ssid);
        getProtocolProcessor().start();

        state = 1;
        readyTransfer = false;
    }

    @Override
    public void stop() {
        // 停止扫描同时发布关闭状态
        if (state == 1 && peers.size() > 0) {
            // 多接收申请连接的好友
            synchronized (this) {
                Iterator<PeerSession> itor = peers.values().iterator();
                while (itor.hasNext()) {
                    PeerSession peer = itor.next();
                    getProtocolProcessor().sendAutoDiscoverInfo(peer.ip, peer.port, peer.uin, peer.nick,
                            peer.pairKey, 4, peer.sessionId);
                }
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // clearPeers also stops the connection-keep timer.
        clearPeers();

        readyTransfer = false;
        stopWaitComeTimer();
        super.stop();
    }

    @Override
    public void onSendResult(boolean bSuccess, String ssid, int errCode) {
        Log.debug(TAG, Log.levelLow, "onCreateResult, bSuccess[" + bSuccess
                + "], ssid[" + ssid + "], errCode[" + errCode + "]");

        // Whole seconds since start() or restart(), truncated: 2,900 ms gives 2.
        int timeUsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
        Log.debug(TAG, Log.levelLow, "reportCreateAP, selfUin[" + getSelfUin() + ", peerUIn[" + peerUin + "], created[" + bSuccess + "], errCode["
                + errCode + "], timeUsed[" + timeUsed + "], origMobiledataEnabled[" + engine.isMobileDataEnabled() + "], origWifiEnabled["
                + engine.isWifiEnabled() + "]");
        QlinkLogicEngine.reportCreateAP(String.valueOf(getSelfUin()), String.valueOf(peerUin), bSuccess, errCode, timeUsed,
                engine.isMobileDataEnabled(), engine.isWifiEnabled());

        // Only failure changes state, back to 1 with stopReason 4; the engine hears the result
        // either way.
        if (!bSuccess) {
                state = 1;
                this.errCode = 4;
        }

        engine.notifyWifiResult(bSuccess, ssid, errCode);
    }

    @Override
    public void onFlagChanged(boolean bSuccess) {
        Log.debug(TAG, Log.levelLow, "onCloseMobileData, bSuccess["+bSuccess+"]");
        engine.notifyCloseMobileData(bSuccess);
    }

    @Override
    public void onStringIntEvent(String ssid, int errCode) {
        Log.debug(TAG, Log.levelLow, "onDisabled, ssid[" + ssid + "], errCode[" + errCode + "]");

        // The access point going down returns to state 1 with stopReason 3, whatever the current
        // state.
        state = 1;
        this.errCode = 3;
        engine.notifyHotspotClosed(ssid, errCode);
    }

    @Override
    public void onRecvScanContactInfo(int fromIp, short fromPort, long scanUin, int mode,
            String scanNick, short scanAppType, int pairKey, int appType, long sessionId) {
        Log.debug(TAG, Log.levelLow, "onRecvScanEndPoint, mState[" + state + "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "], fromPort["
                + fromPort + "], pairKey[" + pairKey + "], appType[" + appType + "]");

        // A packet with a different pairKey is dropped before any state check.
        if (pairKey != this.pairKey) {
            Log.error(TAG, Log.levelLow, "onRecvScanContactInfo but pairKey is miss match. mPairKey=" + this.pairKey);
            return;
        }

        // Mode 0 is the only one handled. In state 1 the scanner becomes a timestamped, expiring
        // contact and its appType is kept for getAppType; in other states only already-known
        // contacts still get a reply.
        if (0 == mode) {

            if (1 == state) {
                this.appType = appType;
                getContactMgr().addDiscoveredContact(scanUin, fromIp, fromPort, scanNick, scanAppType);
                getProtocolProcessor()
                        .sendScanContactInfoRsp(fromIp, fromPort, scanUin, getAccountString(), 1, getLocalPort(),
                                pairKey, sessionId);
            } else if (getContactMgr().containsContact(scanUin)) {
                Log.error(TAG, Log.levelLow, "onRecvScanContactInfo is no discovering state. but resp it");
                getProtocolProcessor()
                        .sendScanContactInfoRsp(fromIp, fromPort, scanUin, getAccountString(), 1, getLocalPort(),
                                pairKey, sessionId);
            }
        }
        else {
            Log.warn(TAG, Log.levelLow, "onRecvScanContactInfo mode is miss match. mode:"+mode);
        }
    }

    @Override
    public void onRecvConnectContactInfoRsp(int fromIp, short fromPort, long connectUin,
            int result, String connectNick, short connectAppType, int pairKey, long sessionId) {

        Log.debug(TAG, Log.levelLow, "onRecvConnectContactInfoRsp, mState[" + state + "], fromIp["
                + QlinkNetworkUtil.intToIp(fromIp) + "], fromPort[" + fromPort + "], pairKey[" + pairKey + "]");

        // 不是该SendProcessor发出的connect请求的响应消息，或者请求不是发给该uin，则直接忽略
        if (pairKey != this.pairKey) {
            Log.error(TAG, Log.levelLow, "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey=" + this.pairKey);
            return;
        }

        if (connectUin != this.peerUin) {
            Log.warn(
                    TAG,
                    Log.levelLow,
                    "onRecvConnectContactInfoRsp: peerUin[" + connectUin + "] not equels connect uin["
                            + peerUin + "]");
            return;
        }

        // 连接被拒绝
        if (2 == result) {
            // A refusal cancels the connect retries and reopens discovery in state 1.
            stopValidateTimer();

            state = 1;
            engine.notifyPeerBusy();

            return;
        }
        // 接受请求连接后，正式连接
        else if (result == 0) {

            // Only an accepting response received during state 2 completes the connection. It
            // records the peer through putContact, anew so that its scan's expiry no longer applies,
            // and resets heartbeatCount before the heartbeat timer starts.
            if (2 == state) {
                state = 5;

                getContactMgr().removeContact(connectUin);
                getContactMgr().putContact(connectUin, fromIp, fromPort, connectNick, connectAppType);

                stopValidateTimer();

                heartbeatCount = 0;
                startHeartbeatTimer();

                engine.notifyConnected();

                // onPeerConnected goes through QlinkLogicEngine.post rather than being called
                // inline on the receiving thread.
                QlinkLogicEngine.post(new Runnable() {
                    @Override
                    public void run()
                    {

                        getMessageSender().sendCacheFiles(fromIp, fromPort);
                    }
                });
            }
            else if (5 == state) {
                // 心跳响应
                heartbeatCount = 0;
            }
        }
    }

    @Override
    protected void validate() {

        // 限制Connect请求次数
        if (2 == state) {
            // Gives up only once validateCount exceeds VALIDATE_RETRY_COUNT. Each earlier call
            // increments the count and resends the connect request to the address captured in
            // connect.
            if (validateCount > QlinkLogicEngine.VALIDATE_RETRY_COUNT) {
                Log.warn(TAG, Log.levelLow, "validate try[" + validateCount + "], but failed");
                this.onConnectFailed(0);
            } else {
                validateCount++;
                getProtocolProcessor().sendConnectContactInfo(peerIp, peerPort, peerUin, getAccountString(), 1,
                        getLocalPort(), pairKey, 0);
            }
        } else {
            // Outside state 2 this call stops the validate timer, so a late tick after success or
            // refusal sends nothing.
            Log.warn(TAG, Log.levelLow, " ValidateTimer, but State[" + state + "] not connecting, so stop ValidateTimer");
            stopValidateTimer();
        }
    }

    @Override
    public void onConnectFailed(int errCode) {
        Log.debug(TAG, Log.levelLow, "onConnectFailed, mState[" + state + "], errCode[" + errCode + "]");

        // Ignored unless in state 2, so a failure reported after the connection is up or refused
        // changes nothing.
        if (2 == state) {
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyConnectFailed(errCode);
            stopValidateTimer();
            stopHeartbeatTimer();

            state = 8;
        }
    }

    @Override
    public void onDisconnected(int reason) {
        Log.debug(TAG, Log.levelLow, "onDisconnected, mState[" + state + "]");

        // Only a live connection in state 5 reacts: it moves to 8, keeps the reason in stopReason
        // and stops both timers.
        if (5 == state) {
            state = 8;
            errCode = reason;
            stopValidateTimer();
            stopHeartbeatTimer();

            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyDisconnected(peerUin);

            peerUin = 0;
        }
    }

    @Override
    public void onRecvExitCmd(int fromIp, short fromPort, long disconnectUin, int type) {
        Log.debug(TAG, Log.levelLow, "onRecvExitCmd, mState[" + state + "], mConnectUin["
                + peerUin + "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "], fromPort[" + fromPort
                + "], type[" + type + "]");

        // 非连接成功状态，尝试从好友集合中删除并判断是否通知用户
        if (1 == state) {
            getContactMgr().removeContactAndNotify(disconnectUin);
        }

        // 连接成功状态，且请求断开的用户同当前连接用户一致，则断开连接
        else if (5 == state && disconnectUin == this.peerUin) {

            state = 1;
            errCode = 1;
            stopValidateTimer();
            stopHeartbeatTimer();

            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_RECV_CANCELLED);

            if (2 == type) {
                getMessageStore().updateEndedErrorCode(-1);
            }
            // notifyDisconnected is given the peer uin before peerUin is zeroed, so the order of these
            // two lines matters.
            engine.notifyDisconnected(peerUin);
            peerUin = 0;
        }
    }

    @Override
    public void onUsersCome(Set<Long> uins) {
        if (1 == state) {
            // readyUin is parsed with Long.valueOf, so it must hold a numeric uin. Finding it
            // among newly found contacts ends the wait started by startSendFiles.
            if (readyUin != null && uins.contains(Long.valueOf(readyUin))) {
                // 发送文件列表完全是搜索到状态，一旦找其到，即可停用此线程
                stopWaitComeTimer();
            }
            engine.notifyUsersFound(uins);
        }
    }

    @Override
    public void onUsersGone(Set<Long> uins) {
        if (1 == state) {
            engine.notifyUsersLost(uins);
        }
    }

    @Override
    public void connect(long Uin) {
        // State 2 must be set before the validate timer starts, because validate stops the timer
        // in any other state.
        state = 2;
        peerUin = Uin;
        // An unknown uin yields ip 0 and port 0 from the contact manager, and the request still
        // goes out.
        peerIp = getContactMgr().getIp(peerUin);
        peerPort = getContactMgr().getPort(peerUin);

        startValidateTimer();

        getProtocolProcessor().sendConnectContactInfo(peerIp, peerPort, peerUin, getAccountString(), 1,
                getLocalPort(), pairKey, 0);

        // Every other candidate is told peer state 2, then all peers are dropped, which also stops
        // the connection-keep timer.
        if (peers.size() > 0) {
            // 多接收申请连接的好友
            Iterator<PeerSession> itor = peers.values().iterator();
            while (itor.hasNext()) {
                PeerSession peer = itor.next();
                if (peer.uin != this.peerUin) {
                    getProtocolProcessor().sendAutoDiscoverInfo(peer.ip, peer.port, peer.uin, peer.nick,
                            peer.pairKey, 2, peer.sessionId);
                }
            }
        }
        clearPeers();
    }

    @Override
    public void onSendFileInfos(QlAndQQInterface.SendFileInfos files) {
        // The superclass sees every call, including null; the checks below only gate forwarding to
        // the listener.
        super.onSendFileInfos(files);
        if (files == null) {
            Log.error(TAG, Log.levelLow, "SendFile,null value");
            return;
        }
        Log.debug(TAG, Log.levelLow, "SendFile, mReadyTransfer:" + readyTransfer + " mReadyUin:" + readyUin + " strUin:" + files.strUin);
        // Forwards only while waiting to send in state 1, and only for the uin chosen by
        // startSendFiles. A strUin that does not parse as a long leaves destUin at 0.
        if (1 == state && readyTransfer) {
            if (readyUin != null && readyUin.equalsIgnoreCase(files.strUin)) {
                long destUin = 0;
                if(files.strUin != null) {
                    try {
                        destUin = Long.valueOf(files.strUin);
                    }
                    catch(Exception e) {
                    }
                }
                getMessageSender().sendFiles(destUin, files);
            }
        }
    }

    @Override
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }


    @Override
    public void onRecvAutoDiscoverInfo(int ip, short port, long uin, String nick, int pairKey,
            int mode, int appType, long sessionId) {
        Log.debug(TAG, Log.levelLow, "onRecvAutoDiscoverInfo: mode[" + mode
                + "] mState[" + this.state + "], peerUin [" + uin + "], nick [" + nick
                + "], fromIp[" + QlinkNetworkUtil.intToIp(ip) + "], fromPort[" + port
                + "], ReadyTransfer[" + this.readyTransfer + "], pairKey[" + pairKey
                + "], appType[" + appType + "]");

        // Mode 0 adds or refreshes a candidate, mode 4 removes one, and any other mode only resets
        // its miss count.
        if (mode == 0) {
            if (this.state == 1 && !this.readyTransfer) {
                // 查找好友，对于已存在的好友，则更新通告码
                PeerSession peer = peers.get(uin);
                if (peer == null) {
                    peer = new PeerSession();
                    peer.uin = uin;
                    peer.ip = ip;
                    peer.port = port;
                    peer.nick = nick;
                    peer.pairKey = pairKey;
                    peer.sessionId = sessionId;
                    peer.missCount = 0;
                    peer.appType = appType;

                    // If putPeer drops the peer because the map is full, the contact is still
                    // stored with app type 0 and the engine still notified.
                    this.putPeer(uin, peer);
                    getContactMgr().putContact(uin, ip, port, nick, (short)0);
                    engine.notifyReceiverFound(uin, nick);
                } else {
                    peer.uin = uin;
                    peer.ip = ip;
                    peer.port = port;
                    peer.nick = nick;
                    peer.pairKey = pairKey;
                    peer.sessionId = sessionId;
                    peer.missCount = 0;
                    peer.appType = appType;
                }
                // Replies with status 1 whether the peer is new or already known; outside
                // discovery the peer is forgotten and the reply carries 2.
                getProtocolProcessor().sendAutoDiscoverInfoRsp(ip, port, uin, getAccountString(), 1, pairKey, sessionId);
            } else {
                this.removePeer(uin);
                getContactMgr().removeContact(uin);
                getProtocolProcessor().sendAutoDiscoverInfoRsp(ip, port, uin, getAccountString(), 2, pairKey, sessionId);
            }
        } else if (4 == mode) {
            // Outside discovery, mode 4 and the other modes get no reply at all, unlike mode 0.
            if ((this.state == 1) && !readyTransfer) {
                PeerSession peer = this.peers.get(uin);
                if (peer != null) {
                    this.removePeer(uin);
                    getContactMgr().removeContact(uin);
                    engine.notifyReceiverLost(uin, nick);
                }
                // The reply echoes the received mode, whether or not the uin was a candidate.
                getProtocolProcessor().sendAutoDiscoverInfoRsp(ip, port, uin, getAccountString(), mode, pairKey,
                        sessionId);
            }
        } else {
            if ((this.state == 1) && !readyTransfer) {
                PeerSession peer = this.peers.get(uin);
                if (peer != null) {
                    // Resetting missCount is what keeps a candidate alive against the
                    // connection-keep timer.
                    peer.missCount = 0;
                }
                getProtocolProcessor().sendAutoDiscoverInfoRsp(ip, port, uin, getAccountString(), mode, pairKey,
                        sessionId);
            }
        }
    }

    private synchronized void putPeer(long uin, PeerSession peer) {
        // A null peer or uin 0 is never stored. The first insertion starts the connection-keep
        // timer before the put, and a refreshed peer never passes through this method.
        if ((peer == null) || (0 == uin)) {
            return;
        }
        int count = this.peers.size();
        if (count == 0) {
            startConnKeepTimer();
        } else if (count > MAX_PEERS) {
            return;
        }

        this.peers.put(uin, peer);
    }

    private synchronized PeerSession removePeer(long uin) {
        PeerSession peer = peers.remove(uin);
        // The last removal stops the timer. A removal on an already empty map also calls
        // stopConnKeepTimer, which does nothing when no timer exists.
        if (peers.size() == 0) {
            stopConnKeepTimer();
        }

        return peer;
    }

    private synchronized void clearPeers() {
        peers.clear();
        stopConnKeepTimer();
    }

    /**
     * Synchronized with the other peer methods, so the timer thread's calls to clearPeers,
     * removePeer and stopConnKeepTimer take the same lock as the packet handlers.
     */
    private synchronized void startConnKeepTimer() {
        if (connKeepTimer != null) {
            Log.error(TAG, Log.levelLow, "startConnKeepTimer, but ConnKeepTimer is not null");
            return;
        }

        Log.info(TAG, Log.levelLow, " startConnKeepTimer");
        connKeepTimer = new Timer();
        // The first run is immediate, then one every CONN_KEEP_INTERVAL_MS.
        connKeepTimer.schedule(new TimerTask() {
            ArrayList<Long> expiredUins = new ArrayList<Long>();

            @Override
            public void run() {
                PeerSession peer;
                expiredUins.clear();

                // 离开发现模式则清空候选列表
                if (QlinkCreateAPSendProcessor.this.state != 1 || readyTransfer) {
                    clearPeers();
                }

                // After clearPeers the map is empty, so leaving discovery also stops this timer
                // from inside its own task.
                if (peers.size() == 0) {
                    stopConnKeepTimer();
                    return;
                }

                // The map is walked under the same lock as putPeer, so a new peer cannot be added
                // while this loop iterates.
                synchronized (QlinkCreateAPSendProcessor.this) {
                    Iterator<PeerSession> itor = peers.values().iterator();
                    while (itor.hasNext()) {
                        peer = itor.next();
                        // A peer is dropped on the first tick where missCount exceeds MAX_CONN_KEEP_MISSES
                        // with no hello resetting it; if it were 3, a silent peer goes on the fourth
                        // tick. Uins are gathered first because removing while iterating values()
                        // would throw ConcurrentModificationException.
                        peer.missCount++;
                        if (peer.missCount > QlinkLogicEngine.MAX_CONN_KEEP_MISSES) {
                            expiredUins.add(peer.uin);
                        }
                    }
                }

                Iterator<Long> iter = expiredUins.iterator();
                while (iter.hasNext()) {
                    // removePeer can stop this timer when the last peer goes, but the loop still
                    // finishes its notifications.
                    peer = removePeer(iter.next());
                    if (peer != null) {
                        Log.info(TAG, Log.levelLow, " hello timeout. uin:" + peer.uin);
                        engine.notifyReceiverLost(peer.uin, peer.nick);
                    }
                }
            }
        }, 0, QlinkLogicEngine.CONN_KEEP_INTERVAL_MS);
    }

    private synchronized void stopConnKeepTimer() {
        if (connKeepTimer != null) {
            Log.info(TAG, Log.levelLow, "stopConnKeepTimer");
            connKeepTimer.cancel();
            connKeepTimer = null;
        }
    }

    @Override
    public void onRecvDisposeUserCmdRsp(int ip, short port, long uin, String nick, int pairKey, long cookie) {
        // Only logs the response; no state or peer changes.
        Log.debug(TAG, Log.levelLow, "onRecvDisposeUserCmdRsp: mState[" + state + "], peerUin ["
                + uin + "], nick [" + nick + "], fromIp[" + QlinkNetworkUtil.intToIp(ip) + "], fromPort[" + port
                + "], ReadyTransfer[" + this.readyTransfer + "], pairKey[" + pairKey + "]");

    }



    /**
     * Candidate receiver from the latest auto-discover packet: its address, plus the pairKey and
     * sessionId used to answer it, and the missCount ticked by the connection-keep timer.
     */
    class PeerSession {
        public long uin = 0;
        public int ip = 0;
        public short port = 0;
        public String nick = null;
        public int pairKey = 0;
        public long sessionId = 0;

        public boolean flagged = false;
        public int missCount = 0;
        public int appType = 0;
    }


    @Override
    public void startSendFiles(long uin, String destinationDir) {
        Log.info(TAG, Log.levelLow, "startSendFiles uin:" + uin);
        // Only a peer still in the candidate map can be chosen. Otherwise failure is reported with
        // 122 and the current readyUin, which may be null or left from an earlier send.
        PeerSession peer = this.peers.get(uin);
        if (peer == null) {
            Log.error(TAG, Log.levelLow, "startSendFiles no sessiion info");
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyPeerNotFound(readyUin);
            return;
        }
        if (uin == peer.uin) {
            readyTransfer = true;
            readyUin = String.valueOf(peer.uin);

            // The chosen peer gets the file-ready message, every other candidate gets peer state
            // 2, and then all candidates are dropped.
            getProtocolProcessor().sendDisposeUserCmd(peer.ip, peer.port, peer.uin, destinationDir, peer.sessionId);

            // 多接收申请连接的好友
            Iterator<PeerSession> itor = this.peers.values().iterator();
            while (itor.hasNext()) {
                PeerSession peerCompare = itor.next();
                if (peerCompare.uin != uin) {
                    getProtocolProcessor().sendAutoDiscoverInfo(peerCompare.ip, peerCompare.port, peerCompare.uin, peerCompare.nick,
                            peerCompare.pairKey, 2, peerCompare.sessionId);
                }
            }

            clearPeers();

            // Gives the chosen peer 15 s (15,000 ms) to be found by contact discovery;
            // onUsersCome cancels the wait if it is.
            startWaitComeTimer(15);

        } else {
            Log.warn(TAG, Log.levelLow, "startSendFiles  failed. but no uin:" + uin);
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyPeerNotFound(readyUin);
        }

    }

    /**
     * Only one wait is pending at a time: a call made while one is pending keeps the earlier
     * deadline.
     */
    private synchronized void startWaitComeTimer(int seconds) {
        if (waitComeTask == null) {
            Log.info(TAG, Log.levelLow, " startWaitComeTimer");
            waitComeTask = new Runnable() {
                @Override
                public void run() {
                    Log.warn(TAG, Log.levelLow, "WaitComeTimer runing...mReadyTransfer:" + readyTransfer + " mState" + state);
                    if (readyTransfer && (state == 1)) {
                        // 等待超时仍未连上，失败退出
                        getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
                        engine.notifyPeerNotFound(readyUin);
                    }
                    // The task clears its own reference so a later startWaitComeTimer can post
                    // again.
                    waitComeTask = null;
                }
            };
            QlinkLogicEngine.getHandler().postDelayed(waitComeTask, seconds * 1000);
        }
    }
    private synchronized void stopWaitComeTimer() {
        if (waitComeTask != null) {
            Log.info(TAG, Log.levelLow, " stopWaitComeTimer");
            // removeCallbacks cancels the task only if it has not run yet.
            QlinkLogicEngine.getHandler().removeCallbacks(waitComeTask);
            waitComeTask = null;
        }
    }


    @Override
    public int getPeerAppType(String strUin) {
        // A non-numeric strUin and a uin missing from peers both yield 0. After connect or
        // startSendFiles clears the peers, every lookup returns 0.
        try  {
            long uin = Long.valueOf(strUin);
            PeerSession session = peers.get(uin);
            if (session != null) {
                return session.appType;
            }
        } catch(Exception e) {
        }

        return 0;
    }

}
