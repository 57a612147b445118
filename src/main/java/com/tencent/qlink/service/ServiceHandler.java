/*
 * Handler methods that the service dispatcher invokes by command name. Each one unpacks the
 * payload of a SendMsg bundle and hands it to the app's loyal observer or logic engine, and does
 * nothing when the message or its bundle is null. Each must stay public and take one argument so
 * the dispatcher can find and call it.
 */
package com.tencent.qlink.service;

import android.os.Bundle;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.SendMsg;

public class ServiceHandler {

    private static final String TAG = "QlinkServiceHandler";

    @ServiceCmd(commandName = "cmd.sendfilemsgs")
    public void handleSendFileMsgs(SendMsg msg) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL, "handleSendFileMsgs" );
        if (null != msg && null != msg.bundle) {
            Bundle bundle = msg.bundle;
            QlAndQQInterface.SendFileInfos infos = (QlAndQQInterface.SendFileInfos) bundle.getSerializable(QlAndQQInterface.KEY_DATA);

            // The work state's mForIphone flag picks which action code is reported; the count is
            // the number of file entries.
            if (null != infos && infos.infos.size() > 0) {
                if (QlinkAppInterface.instance.getLoyalObs().getWorkState().mForIphone) {
                    QlinkProxyForQQ.getInstance().reportAction("0X800476D", infos.infos.size());
                } else {
                    QlinkProxyForQQ.getInstance().reportAction("0X800476C", infos.infos.size());
                }
            }

            // sendFiles is reached even when infos is null or empty; in that case only the report
            // is skipped.
            QlinkAppInterface.instance.getLogicEngine().sendFiles(infos);

        }
    }

    @ServiceCmd(commandName = "cmd.senduserinfo")
    public void handleSendUserInfo(SendMsg msg) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL, "handleSendUserInfo" );
        if (null != msg && null != msg.bundle) {
            Bundle bundle = msg.bundle;
            QlAndQQInterface.UserInfo userInfo = (QlAndQQInterface.UserInfo) bundle.getSerializable(QlAndQQInterface.KEY_DATA);
            QlinkAppInterface.instance.getLoyalObs().updateUserInfo(userInfo);
        }
    }

    @ServiceCmd(commandName = "cmd.senddailogclickinfo")
    public void handleSendDailogClickInfo(SendMsg msg) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL, "handleSendDailogClickInfo" );
        if (null != msg && null != msg.bundle) {
            Bundle bundle = msg.bundle;
            QlAndQQInterface.DailogClickInfo clickInfo = (QlAndQQInterface.DailogClickInfo) bundle.getSerializable(QlAndQQInterface.KEY_DATA);
            QlinkAppInterface.instance.getLoyalObs().onDialogClick(clickInfo);
        }
    }

    @ServiceCmd(commandName = "cmd.sendheart")
    public void handleSendHeart(SendMsg msg) {
        if (null != msg && null != msg.bundle) {
            // Answers the heartbeat by sending the work state, with the logic engine's current
            // file count, back to the host as event 24.
            QlAndQQInterface.WorkState wstate = QlinkAppInterface.instance.getLoyalObs().getWorkState();
            wstate.mTransferingCount = QlinkAppInterface.instance.getLogicEngine().getFileCount();
            Bundle bd = new Bundle();
            bd.putSerializable("wstate", wstate);

            // The state sits under wstate inside the bundle that notifyEvent24 nests under
            // KEY_DATA.
            QlinkProxyForQQ.getInstance().notifyEvent24(bd);
        }
    }

    @ServiceCmd(commandName = "cmd.sendsimplecmd")
    public void handleSendSimpleCmd(SendMsg msg) {
        if (null != msg && null != msg.bundle) {
            Bundle bundle = msg.bundle;
            // Bundle.getInt yields 0 when the cmd key is absent, so a missing value is passed on
            // as 0.
            int cmd = bundle.getInt("cmd");
            QlinkAppInterface.instance.getLoyalObs().notifyTransCount(cmd);
        }
    }

}
