/*
 * Drives the receiving end of a nearby file transfer: it opens a hotspot, answers peers that
 * present the matching pair key, accepts one peer at a time and hands that peer's file lists to
 * the message receiver. Every callback shares one int state, and the values used here are 0
 * (stopped), 1 (idle, set by start), 5 (peer connected), 7 (receiving) and 8 (connection lost or
 * exited during receiving). A heartbeat timer counts silent intervals and disconnects the peer
 * once the count passes the limit. stop() reports the session, sends an exit command and then
 * stops the protocol, native and network layers. Subclasses supply the hotspot name through
 * getApSsid.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QlinkRecvProcessor extends  QlinkBaseProcessor {

    /**
     * Zero means no peer; onRecvNearbyFileInfo rejects every file list while this is zero.
     */
    protected long peerUin = 0;
    /**
     * Counts heartbeat ticks since the connected peer last sent a connect message; it is reset to
     * zero on each such message and on a new connection.
     */
    protected int heartbeatCount = 0;
    /**
     * Wall-clock milliseconds at start(); onSendResult turns the difference into whole seconds for
     * the create-AP report.
     */
    private long startTime = 0;
    /**
     * Set only by notifyTmpFiles, read and cleared by stop() so the exit command carries reason 2
     * once instead of 1.
     */
    private boolean noSpaceStop = false;

    /**
     * Non-null only while a heartbeat task is scheduled; both timer methods are synchronized on
     * this object, so starting and stopping do not interleave on this field.
     */
    private Timer heartbeatTimer;
    private static final String TAG5 = "QlinkRecvProcessor";

    public QlinkRecvProcessor(QlinkLogicEngine mgr) {
        super(mgr);
    }

    // 公有函数实现
    @Override
    public void start() {
        // The start time is taken first, so even the early failure below reports a time used,
        // close to zero.
        startTime = System.currentTimeMillis();
        String ssid = getApSsid();
        // A null hotspot name ends start before any hotspot or native layer is started;
        // onSendResult then reports failure code 21 and leaves state 1 with reason 4.
        if(null == ssid){
            onSendResult(false, "", 21);
            return;
        }
        getNetworkMgr().createHotspot(ssid);
        // The native layer starts with this user's uin and the fixed ports 9000 and 9001, and
        // reports back through the notifier.
        getJniProxy().start(getSelfUin(), (short) 9000, (short) 9001, getJniNotifier());
        getProtocolProcessor().start();
        // State 1 is the only state in which onRecvConnectContactInfo accepts a new peer.
        state = 1;
        errCode = 0;
    }

    @Override
    public void cancelFile(long msgId) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "cancelFile, sessionId[" + msgId + "]");
        // Cancelling only happens while receiving (state 7); in any other state the request is
        // logged and ignored.
        if(7 == state) {
            getMessageReceiver().cancelMessage(msgId);
        }
    }

    @Override
    public void cancelAllFiles() {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "cancelAllFile");
        if(7 == state) {
            getMessageReceiver().cancelAll();
        }
    }

    @Override
    public void stop() {
        // State 0 means already stopped, so a second stop() does nothing; the state is set to 0
        // only as the last step below.
        if(state == 0) {
            QlinkAppUtil.Log.warn(TAG5, QlinkAppUtil.Log.LEVEL, "stop, but had stop!");
            return;
        }
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "reportSession, selfUin[" + getSelfUin()
                + ", peerUin[" + peerUin
                + "], isSend[" + isSend()
                + "], state[" + state
                + "], StateReason[" + errCode
                + "], transferedSize[" + getMessageStore().getSumSize()
                + "], transferedTime[" + getMessageStore().getTransferSeconds()
                + "], aveSpeed[" + getMessageStore().getAveSpeed()
                + "]");

        // The session is reported before any teardown, so the report carries the current state,
        // reason code and transfer totals.
        QlinkLogicEngine.reportQlinkSession(String.valueOf(getSelfUin()),
                String.valueOf(peerUin),
                isSend(),
                state,
                errCode,
                getMessageStore().getSumSize(),
                getMessageStore().getTransferSeconds(),
                getMessageStore().getAveSpeed());

        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "stop, mState[" + state
                + "] mIsNoSpaceStop[" + noSpaceStop + "]");

        // Exit reason 1 is the default. Reason 2 is used once after notifyTmpFiles, and the flag
        // is cleared so that a later stop reports 1 again.
        int reason = 1;
        if(noSpaceStop){
            noSpaceStop = false;
            reason = 2;
        }

        // An exit command goes to the peer only in states 5 and 7, addressed through the contact
        // stored for peerUin; while receiving, pending messages are also marked canceled.
        if (5 == state) {
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(peerUin),
                    getContactMgr().getPort(peerUin), reason, 0);
        } else if (7 == state) {
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(peerUin),
                    getContactMgr().getPort(peerUin), reason, 0);
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_CANCELED);
        }
        // The heartbeat stops before the layers below, so no further ticks are scheduled during
        // teardown.
        stopHeartbeatTimer();
        try {
            // Waits 500 ms after the exit command before the protocol processor is stopped; an
            // interrupt only prints its trace and teardown continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "stop, has send exitcmd");
        // Layers stop in the order protocol, native, network, and then
        // engine.restoreCurNetworkInfo runs.
        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().stop();

        engine.restoreCurNetworkInfo();
        state = 0;
    }

    @Override
    public void onSendResult(boolean bSuccess, String ssid, int errCode) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onCreateResult" +
                ", bSuccess[" + bSuccess +
                "], ssid[" + ssid +
                "], errCode[" + errCode + "]");
        // Integer division truncates: a start at 1000 ms and a call at 4500 ms give 3500/1000 = 3
        // seconds.
        int usedTime = (int)((System.currentTimeMillis() - startTime)/1000);
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "reportCreateAP, selfUin[" + getSelfUin()
                + ", peerUin[" + peerUin
                + "], created[" + bSuccess
                + "], errCode[" + errCode
                + "], timeUsed[" + usedTime
                + "], origMobiledataEnabled[" + engine.isMobileDataEnabled()
                + "], origWifiEnabled[" + engine.isWifiEnabled()
                + "]");
        QlinkLogicEngine.reportCreateAP(String.valueOf(getSelfUin()),
                String.valueOf(peerUin),
                bSuccess,
                errCode,
                usedTime,
                engine.isMobileDataEnabled(),
                engine.isWifiEnabled());

        // The errCode parameter shadows the field. On failure the field gets reason 4, while the
        // engine is told the caller's code, such as 21 from start().
        if(!bSuccess){
            state = 1;
            this.errCode = 4;
        }
        engine.notifyWifiResult(bSuccess, ssid,  errCode);
    }

    @Override
    public void onFlagChanged(boolean bOn) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onCloseMobileData, bSuccess[" + bOn + "]");
        engine.notifyCloseMobileData(bOn);
    }

    @Override
    public void onStringIntEvent(String ssid, int reason) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onDisabled, ssid[" + ssid + "], errCode[" + reason + "]");
        // Any state goes back to idle with reason 3. The heartbeat timer is not cancelled here,
        // but its next tick sees a state other than 5 or 7 and stops itself.
        state = 1;
        errCode = 3;
        engine.notifyHotspotClosed(ssid, reason);
    }

    @Override
    public void onRecvScanContactInfo(int fromIp, short fromPort, long fromUin,  int mode, String nick, short webPort, int pairKey, int appId, long savId) {
    	QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvScanContactInfo" +
                ", mState[" + state +
                "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp) +
                "], fromPort[" + fromPort +
                "], pairKey[" + pairKey +
                "], appType[" + appId + "]");

        // Only the pair key is checked; a matching scan is answered in every state with result 0,
        // this account and the local port.
        if(pairKey != this.pairKey){
        	QlinkAppUtil.Log.error(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvScanContactInfo but pairKey is miss " +
                    "match. mPairKey=" + this.pairKey);
        	return;
        }
        getProtocolProcessor().sendScanContactInfoRsp(fromIp, fromPort,
        		fromUin, getAccountString(),
        		0, getLocalPort(),
                this.pairKey, savId);
    }

    @Override
    public void onRecvConnectContactInfo(int fromIp, short fromPort, long fromUin,  int mode,  String nick, short webPort, int pairKey, long savId) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvConnectContactInfo" +
                ", mState[" + state +
                "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp) +
                "], fromPort[" + fromPort +
                "], pairKey[" + pairKey + "]");

        // A pair key mismatch drops the request without any reply.
        if(pairKey != this.pairKey){
        	QlinkAppUtil.Log.error(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvConnectContactInfo but pairKey is " +
                    "miss match. mPairKey=" + this.pairKey);
        	return;
        }

        // The reply is sent first. The sender then becomes the only peer: state 5, its address
        // saved for later exit and sync commands, and a fresh heartbeat started.
        if (1 == state) {// 空闲状态，连接
            getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort,
                    fromUin, getAccountString(),
                    0, getLocalPort(),
                    pairKey, savId);
            peerUin = fromUin;
            state = 5;
            getContactMgr().putContact(fromUin, fromIp, fromPort, nick, webPort);
            heartbeatCount = 0;
            startHeartbeatTimer();
            engine.notifyConnected();
        } else if (5 == state
                || 7 == state) {
            // A repeat connect from the current peer counts as a heartbeat and gets result 0; any
            // other uin gets result 2 and the existing peer is kept.
            if (fromUin == peerUin) {
                heartbeatCount = 0;
                getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort,
                        fromUin, getAccountString(),
                        0,
                        getLocalPort(), this.pairKey, savId);
            } else {
                QlinkAppUtil.Log.warn(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvConnectContactInfo: "
                        + "but has connected with[" + peerUin + "]");
                getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort,
                        fromUin, getAccountString(),
                        2,
                        getLocalPort(), this.pairKey, savId);
            }
        } else if (8 == state) {
            // After a disconnect during receiving, peerUin is kept, so the same peer is still
            // answered with 0 while other uins get 2.
            if (fromUin == peerUin) {
                heartbeatCount = 0;
                getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort,
                        fromUin, getAccountString(),
                        0,
                        getLocalPort(), this.pairKey, savId);
            } else {
                QlinkAppUtil.Log.warn(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvConnectContactInfo: "
                        + "but has connected with[" + peerUin + "]");
                getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort,
                        fromUin, getAccountString(),
                        2,
                        getLocalPort(), this.pairKey, savId);
            }
        } else {
            // In the remaining states only the known peer gets a reply, other senders get none,
            // and nothing here changes state.
            if (fromUin == peerUin) {
                heartbeatCount = 0;
                getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort,
                        fromUin, getAccountString(),
                        0,
                        getLocalPort(), this.pairKey, savId);
            }
        }
    }

    /**
     * A second start is ignored while a timer exists, so at most one heartbeat task runs at a
     * time.
     */
    protected synchronized void startHeartbeatTimer(){
        if(null != heartbeatTimer){
            QlinkAppUtil.Log.error(TAG5, QlinkAppUtil.Log.LEVEL, "startheartbeatTimer, but mScanTimer is not null");
            return;
        }
        QlinkAppUtil.Log.debug(TAG5, QlinkAppUtil.Log.LEVEL, " startheartbeatTimer");
        heartbeatTimer = new Timer();
        // The task runs at once and then every HEARTBEAT_INTERVAL_MS. The peer's connect messages
        // reset the count, so it passes MAX_HEARTBEAT_COUNT only after that many silent intervals,
        // which reports disconnect reason 2.
        heartbeatTimer.schedule(new TimerTask() {
            public void run() {
                heartbeatCount++;
                // Outside states 5 and 7 the task cancels its own timer; this is how the timer
                // ends after a state change that did not stop it.
                if (5 == state
                        || 7 == state) {
                    if(heartbeatCount> QlinkLogicEngine.MAX_HEARTBEAT_COUNT){
                        QlinkRecvProcessor.this.onDisconnected(2);
                    }
                } else {
                    stopHeartbeatTimer();
                }
            }     
        }, 0, QlinkLogicEngine.HEARTBEAT_INTERVAL_MS);
    }

    /**
     * Does nothing when no timer exists; it is called from the timer's own task as well as from
     * the stop and disconnect paths.
     */
    protected synchronized void stopHeartbeatTimer(){
        if(null != heartbeatTimer){
            QlinkAppUtil.Log.debug(TAG5, QlinkAppUtil.Log.LEVEL, "stopHeartbeatTimer");
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    @Override
    public void onDisconnected(int errCode) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onDisconnected, mState[" + state + "]");
        // In state 5 the peer is dropped and idle is restored. In state 7 the state becomes 8,
        // pending messages fail and peerUin is kept. Other states ignore the call.
        if (5 == state) {
            state = 1;
            this.errCode = errCode;
            stopHeartbeatTimer();
            engine.notifyDisconnected(peerUin);
            // peerUin is cleared only after notifying, so the engine still receives the departing
            // peer's uin.
            peerUin = 0;
        } else if (7 == state) {
            state = 8;
            this.errCode = errCode;
            stopHeartbeatTimer();
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyDisconnected(peerUin);
        }
    }

    @Override
    public void onRecvExitCmd(int fromIp, short fromPort,
                             long fromUin, int	reason) {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvExitCmd, mState[" + state +
                "], mConnectUin[" + peerUin +
                "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp) +
                "], fromPort[" + fromPort +
                "], type[" + reason + "]");

        // In state 5 only an exit from the connected peer counts, and reason 1 is recorded.
        if (5 == state) {
            if (fromUin == peerUin) {
                state = 1;
                this.errCode = 1;
                stopHeartbeatTimer();
                engine.notifyDisconnected(peerUin);
                peerUin = 0;
            }
        } else if (7 == state) {
            // While receiving, pending messages are marked STATUS_RECV_CANCELLED instead of the
            // STATUS_FAILED used by onDisconnected, and peerUin stays set.
            state = 8;
            this.errCode = 1;
            stopHeartbeatTimer();
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_RECV_CANCELLED);
            engine.notifyDisconnected(peerUin);
        }
    }

    @Override
    public void onRecvNearbyFileInfo(int fromIp, short fromPort,
                               long fromUin, ArrayList<QlinkMessage.NBFileSendInfo> alFiles,
                               long cookie)  {
        QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onReceiveFileMsgs");

        if (0 == peerUin || fromUin != peerUin) {
            QlinkAppUtil.Log.warn(TAG5, QlinkAppUtil.Log.LEVEL, "onReceiveFileMsgs: fromUin[" + fromUin
                    + "] but connected with[" + peerUin + "]");
            return;
        }

        // Any accepted list moves the state to 7, even from 8 after a disconnect, so cancel and
        // stop then treat the session as receiving.
        state = 7;
        getMessageReceiver().handleBatchSend(fromIp, fromPort, fromUin, alFiles);
    }

    @Override
    public void onRecvDone(boolean successed, int errCode, String errMsg,
                             String path, int downloadFlow, int uploadFlow, long sessionId) {
        // Entries in avatarUins are used as contact keys for setRemark. Each entry is removed on
        // its first result, and only a success stores the path as that contact's remark and
        // notifies the engine.
        if (avatarUins.contains(sessionId)) {

            avatarUins.remove(sessionId);
            if (successed) {
                getContactMgr().setRemark(sessionId, path);
                engine.notifyHeadPathChanged(sessionId);
            }
        } else {
            QlinkAppUtil.Log.info(TAG5, QlinkAppUtil.Log.LEVEL, "onRecvDone: successed[" + successed
                    +"] errCode[" + errCode +"], path[" + path +"], sessionId [" + sessionId + "]");
            // Read before onRecvDone runs; thumbnails get no result message sent to the
            // peer.
            boolean isThumb = getMessageReceiver().isThumbId(sessionId);
            getMessageReceiver().onRecvDone(successed, errCode, errMsg, path, downloadFlow, uploadFlow,
                    sessionId);
            if (!isThumb) {
                // Result type 1 reports success and 2 failure; it is sent with the error code to
                // the address stored for peerUin.
                int resultType = 1;
                if (!successed) {
                    resultType = 2;
                }
                getProtocolProcessor().sendFileSyncCmd(getContactMgr().getIp(peerUin),
                        getContactMgr().getPort(peerUin),
                        getSelfUin(),
                        sessionId,
                        resultType,
                        errCode, 0);
            }
        }
    }


    @Override
    public void notifyTmpFiles(Bundle bundle) {
        QlinkAppUtil.Log.error(TAG5, QlinkAppUtil.Log.LEVEL, "onNoSpace,  mIsNoSpaceStop:" + noSpaceStop);
        // The flag is set before stop is posted, so that stop sends exit reason 2.
        noSpaceStop = true;
        // stop() is handed to QlinkLogicEngine.post rather than called directly.
        QlinkLogicEngine.post(new Runnable() {
            @Override
            public void run() {
                QlinkRecvProcessor.this.stop();
            }
        });
        if(null != engine){
            engine.notifyNoSpace(bundle);
        }
    }

    @Override
    public boolean isSend() {
        return false;
    }

    //内部纯虚函数
    protected abstract String getApSsid();
}
