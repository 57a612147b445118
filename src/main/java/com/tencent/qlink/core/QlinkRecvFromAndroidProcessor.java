/*
 * Drives a receive-side link to one peer through a state machine held in state, errCode and
 * discoveringSubState. start needs a peer address set first; it then starts the discoverer and
 * enters state 1 with sub-state connecting. A connect success starts the protocol processor and a
 * timer that keeps sending scan requests. The link is validated by a matching reply, or fails once
 * the attempt limit is passed. A connect failure or a scan timeout ends in state 8 and notifies
 * the engine. The timer runs scanTick on its own thread, so scan state is touched from two
 * threads.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkRecvFromAndroidProcessor extends QlinkRecvProcessor {
    private static final String logTag = "QlinkRecvFromAndroidProcessor";
    private static final int subStateIdle = 0;
    private static final int subStateConnecting = 2;
    private static final int subStateScanning = 3;
    private static final int subStateConnectFailed = 4;
    private static final int subStateValidated = 5;
    private static final int subStateFailed = 6;
    /**
     * Set through setSsid before start. It is also returned as the AP SSID and handed to
     * connectHotspotDirectly, and stop clears it.
     */
    private String peerAddress;
    /**
     * The peer address as an int, taken from onConnectSuccess. 0 means unknown, in which case
     * scanTick substitutes getGatewayIp().
     */
    private int peerIp = 0;
    private Timer scanTimer = null;
    /**
     * Scan requests sent since the timer started; startScanTimer resets it.
     */
    private int scanAttempts = 0;

    /**
     * Wall-clock millis taken at start; reportConnectResult uses it to compute elapsed seconds.
     */
    private long connectStartTime = 0;
    private int discoveringSubState = subStateIdle;

    public QlinkRecvFromAndroidProcessor(QlinkLogicEngine engine){
        super(engine);
    }

    @Override
    protected String getApSsid() {
        return peerAddress;
    }

    @Override
    public void setSsid(String peerAddr){
        peerAddress = peerAddr;
    }

    @Override
    public void start(){
        // A fresh key is drawn on every start, from SecureRandom passed through Math.abs.
        randomKey = Math.abs(new SecureRandom().nextInt());
        if (peerAddress == null) {
            // no peer address: fail at once
            engine.notifyConnectFailed(-101);
            state = 8;
            errCode = 7;
            discoveringSubState = subStateConnectFailed;
            return;
        }
        // The time is taken before the discoverer starts, so the reported cost covers the whole
        // connect.
        connectStartTime = System.currentTimeMillis();
        peerUin = QlinkUtil.decodeUinKey(peerAddress.substring(6));
        // Discovery uses fixed ports 9000 and 9001 and the session cookie. Its outcome arrives
        // later in onConnectSuccess or onConnectFailed.
        getJniProxy().start(getSelfUin(), (short)9000, (short)9001, getJniNotifier());
        // state 1: connecting
        state = 1;
        discoveringSubState = subStateConnecting;
        errCode = 0;
        getNetworkMgr().connectHotspotDirectly(peerAddress);
    }

    @Override
    public void stop(){
        // The base teardown runs first. Because peerAddress is cleared, the next start fails with
        // -101 unless setSsid is called again.
        super.stop();
        stopScanTimer();
        discoveringSubState = subStateIdle;
        peerAddress = null;
    }

    @Override
    public void onConnectSuccess(int peerIp) {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow,
                "onConnectSuccess, mState["+state+"], peerIp["+ QlinkNetworkUtil.intToIp(peerIp)+"], mDiscovringSubState["+discoveringSubState+"]");

        // Both guards drop late or duplicate callbacks, for example a success arriving after a
        // failure has already moved state to 8.
        if (1 != state) {
            return;
        }

        if (subStateConnecting != discoveringSubState) {
            return;
        }

        reportConnectResult(true, 0);

        // Must come before startScanTimer. The first tick fires at once, and sendScanContactInfo
        // drops the request if the protocol channel does not exist yet.
        getProtocolProcessor().start();
        this.peerIp = peerIp;
        discoveringSubState = subStateScanning;

        startScanTimer();
    }

    @Override
    public void onConnectFailed(int errCode) {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow,
                "onConnectFailed, mState["+state+"], errCode["+errCode+"], mDiscovringSubState["+discoveringSubState+"]");

        if (1 != state) {
            return;
        }

        if (subStateConnecting != discoveringSubState) {
            return;
        }

        reportConnectResult(false, errCode);

        // Terminal failure: state 8 with errCode 5, and the discoverer's errCode is passed to
        // the engine.
        state = 8;
        this.errCode = 5;
        discoveringSubState = subStateConnectFailed;
        engine.notifyConnectFailed(errCode);
    }

    @Override
    public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long peerUin, int mode,
            String nick, short webPort, int msgPairKey, long cookie) {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow,
            "onRecvConnectContactInfoRsp: mode["+mode+"] mState["+state+"], mConnectUin["+this.peerUin+"], peerUin [" + peerUin
                +"], fromIp["+QlinkNetworkUtil.intToIp(fromIP)+"], fromPort["+fromPort+"], pairKey["+msgPairKey
                +"], mDiscovringSubState["+discoveringSubState+"]");


        // Replies from a different pairing are ignored, and scanning continues.
        if(msgPairKey != this.pairKey){
            QlinkAppUtil.Log.error(logTag,  QlinkAppUtil.Log.levelLow,
                    "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey=" + this.pairKey);
            return  ;
        }

        // 不是发往自己的连接，拒绝连接。
        if(peerUin != this.peerUin){
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelHigh,
                    "onRecvConnectContactInfoRsp: peerUin["+peerUin+"] not equels connect uin["+this.peerUin+"]");
            return  ;
        }

        // Leaving the scanning sub-state means any tick already queued stops the timer instead of
        // sending.
        discoveringSubState = subStateValidated;
        stopScanTimer();
    }

    @Override
    public void onRecvDisposeUserCmd(int fromIP, short fromPort, long peerUin, String nick,
                                     int statusCode, int mode, int pairKey, long cookie){
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow,
                "onRecvDisposeUserCmd:  mState["+state+"], mConnectUin["+this.peerUin+"], peerUin [" + peerUin +"], fromIp["+QlinkNetworkUtil.intToIp(fromIP)+"], fromPort["+fromPort+"], pairKey["+statusCode+"]");

        if(pairKey != this.pairKey){
            QlinkAppUtil.Log.error(logTag,  QlinkAppUtil.Log.levelLow,
                    "onRecvDisposeUserCmd but pairKey is miss match. mPairKey=" + this.pairKey);
            return  ;
        }
    }



    /**
     * Synchronized with stopScanTimer so that callers and the timer thread do not race on
     * scanTimer. A second start while a timer runs is refused, so at most one timer exists.
     */
    protected synchronized void startScanTimer(){
        if(scanTimer != null){
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelLow, "startValidateTimer, but mValidateTimer is not null");
            return ;
        }
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, " startScanTimer");
        scanAttempts = 0;
        scanTimer = new Timer();
        // With a delay of 0, the first scan is sent immediately and then every SCAN_CONTACT_INTERVAL_MS ms.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanTick();
            }
        }, 0, QlinkLogicEngine.SCAN_CONTACT_INTERVAL_MS);
    }

    protected synchronized void stopScanTimer(){
        if(scanTimer != null){
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, "stopScanTimer");
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    protected void scanTick() {
        // Runs on the Timer thread. Any state other than state 1 with the scanning sub-state stops
        // the timer; this is how validation, failure or stop end the loop.
        if(1 == state && subStateScanning == discoveringSubState){
            String selfName = getAccountString();
            if (peerIp == 0) {
                peerIp = getNetworkMgr().getGatewayIp();
            }

            // Allows CONNECT_RETRY_COUNT + 1 sends. With its value 2, ticks one to three send with
            // attempts 0 to 2, and the fourth tick sees 3 > 2 and times out.
            if(scanAttempts > QlinkLogicEngine.CONNECT_RETRY_COUNT){
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelLow, "scan try["+scanAttempts+"], but failed");
                onScanTimeout();
            }else{
                scanAttempts++;
                // The port and the mode are sent as 0.
                getProtocolProcessor().sendScanContactInfo(peerIp, (short)0, this.peerUin, selfName, 0,
                        getLocalPort(),pairKey, 0L);
            }
        }else{
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelLow,
                    " scan, but State["+state+"] not connecting, so stop scanTimer");
            stopScanTimer();
        }
    }

    private void onScanTimeout(){
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow,
                "onScanContactTimerOut, mState[" + state + "], mDiscovringSubState[" + discoveringSubState + "]");

        if (1 != state) {
            return;
        }

        if (subStateScanning != discoveringSubState) {
            return;
        }

        // java.util.Timer allows cancelling from inside its own task: the current run finishes and
        // no further ticks follow.
        stopScanTimer();

        reportConnectResult(false, 0);

        // errCode 8 marks a scan timeout, as distinct from a connect failure (5) or a missing
        // peer address (7).
        state = 8;
        errCode = 8;
        discoveringSubState = subStateFailed;
        engine.notifyConnectFailed(0);
    }

    private void reportConnectResult(boolean isSuccess, int errCode){
        // Elapsed time in whole seconds, truncated: 2500 ms elapsed gives 2.
        int costTime = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.levelLow,
                "reportConnectWifi, selfUin[" + getSelfUin() + ", peerUIn[" + peerUin + "], created["
                    + String.valueOf(isSuccess) + "], errCode[" + errCode + "], timeUsed[" + costTime
                    + "], origMobiledataEnabled[" + engine.isMobileDataEnabled() + "], origWifiEnabled["
                    + engine.isWifiEnabled() +"]");
        QlinkLogicEngine.reportConnectWifi(String.valueOf(getSelfUin()), String.valueOf(peerUin),
                        isSuccess, errCode, costTime, engine.isMobileDataEnabled(),
                engine.isWifiEnabled());
    }

    @Override
    public int getSessionType(){
        return APP_TYPE_ANDROID;
    }
}
