/*
 * Runs a hotspot-based discovery link to one peer at a time, as a state machine kept in the
 * inherited state field. connect() joins the peer's hotspot and sets state 2. onConnectSuccess
 * moves to state 4 and starts a 2-second validate timer that sends oper-0 discover packets. A
 * matching oper-1 response moves to state 5 and starts the keep-alive timer, and any matching
 * response resets that timer's miss count. Peer oper-2 and oper-4 packets, connection failures and
 * disconnects end the link and notify the engine, while connectUin, peerIp, state and the counters
 * are read and written both from callbacks and from the two Timer threads.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.QLog;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adds the discovery link on top of the base, which supplies the lazily built network, contact,
 * protocol and JNI helpers and the shared state, pairKey and errCode fields.
 */
public class QlinkAutoDiscoverProcessor extends QlinkBaseProcessor {

    private static final String TAG2 = "QlinkAutoDiscoverProcessor";

    /**
     * Uin of the peer being joined or linked, with 0 meaning none; every incoming discover packet
     * whose uin differs from it is ignored.
     */
    protected long connectUin = 0;
    /**
     * Set by connect(); reportConnectWifi measures elapsed seconds from it, so a failure raised by
     * the validate timeout counts from the original connect call.
     */
    protected long connectStartTime = 0;
    /**
     * Int-packed IPv4 address printed with intToIp; first taken from onConnectSuccess, then
     * replaced by the gateway address on each validate tick, and used as the destination of every
     * discover send.
     */
    protected int peerIp = 0;
    /**
     * Stored only when an oper-1 response moves the link to state 5.
     */
    protected int peerPort = 0;
 
    private Timer validateTimer = null;
    private Timer connKeepTimer = null;

    /**
     * Ticks of the keep-alive timer since the last matching discover response;
     * onRecvAutoDiscoverInfoRsp sets it back to 0.
     */
    private int keepAliveCount = 0;
    /**
     * Reset to 0 each time startValidateTimer creates a new timer.
     */
    private int validateTryCount = 0;

    @Override
    public int getSessionType() {
        return APP_TYPE_ANDROID;
    }

    public QlinkAutoDiscoverProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    public boolean isSupported() {
        return false;
    }

    @Override
    public void start() {
        // Starts the hotspot scan, then the native layer with this uin, the two fixed ports and
        // the notifier built over this processor, and only then the protocol processor, which
        // wraps the same JNI proxy; state 1 marks the processor as started with no peer.
        getNetworkMgr().scanUserByHotspot();
        //底层先启动起来
        getJniProxy().start(getSelfUin(), (short) 9000,
                (short) 9001, getJniNotifier());
        getProtocolProcessor().start();
        state = 1;
    }

    @Override
    public void stop() {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "stop, mState[" + state + "]");
        // Timers are cancelled first so that no tick sends a validate or keep-alive packet during
        // teardown.
        stopValidateTimer();
        stopConnKeepTimer();
        //如果已连接则要用网络通知远端
        if (5 == state || 4 == state) {
            String accountString = getAccountString();
            // Oper 4 goes to the peer while in state 4 or 5; the 600 ms sleep blocks the calling
            // thread between this send and the shutdown of the protocol processor and native layer
            // below.
            getProtocolProcessor().sendAutoDiscoverInfo(peerIp, (short) 0, connectUin, accountString, pairKey, 4, 0);
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Teardown runs protocol processor, native layer, then network manager, the reverse of the
        // order in start().
        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().stop();
        state = 0;
        connectUin = 0;
    }

    @Override
    public void stopForNext(long uin) {
        // Differs from stop() in two ways: no oper-4 is sent when the next target is the uin
        // already linked, and the network manager gets weakStop instead of stop.
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "stopForNext, mState[" + state + "], peerUin[" + uin + "]");
        stopValidateTimer();
        stopConnKeepTimer();
        //如果切换到不跟手机通信，则要用网络通知远端
        if ((5 == state || 4 == state)
                && connectUin != uin) {
            String accountString = getAccountString();
            getProtocolProcessor().sendAutoDiscoverInfo(peerIp, (short) 0, connectUin, accountString, pairKey, 4, 0);
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().weakStop();
        state = 0;
        connectUin = 0;
    }

    @Override
    public void onContactMapUpdate(Map<Long, String> uinToSsidMap) {
        getContactMgr().syncContacts(uinToSsidMap);
    }

    @Override
    public void onUsersCome(Set<Long> uins) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onUserCome, mState[" + state + "], uins num[" + uins.size() + "]");
        
