/*
 * Runs the sending side of a session as a state machine over the inherited state field. start()
 * and restart() scan for peers in state 1, while onUsersCome and onUsersGone track a preConnectUin
 * guess. connect() joins the chosen peer's hotspot (state 2), and a Wi-Fi success starts the
 * protocol layer and a validate timer that resends contact info (state 4). A response with the
 * matching pairKey and peer then moves the session to state 5 with heartbeats. Connect failures
 * and disconnects move to state 8, while a peer exit command or a busy reply returns to state 1.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.QLog;

import java.util.Map;
import java.util.Random;
import java.util.Set;

public class QlinkNormalSendProcessor extends QlinkSendProcessor {
    private static final String TAG4 = "QlinkNormalSendProcessor";

    /**
     * First uin of the latest arrival batch seen while scanning; connect() reports whether the
     * chosen peer matches it, and 0 means there is no guess.
     */
    private long preConnectUin;
    /**
     * Set by setApCipherKey and handed to the network manager before each scan.
     */
    private String userAccount;
    /**
     * Time at which connect() started joining the hotspot; reportConnectWifi measures elapsed
     * seconds from it.
     */
    private long connectStartTime;

    public QlinkNormalSendProcessor(QlinkLogicEngine engine) {
        super(engine);
        preConnectUin = 0;
        connectStartTime = 0;
    }

    @Override
    public void start() {
        // randomKey gets a random non-negative value, except that Math.abs(Integer.MIN_VALUE)
        // stays negative.
        randomKey = Math.abs(new Random().nextInt());

        getNetworkMgr().setUserAccount(userAccount);
        getNetworkMgr().scanUserByHotspot();
        state = 1;
        errCode = 0;
    }

    @Override
    public void restart() {
        // Tears the whole session down and scans again. The exit command goes out before the
        // contact manager is cleared, because the peer's address and port are looked up there.
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "restart, mState[" + state + "]");

        if (5 == state) {
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(peerUin), getContactMgr().getPort(peerUin), 1, 0L);
        }
        getContactMgr().clear();
        stopValidateTimer();
        stopHeartbeatTimer();
        getNetworkMgr().stop();
        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().setUserAccount(userAccount);
        getNetworkMgr().scanUserByHotspot();
        state = 1;
    }

    @Override
    public void onContactMapUpdate(Map<Long, String> uinToDisplayIdMap) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onUserScanned, newUsers num[" + uinToDisplayIdMap.size() + "]");
        getContactMgr().syncContacts(uinToDisplayIdMap);
    }

    @Override
    public void onUsersCome(Set<Long> uins) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onUserCome, mState[" + state + "], uins num["
                + uins.size() + "]");

        // An empty batch changes nothing.
        if (uins.size() == 0) {
            return;
        }

        if (1 == state) {
            engine.notifyUsersFound(uins);
            // Only the first element from the set's iterator is kept, so with several arrivals the
            // guess depends on the set's order.
            preConnectUin = uins.iterator().next();
        }
    }

    @Override
    public void onUsersGone(Set<Long> uins) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onUserGone, mState[" + state + "], uins num["
                + uins.size() + "]");

        if (1 == state) {
            engine.notifyUsersLost(uins);
            // The guess is dropped if its peer left, so connect() cannot count a hit on a departed
            // user.
            if (uins.contains(preConnectUin)) {
                preConnectUin = 0;
            }
        }
    }

    @Override
    public void connect(long uin) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "connect, mState[" + state + "], peerUin["
                + uin + "]");

        getJniProxy().start(getSelfUin(), (short) 9000, (short) 9001, getJniNotifier());
        // Example: arrivals {42} set preConnectUin to 42; connect(42) then reports a hit, and
        // connect(7) reports a miss with 42 as the guess.
        boolean hit = (preConnectUin == uin);
        int candidatesNum = getContactMgr().getCount();
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "reportPreConnectHit, selfUin[" + getSelfUin()
                + ", connectUin[" + uin + "], hit[" + hit + "], mPreConnectUin[" + preConnectUin + "], candidatesNum[" + candidatesNum + "]");
        QlinkLogicEngine.reportPreConnectHit(String.valueOf(getSelfUin()), String.valueOf(uin), hit, String.valueOf(preConnectUin), candidatesNum);

        state = 2;
        peerUin = uin;
        // Cleared so that a later connect is not measured against a stale guess.
        preConnectUin = 0;

        String peerDisplayId = getContactMgr().getName(uin);

        connectStartTime = System.currentTimeMillis();
        // The second argument true skips the scan restart in connectHotspot, so no contact-map
        // updates arrive while joining.
        getNetworkMgr().connectHotspot(peerDisplayId, true);
    }

    @Override
    public void onConnectSuccess(int ip) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onConnectSuccess, mState[" + state + "], peerIp[" + QlinkNetworkUtil.intToIp(ip) + "]");

        // Ignored outside state 2, so a late success after a failure or disconnect does not revive
        // the session.
        if (2 == state) {
            reportConnectWifi(true, 0);
            getProtocolProcessor().start();
            peerIp = ip;
            state = 4;
            startValidateTimer();
        }
    }

    @Override
    public void onConnectFailed(int code) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onConnectFailed, mState[" + state + "], errCode[" + code + "]");

        // While scanning, a failure only drops the guess; in states 2 and 4 it ends the session in
        // state 8 with errCode 5; other states ignore it.
        if (1 == state) {
            preConnectUin = 0;
        } else if (2 == state
                || 4 == state) {
            reportConnectWifi(false, code);
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyConnectFailed(code);
            stopValidateTimer();
            stopHeartbeatTimer();
            state = 8;
            errCode = 5;
        }
    }

    private void reportConnectWifi(boolean created, int errCode) {
        // Whole seconds since connect(): 12 500 ms gives 12.
        int timeUsed = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "reportConnectWifi, selfUin[" + getSelfUin()
                + ", peerUIn[" + peerUin + "], created[" + created
                + "], errCode[" + errCode + "], timeUsed[" + timeUsed
                + "], origMobiledataEnabled[" + engine.isMobileDataEnabled() + "]"
                + ", origWifiEnabled[" + engine.isWifiEnabled() + "]");
        QlinkLogicEngine.reportConnectWifi(String.valueOf(getSelfUin()),
                                           String.valueOf(peerUin),
                                           created,
                                           errCode,
                                           timeUsed,
                                           engine.isMobileDataEnabled(),
                                           engine.isWifiEnabled());
    }

    @Override
    protected void validate() {
        if (4 == state) {
            String localAccount = getAccountString();
            // The peer address is refreshed from the gateway on every tick, so each send targets
            // the access point currently joined.
            peerIp = getNetworkMgr().getGatewayIp();
            // Each tick resends the contact info. Once validateCount passes VALIDATE_RETRY_COUNT, the
            // session fails with code 0.
            if( validateCount > QlinkLogicEngine.VALIDATE_RETRY_COUNT ) {
                QlinkAppUtil.Log.e(TAG4, QlinkAppUtil.Log.CLR, "validate try[" + validateCount + "], but failed");
                onConnectFailed(0);
            } else {
                validateCount++;
                getProtocolProcessor().sendConnectContactInfo(peerIp, (short) 0, peerUin, localAccount, 1, getLocalPort(), pairKey, 0L);
            }
        } else {
            // Outside state 4 the timer stops itself, so a session that has moved on leaves no
            // validation running.
            QlinkAppUtil.Log.e(TAG4, QlinkAppUtil.Log.CLR, " ValidateTimer, but State[" + state + "] not connecting, so stop ValidateTimer");
            stopValidateTimer();
        }
    }

    @Override
    public void onRecvExitCmd(int peerIp, short peerPort, long peerUin, int reason) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onRecvExitCmd, mState[" + state + "], mConnectUin[" + this.peerUin +"]");

        // Only an exit from the current peer while in state 5 counts. The session goes back to
        // state 1 with errCode 1, and the old peer is reported before peerUin is cleared.
        if (5 == state && peerUin == this.peerUin) {
            state = 1;
            errCode = 1;
            stopValidateTimer();
            stopHeartbeatTimer();
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_RECV_CANCELLED);
            engine.notifyDisconnected(this.peerUin);
            this.peerUin = 0;
        }
    }

    @Override
    public void onDisconnected(int flag) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onDisconnected, mState[" + state + "]");

        // Acts in states 2 and 5 only; in state 4 the validate timer keeps running and fails the
        // session itself once the retry limit is passed.
        if (2 == state || 5 == state) {
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
            engine.notifyDisconnected(peerUin);
            state = 8;
            errCode = flag;
            preConnectUin = 0;
            peerUin = 0;
        }
    }

    @Override
    public void onRecvConnectContactInfoRsp(int peerIp, short peerPort, long peerUin, int type, String nick, short webPort, int pairKey, long cookie) {
        QlinkAppUtil.Log.d(TAG4, QlinkAppUtil.Log.CLR, "onRecvConnectContactInfoRsp: mode[" + type + "] mState[" + state + "], mConnectUin[" + this.peerUin + "], peerUin ["
                + peerUin + "], fromIp[" + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort
                + "], pairKey[" + pairKey + "]");

        // A response is accepted only when pairKey matches this session's key and the sender is
        // the peer being connected; anything else leaves the timers untouched.
        if (pairKey != this.pairKey) {
            QlinkAppUtil.Log.w(TAG4, QlinkAppUtil.Log.CLR, "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey=" + this.pairKey);
            return;
        }

        if (peerUin != this.peerUin) {
            if(QLog.isDevelopLevel())
                QlinkAppUtil.Log.e(TAG4, QlinkAppUtil.Log.DEV, "onRecvConnectContactInfoRsp: peerUin[" + peerUin + "] not equels connect uin[" + this.peerUin + "]");
            return;
        }

        // Any accepted response ends validation, even when the session is already in state 5.
        stopValidateTimer();

        // Type 2 returns to state 1 and tells the engine the peer is busy; the Wi-Fi link itself
        // is left as is.
        if (2 == type) {
            state = 1;
            engine.notifyPeerBusy();
        } else if (type == 0) {
            if (4 == state) {
                state = 5;
                this.peerPort = peerPort;
                getContactMgr().putContact(peerUin, peerIp, peerPort, nick, webPort);
                engine.notifyConnected();
                heartbeatCount = 0;
                startHeartbeatTimer();
                // The posted task uses the response's peerIp and peerPort parameters, which shadow
                // the fields, so cached files go to the address this response came from.
                QlinkLogicEngine.post(new Runnable() {
                    @Override
                    public void run() {
                        getMessageSender().sendCacheFiles(peerIp, peerPort);
                    }
                });
            } else if (5 == state) {
                // In state 5, a type-0 response only resets heartbeatCount.
                heartbeatCount = 0;
            }
        } else {
            QlinkAppUtil.Log.e(TAG4, QlinkAppUtil.Log.DEV, "onRecvConnectContactInfoRsp: mode[" + type + "] is incorrect");
        }
    }

    @Override
    public void setApCipherKey(String userAccount) {
        this.userAccount = userAccount;
    }

    @Override
    public int getSessionType() {
        return APP_TYPE_ANDROID;
    }
}
