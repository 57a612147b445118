/*
 * Drives the sending end of a nearby transfer: it keeps the chosen peer's uin and address, sends
 * files through the message sender and closes the session. Two timers run on timer threads. The
 * validate timer repeatedly calls the subclass's validate(). The heartbeat timer, in state 5,
 * sends a connect message with mode 1 each interval and calls onDisconnected(2) once its count
 * passes the limit. stop() reports the session, sends an exit command only when connected, cancels
 * both timers and stops the protocol, native and network layers. Each file's result comes back
 * through onRecvFileSyncCmd.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.Timer;
import java.util.TimerTask;

public abstract class QlinkSendProcessor extends QlinkBaseProcessor {

    /**
     * peerIp and peerPort address the heartbeat's connect messages; file sends and the exit
     * command use the contact stored for peerUin instead.
     */
    protected long peerUin = 0;
    protected int peerIp = 0;
    protected short peerPort = 0;

    /**
     * Raised once per heartbeat tick and compared with MAX_HEARTBEAT_COUNT; this class itself
     * never resets it.
     */
    protected int heartbeatCount = 0;
    private Timer heartbeatTimer;

    /**
     * Zeroed each time startValidateTimer creates a timer, before the first validate() call.
     */
    protected int validateCount ;
    private Timer validateTimer;
    private static final String TAG3 = "QlinkSendProcessor";

    public QlinkSendProcessor(QlinkLogicEngine mgr) {
        super(mgr);
    }

    @Override
    public void cancelFile(long msgId) {
        QlinkAppUtil.Log.info(TAG3, QlinkAppUtil.Log.LEVEL, "cancelFile, sessionId[" + msgId + "]");
        // Unlike the receiving side, cancels go to the message sender in every state.
        getMessageSender().cancelMessage(msgId);
    }

    @Override
    public void cancelAllFiles() {
        QlinkAppUtil.Log.info(TAG3, QlinkAppUtil.Log.LEVEL, "cancelAllFile");
        getMessageSender().cancelAllMessages();
    }

    /**
     * Synchronized with stopValidateTimer; a second start while a timer exists is ignored and does
     * not reset validateCount.
     */
    protected synchronized void startValidateTimer(){
        if(null != validateTimer){
            QlinkAppUtil.Log.error(TAG3, QlinkAppUtil.Log.LEVEL, "startValidateTimer, but mValidateTimer is not null");
            return;
        }
        QlinkAppUtil.Log.debug(TAG3, QlinkAppUtil.Log.LEVEL, " startValidateTimer");
        validateCount = 0;
        validateTimer = new Timer();
        // validate() runs at once and then every VALIDATE_INTERVAL_MS until stopValidateTimer.
        validateTimer.schedule(new TimerTask() {
            public void run() {
                validate();
            }
        }, 0, QlinkLogicEngine.VALIDATE_INTERVAL_MS);
    }

    protected synchronized void stopValidateTimer(){
        if(null != validateTimer){
            QlinkAppUtil.Log.debug(TAG3, QlinkAppUtil.Log.LEVEL, "stopValidateTimer");
            validateTimer.cancel();
            validateTimer = null;
        }
    }

    protected synchronized void startHeartbeatTimer(){
        if(null != heartbeatTimer){
            QlinkAppUtil.Log.error(TAG3, QlinkAppUtil.Log.LEVEL, "startHeartbeatTimer, but mHeartbeatTimer is not null");
            return;
        }
        QlinkAppUtil.Log.debug(TAG3, QlinkAppUtil.Log.LEVEL, " startHeartbeatTimer");
        heartbeatTimer = new Timer();
        // Runs at once and then every HEARTBEAT_INTERVAL_MS. With a limit of 3, ticks 1 to 3 send
        // a connect message and tick 4 disconnects with reason 2, unless heartbeatCount is reset
        // in between.
        heartbeatTimer.schedule(new TimerTask() {
            public void run() {
                heartbeatCount++;
                if(5 == state){
                    if(heartbeatCount> QlinkLogicEngine.MAX_HEARTBEAT_COUNT){
                        QlinkSendProcessor.this.onDisconnected(2);
                    }else{
                        String strAccount = getAccountString();
                        getProtocolProcessor().sendConnectContactInfo(peerIp, peerPort,
                                peerUin, strAccount,
                                1,
                                getLocalPort(), pairKey, 0);
                    }
                }else{
                    // Any state other than 5 cancels the timer from inside its own task.
                    QlinkAppUtil.Log.warn(TAG3, QlinkAppUtil.Log.LEVEL, " HeartbeatTimer, but State[" +
                                                                 state + "] not connected, so stop HeartBeatTimer");
                    stopHeartbeatTimer();
                }
            }
        }, 0, QlinkLogicEngine.HEARTBEAT_INTERVAL_MS);
    }

    /**
     * Does nothing when no timer is scheduled, so stop and the task itself may both call it.
     */
    protected synchronized void stopHeartbeatTimer(){
        if(null != heartbeatTimer){
            QlinkAppUtil.Log.debug(TAG3, QlinkAppUtil.Log.LEVEL, "stopHeartbeatTimer");
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    @Override
    public void onSendFileInfos(QlAndQQInterface.SendFileInfos infos) {
        QlinkAppUtil.Log.info(TAG3, QlinkAppUtil.Log.LEVEL, "SendFile, State[" +
                                                     state + "]");
        // State 5 sends straight to the peer's stored address. States 2 and 4 pass only the uin to
        // sendFiles, and other states drop the request after logging.
        if (5 == state) {
            getMessageSender().sendFilesToPeer(peerUin, getContactMgr().getIp(peerUin),
                    getContactMgr().getPort(peerUin), infos);
        }else if(2 == state
                 || 4 == state){
            getMessageSender().sendFiles(peerUin, infos);
        }
        else{
            QlinkAppUtil.Log.error(TAG3, QlinkAppUtil.Log.LEVEL, "sendFiles: but State[" + state +
                                                         "] is not connected or connecting");
        }
    }

    @Override
    public void stop() {
        if(state == 0) {
            QlinkAppUtil.Log.warn(TAG3, QlinkAppUtil.Log.LEVEL, "stop, but had stop!");
            return;
        }

        QlinkAppUtil.Log.info(TAG3, QlinkAppUtil.Log.LEVEL, "reportSession, selfUin[" + getSelfUin()
                                                     + ", peerUin[" + peerUin
                                                     + "], isSend[" + isSend()
                                                     + "], state[" + state
                                                     + "], StateReason[" + errCode
                                                     + "], transferedSize[" + getMessageStore().getSumSize()
                                                     + "], transferedTime[" + getMessageStore().getTransferSeconds()
                                                     + "], aveSpeed[" + getMessageStore().getAveSpeed()
                                                     + "]");

        QlinkLogicEngine.reportQlinkSession(String.valueOf(getSelfUin()),
                String.valueOf(peerUin),
                isSend(),
                state,
                errCode,
                getMessageStore().getSumSize(),
                getMessageStore().getTransferSeconds(),
                getMessageStore().getAveSpeed());

        QlinkAppUtil.Log.info(TAG3, QlinkAppUtil.Log.LEVEL, "stop, mState[" + state + "]");

        // Only in state 5 is the peer told to exit with reason 1, pending messages marked canceled
        // and the 500 ms wait taken; other states go straight to teardown.
        if (5 == state) {
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(peerUin),
                    getContactMgr().getPort(peerUin), 1, 0);
            getMessageStore().updatePendingStatus(QlinkMessage.Status.STATUS_CANCELED);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Both timers stop before the layers, so no later validate or heartbeat ticks are
        // scheduled.
        stopValidateTimer();
        stopHeartbeatTimer();

        QlinkAppUtil.Log.info(TAG3, QlinkAppUtil.Log.LEVEL, "stop, has send exitcmd");
        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().stop();
        engine.restoreCurNetworkInfo();
        // Set last, so a second stop() returns at its state-0 check.
        state = 0;
    }

    @Override
    public void onRecvDone(boolean successed, int errCode, String errMsg,
                             String path, int downloadFlow, int uploadFlow, long sessionId) {
        // Only avatar fetches are acted on here: the entry is removed and, on success, the path
        // becomes that contact's remark; other sessions are only logged.
        if (avatarUins.contains(sessionId)) {

            avatarUins.remove(sessionId);
            if (successed) {
                getContactMgr().setRemark(sessionId, path);
                engine.notifyHeadPathChanged(sessionId);
            }
        } else {
            QlinkAppUtil.Log.warn(TAG3, QlinkAppUtil.Log.LEVEL, "onRecvDone: successed[" + successed
                                                         +"] errCode[" + errCode +"], path[" + path +"], sessionId [" + sessionId + "]");
        }
    }

    @Override
    public void onRecvFileSyncCmd(int fromIp, short fromPort, long peerUin, long sessionId,
                               int op, int errCode) {
        // op and errCode pass through unchanged. For example, the receiving side sends 1 for a
        // finished file and 2 for a failed one.
        getMessageSender().onSendStatus(sessionId, op, errCode);//将文件发送进度和发送buffer的数据回调给上层
    }

    @Override
    public boolean isSend() {
        return true;
    }

    //内部纯虚函数
    protected abstract void validate();

}