        // An empty set is dropped here and never reaches the engine, unlike onUsersGone, which
        // forwards any set.
        if (uins.size() == 0) {
            return;
        }

        engine.notifyUsersFound(uins);
    }

    @Override
    public void onUsersGone(Set<Long> uins) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onUserGone, mState[" + state + "], uins num[" + uins.size() + "]");
        engine.notifyUsersLost(uins);
    }

    @Override
    public void connect(long peerUin) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "connect, mState[" + state + "], peerUin[" + peerUin + "]");

        // A repeat connect to the same uin in state 2, 4 or 5 is dropped; in state 1 or 8 it goes
        // through and joins again.
        if (connectUin == peerUin) {
            if (2 == state || 4 == state
                    || 5 == state) {
                QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.NORMAL, "connecting or connected");
                return;
            }
        }

        // Any previous target, linked or only being joined, gets an oper-4 at the old peerIp
        // before connectUin is replaced.
        if (0 != connectUin) {
            String accountString = getAccountString();
            getProtocolProcessor().sendAutoDiscoverInfo(peerIp, (short) 0, connectUin,
                    accountString, pairKey, 4, 0);
        }
        // The 600 ms pause runs whether or not an oper-4 was sent, and it blocks the caller.
        try {
            Thread.sleep(600);
        } catch (Exception e) {
        }

        // Old timers are cancelled before the state moves to 2, so their next ticks cannot act on
        // the new peer.
        stopValidateTimer();
        stopConnKeepTimer();
        state = 2;
        connectUin = peerUin;
        // The contact manager's name for the uin serves as the hotspot SSID, the same lookup
        // getSsid performs.
        String ssid = getContactMgr().getName(peerUin);
        connectStartTime = System.currentTimeMillis();
        getNetworkMgr().connectHotspot(ssid, false);
    }

    @Override
    public void onDisconnected(int out_Reason) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onDisconnected, mState[" + state + "]");
        // Only states 2, 4 and 5 react, and errCode keeps the given reason, for example 2 when the
        // keep-alive timer gives up. The engine is notified before connectUin is cleared, because
        // it receives that uin.
        if (2 == state
                || 5 == state
                || 4 == state) {
            engine.notifyDiscoverDisconnected(connectUin);
            state = 8;
            errCode = out_Reason;
            connectUin = 0;
        }
    }

    @Override
    public void onConnectSuccess(int peerIp) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onConnectSuccess, mState[" + state
                + "], peerIp[" + QlinkNetworkUtil.intToIp(peerIp) + "]");

        // Ignored unless a connect() is pending in state 2. A fresh random positive pairKey is
        // drawn for each connection and is carried by every validate, keep-alive and closing
        // packet.
        if (2 == this.state) {
            reportConnectWifi(true, 0);
            this.peerIp = peerIp;
            state = 4;
            pairKey = QlinkUtil.getRandomPositiveInt();
            startValidateTimer();
        }
    }

    @Override
    public void onConnectFailed(int out_Reason) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onConnectFailed, mState[" + state + "], errCode[" + out_Reason + "]");
        // In state 1 only the target uin is cleared, with no report or engine notice. In states 2
        // and 4 the failure is reported with its reason, but errCode becomes 5. The validate timer
        // is not stopped here; its next tick sees state 8 and cancels itself.
        if (1 == state) {
            connectUin = 0;
        } else if (2 == state
                || 4 == state) {
            reportConnectWifi(false, out_Reason);
            stopConnKeepTimer();
            connectUin = 0;
            engine.notifyDiscoverConnectFailed(out_Reason);
            state = 8;
            errCode = 5;
        }
    }

    protected synchronized void startValidateTimer() {
        // A second start while a timer exists is logged and ignored, so validateTryCount is not
        // reset during a run.
        if (null != validateTimer) {
            QlinkAppUtil.Log.e(TAG2, QlinkAppUtil.Log.NORMAL, "startValidateTimer, but mValidateTimer is not null");
            return;
        }
        QlinkAppUtil.Log.i(TAG2, QlinkAppUtil.Log.NORMAL, " startValidateTimer");
        validateTryCount = 0;
        validateTimer = new Timer();
        // The first tick runs at once, then one every 2000 ms. Ticks send oper-0 while
        // validateTryCount climbs from 0 to 11, which is 11 sends at 0, 2, and so on up to 20 s.
        // The twelfth tick, at 22 s, finds 11 > 10 and calls onConnectFailed(0), and any state
        // other than 4 makes a tick cancel the timer.
        validateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (4 == state) {
                    String accountString = getAccountString();
                    // peerIp is refreshed from the gateway address on every tick instead of being
                    // kept from onConnectSuccess.
                    peerIp = getNetworkMgr().getGatewayIp();
                    if (validateTryCount > 10) {
                        QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.NORMAL, "validate try[" + validateTryCount + "], but failed");
                        onConnectFailed(0);
                    } else {
                        validateTryCount++;
                        getProtocolProcessor().sendAutoDiscoverInfo(peerIp, (short) 0, connectUin,
                                accountString, pairKey, 0, 0);
                    }

                } else {
                    QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.NORMAL, " ValidateTimer, but State[" + state
                            + "] not connecting, so stop ValidateTimer");
                    stopValidateTimer();
                }
            }
        }, 0, 2000);
    }

    /**
     * Does nothing when no timer exists, so callers invoke it freely. Timer.cancel called from
     * inside a running task lets that run finish and stops further runs.
     */
    protected synchronized void stopValidateTimer() {
        if (null != validateTimer) {
            QlinkAppUtil.Log.i(TAG2, QlinkAppUtil.Log.NORMAL, "stopValidateTimer");
            validateTimer.cancel();
            validateTimer = null;
        }
    }

    @Override
    public void onRecvAutoDiscoverInfo(int peerIp, short peerPort,
                                 long peerUin, String nick, int pairKey, int oper,
                                 int appType, long cookie) {

        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onRecvAutoDiscoverInfo: mode[" + oper
                + "] mState[" + state + "], mConnectUin[" + connectUin
                + "], peerUin [" + peerUin + "], nick [" + nick + "], fromIp["
                + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort + "], pairKey[" + pairKey
                + "], appType[" + appType + "]");

        // Packets from any uin other than connectUin are dropped; only oper 2 and oper 4 act, and
        // any other oper is ignored.
        if (peerUin != connectUin) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.DEV,
                        "onRecvAutoDiscoverInfo: peerUin[" + peerUin
                                + "] not equels connect uin[" + connectUin + "]");
            }
            return;
        }

        // Oper 2: timers stop, the state returns to 1, the target is cleared and the engine is
        // told the peer is busy.
        if (2 == oper) {
            stopValidateTimer();
            stopConnKeepTimer();
            state = 1;
            connectUin = 0;
            engine.notifyDiscoverPeerBusy();

        } else if (4 == oper) {
            stopValidateTimer();
            stopConnKeepTimer();
            state = 1;
            // The uin is saved before clearing so that the engine learns which peer left.
            long preConnectUin = connectUin;
            connectUin = 0;
            engine.notifyDiscoverDisconnected(preConnectUin);

        }
    }

    @Override
    public void onRecvAutoDiscoverInfoRsp(int peerIp, short peerPort,
                               long peerUin, int oper, String nick, int pairKey,
                               long cookie) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onRecvAutoDiscoverInfoRsp: mode[" + oper
                + "] mState[" + state + "], mConnectUin[" + connectUin
                + "], peerUin [" + peerUin + "], nick [" + nick + "], fromIp["
                + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort + "], pairKey[" + pairKey
                + "]");

        if (peerUin != connectUin) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.DEV,
                        "onRecvConnectContactInfoRsp: peerUin[" + peerUin
                                + "] not equels connect uin[" + connectUin + "]");
            }
            return;
        } else {
            // Any response from the current uin, whatever its oper, ends the validate phase.
            stopValidateTimer();
        }

        // Unlike the oper-2 branch of onRecvAutoDiscoverInfo, this branch leaves connectUin set.
        if (2 == oper) {
            state = 1;
            stopValidateTimer();
            stopConnKeepTimer();
            engine.notifyDiscoverPeerBusy();
        } else if (1 == oper
                && 4 == state) {
            // Oper 1 in state 4 completes the handshake: the peer's port is kept, the keep-alive
            // timer starts, the peer is stored as a contact and the engine is told. An oper-1
            // arriving in state 5 only resets the miss count below.
            state = 5;
            this.peerPort = peerPort;
            startConnKeepTimer();
            getContactMgr().putContact(peerUin, peerIp, peerPort, nick, (short) 0);
            engine.notifyDiscoverConnected(peerUin, nick);
        }
        // Reached for every matching response, so replies to oper-3 keep-alives hold the miss
        // count at zero.
        keepAliveCount = 0;
    }

    @Override
    public void onRecvDisposeUserCmd(int peerIp, short peerPort, long peerUin, String nick, int pairKey, int disposeUserCmd, int newPairKey, long cookie) {
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "onRecvDisposeUserCmd:  mState[" + state
                + "], mConnectUin[" + connectUin + "], peerUin [" + peerUin + "], nick [" + nick + "], fromIp["
                + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort + "], pairKey[" + pairKey + "]");

        if (peerUin != connectUin) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.DEV,
                        "onRecvDisposeUserCmd: peerUin[" + peerUin
                                + "] not equels connect uin[" + connectUin + "]");
            }
            return;
        }
        // Acts only in states 4 and 5. A pairing request reaches the engine only with a nonzero
        // newPairKey and a known SSID for the peer, and the timers stop first. The response is
        // sent in either case, echoing the incoming pairKey and cookie.
        if (5 == state || 4 == state) {
            String ssid = getSsid(peerUin);

            if (newPairKey != 0 && ssid != null) {
                Bundle extraData = new Bundle();
                extraData.putInt("_new_pair_key", newPairKey);
                extraData.putString("_nick_", nick);
                extraData.putString("_ssid_", ssid);
                stopValidateTimer();
                stopConnKeepTimer();
                engine.notifyPairingRequest(peerUin, disposeUserCmd, extraData);
            } else {
                QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.DEV, "onRecvDisposeUserCmd: err newPairKey[" + newPairKey + "] ssid[" + ssid + "]");
            }

            getProtocolProcessor().sendDisposeUserCmdRsp(peerIp, peerPort, peerUin, getAccountString(), pairKey, cookie);
        }
    }

    /**
     * In state 5, sends oper-3 keep-alives every CONN_KEEP_INTERVAL_MS. When the count passes
     * MAX_CONN_KEEP_MISSES with no reply resetting it, the link is treated as dropped with reason 2.
     */
    protected synchronized void startConnKeepTimer() {
         // Same guard as the validate timer: a keep-alive timer that is already running is left
         // untouched.
         if (null != connKeepTimer) {
             QlinkAppUtil.Log.e(TAG2, QlinkAppUtil.Log.NORMAL, "startConnKeepTimer, but connKeepTimer is not null");
             return;
         }
         QlinkAppUtil.Log.i(TAG2, QlinkAppUtil.Log.NORMAL, " startConnKeepTimer");

         connKeepTimer = new Timer();
         connKeepTimer.schedule(new TimerTask() {
             @Override
             public void run() {
                 // Counted before the state check, so every tick raises the miss count. With delay
                 // 0 the first tick runs as soon as the timer is scheduled.
                 keepAliveCount++;
                 if (5 == state) {
                     if (keepAliveCount > QlinkLogicEngine.MAX_CONN_KEEP_MISSES) {
                         // Too many ticks without a response are handled as a disconnect with
                         // reason 2, which sets state 8, so the next tick cancels this timer.
                         onDisconnected(2);
                     } else {
                         String accountString = getAccountString();
                         getProtocolProcessor().sendAutoDiscoverInfo(peerIp, (short) 0, connectUin, accountString, pairKey, 3, 0);
                     }
                 } else {
                     QlinkAppUtil.Log.w(TAG2, QlinkAppUtil.Log.NORMAL, " ConnKeepTimer, but State[" + state + "] not connected, so stop ConnKeepTimer");
                     stopConnKeepTimer();
                 }
             }
         }, 0, QlinkLogicEngine.CONN_KEEP_INTERVAL_MS);
     }

     protected synchronized void stopConnKeepTimer() {
         if (null != connKeepTimer) {
             QlinkAppUtil.Log.i(TAG2, QlinkAppUtil.Log.NORMAL, "stopConnKeepTimer");
             connKeepTimer.cancel();
             connKeepTimer = null;
         }
     }

    @Override
    public String getSsid(long uin) {
        return getContactMgr().getName(uin);
    }

    @Override
    public boolean isSend() {
        return false;
    }

    private void reportConnectWifi(boolean isSuccess, int errCode) {
        // Whole seconds since connect(), truncated by integer division; for example, 4750 ms gives
        // 4.
        int timeUsed = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);
        QlinkAppUtil.Log.d(TAG2, QlinkAppUtil.Log.NORMAL, "reportConnectWifi, selfUin[" + getSelfUin()
                + ", peerUIn[" + connectUin + "], created[" + isSuccess
                + "], errCode[" + errCode + "], timeUsed[" + timeUsed
                + "], origMobiledataEnabled[" + engine.isMobileDataEnabled()
                + "], origWifiEnabled[" + engine.isWifiEnabled() + "]");
        QlinkLogicEngine.reportConnectWifi(String.valueOf(getSelfUin()), String.valueOf(connectUin), isSuccess, errCode,
                timeUsed, engine.isMobileDataEnabled(), engine.isWifiEnabled());
    }
}
