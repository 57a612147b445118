/*
 * Drives the sending side while a connection to a peer is being set up. startConnect asks the
 * loyal observer to start sending and arms a 30-second timeout. When the engine's onConnected fires,
 * the selected paths go to the logic engine and the screen moves on to the transfer activity;
 * every other engine event goes through showFailure. The finished flag is shared by all these
 * paths: sending and showFailure set it, so later engine events and the timeout are ignored
 * after the hand-off or the first failure. A second observer handles a new share request that
 * arrives while this screen is open, and offers to replace the selection only after the attempt
 * has ended.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.Set;

public class QlinkSendPrepareActivity extends QlinkBasePrepareActivity {
    private static String TAG = "QlinkSendPrepareActivity";
    /**
     * Replaced in onCreate by the intent's "string_filepaths" list; onConnected sends these paths,
     * and the error dialog passes them back to the send screen.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * True once the attempt has failed, timed out or handed the files over; it gates the engine
     * callbacks, the share request and the back key.
     */
    private boolean finished = false;
    /**
     * Paths from a share request received mid-attempt; they are used only if the user confirms the
     * share dialog.
     */
    private ArrayList<String> pendingFilePaths = new ArrayList<String>();
    /**
     * Non-null while shown; the show methods return early when set, so at most one of each dialog
     * is on screen.
     */
    private QQCustomDialog errorDialog;
    private QQCustomDialog confirmDialog;
    /**
     * Origin code of the latest page bundle; only the value 10 leads to the share confirmation.
     */
    private int sourceFrom;

    /**
     * Registered in onCreate through registerObservers; every callback except onConnected ends in
     * showFailure while finished is still false.
     */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
        @Override
        public void onConnected() {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelLow, "UI_LOG: onConnectedSuccess and sendfiles");
            // One SendFileInfo per selected path, each with a fresh session id and the file's
            // current size, all addressed to peerUin as a string.
            QlAndQQInterface.SendFileInfos files = new QlAndQQInterface.SendFileInfos();
            files.strUin = String.valueOf(peerUin);
            for (String path : filePaths) {
                QlAndQQInterface.SendFileInfo fileInfo = new QlAndQQInterface.SendFileInfo();
                fileInfo.sessionid = FileManagerUtil.createSessionId();
                fileInfo.filePath = path;
                fileInfo.fileSize = FileManagerUtil.getFileSize(path);
                files.infos.add(fileInfo);
            }
            // Set before sending, so engine events during the transfer are left to the transfer
            // page instead of aborting it here.
            finished = true;
            // forIphone, set when the "_DEVICE_" extra is 1, decides which of two action codes is
            // reported; both carry the file count.
            if (forIphone) {
                QlinkProxyForQQ.getInstance().reportAction("0X800476D", filePaths.size());
            } else {
                QlinkProxyForQQ.getInstance().reportAction("0X800476C", filePaths.size());
            }
            // sendFiles must run first, because openTransferPage finishes this activity.
            appInterface.getLogicEngine().sendFiles(files);
            openTransferPage();
        }

        @Override
        public void onUsersLost(Set<Long> exUins) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelLow, "UI_LOG: onUserGone");
            if (finished)
                return;
            // Only the first removed uin is compared with peerUin, case-insensitively on its
            // decimal string; removal of other peers leaves the screen as it is.
            if (String.valueOf(exUins.iterator().next()).equalsIgnoreCase(peerUin)) {
                tipText.setText("\u8fde\u63a5\u5931\u8d25");
                subTipText.setVisibility(View.INVISIBLE);
                showFailure("\u5bf9\u65b9\u9000\u51fa\u6216\u53d6\u6d88\u63a5\u6536\u3002");
            }
        }

        @Override
        public void onHotspotClosed(String ssid, int reason) {
            // After a failure has been shown, further events are dropped; otherwise the hotspot
            // closing for any reason is shown as a disconnection.
            if (finished)
                return;
                tipText.setText("\u8fde\u63a5\u88ab\u65ad\u5f00");
                subTipText.setVisibility(View.INVISIBLE);
                showFailure("\u8fde\u63a5\u88ab\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002");
        }

        @Override
        public void onConnectFailed(int errCode) {
            // The error code is not inspected; any failure before finished is set is shown as a
            // failed connection.
            if (finished)
                return;
            tipText.setText("\u8fde\u63a5\u5931\u8d25");
            subTipText.setVisibility(View.INVISIBLE);
            showFailure("\u8fde\u63a5\u5931\u8d25\u3002");
        }

        @Override
        public void onPeerBusy() {
            if (finished)
                return;
            tipText.setText("\u5bf9\u65b9\u5fd9\u788c");
            subTipText.setVisibility(View.INVISIBLE);
            showFailure("\u5bf9\u65b9\u5fd9\u788c\u3002");
        }

        @Override
        public void onDisconnected(long peerUin) {
            if (finished)
                return;
            tipText.setText("\u8fde\u63a5\u5931\u8d25");
            subTipText.setVisibility(View.INVISIBLE);
            showFailure("\u5bf9\u65b9\u9000\u51fa\u6216\u53d6\u6d88\u63a5\u6536\u3002");
        }
    };

    /**
     * Reports an action, opens QlinkTransferActivity in mode 1 for the same peer, and closes this
     * screen with a custom transition.
     */
    private void openTransferPage() {
        QlinkProxyForQQ.getInstance().reportAction("0X8005663", 1);
        Intent i = new Intent(QlinkSendPrepareActivity.this,
                QlinkTransferActivity.class);
        i.putExtra("_MODE_", 1);
        i.putExtra("_UIN_", peerUin);
        i.putExtra("_FROM_SEARCH_PAGE_", true);
        // Passes returnToDefault on so that the transfer screen keeps the same return path.
        i.putExtra("_FROM_QLINK_START_", returnToDefault);
        startActivity(i);
        overridePendingTransition(2130771994, 2130771995);
        finish();
    }

    /**
     * The guard keeps a single error dialog; showFailure dismisses it first, so a newer message
     * replaces an older one.
     */
    private void showErrorDialog(String message) {
        if (null != errorDialog) {
            return;
        }
        errorDialog = DialogUtil.createCustomDialog(QlinkSendPrepareActivity.this, 230, message, null, 2131697555, 2131697554,
                new DialogInterface.OnClickListener() {

                    // First button: stop the loyal work and reopen QlinkSendDefaultActivity with
                    // the same scene and file list, so the user can send again.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInterface.getLoyalObs().stopWork();
                        dismissDialog();
                        Intent i = new Intent(QlinkSendPrepareActivity.this,
                                QlinkSendDefaultActivity.class);
                        i.putExtra("string_from", scene);
                        i.putExtra("string_filepaths",
                                filePaths);
                        i.putExtra("_FROM_QLINK_START_", returnToDefault);
                        startActivity(i);
                        finish();
                        overridePendingTransition(2130771991,
                                2130771992);
                    }
                }, new DialogInterface.OnClickListener() {

                    // Second button: stop work and close; QlinkDefaultActivity is opened only when
                    // this flow was entered from the Qlink start screen.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInterface.getLoyalObs().stopWork();
                        dismissDialog();

                        if (returnToDefault) {
                            Intent i = new Intent(QlinkSendPrepareActivity.this,
                                    QlinkDefaultActivity.class);
                            startActivity(i);
                            overridePendingTransition(2130771991, 2130771992);
                        }
                        finish();
                    }
                });
        errorDialog.show();
    }


    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * finished is set before stopAll, so any engine callback that arrives after this point returns
     * early instead of opening another dialog.
     */
    private void showFailure(String msg) {
        finished = true;
        // 失败时候停止业务逻辑
        appInterface.getLogicEngine().stopProcessor();
        dismissErrorDialog();
        showErrorDialog(msg);
    }

    /**
     * Nick and portrait changes only refresh the peer's display; bundle changes carry new share
     * requests.
     */
    private QlinkLoyalObs.Cb loyalCallback = new QlinkLoyalObs.Cb() {
        @Override
        public void onUserInfoChanged(QlAndQQInterface.UserInfo info) {
            updateNick(info);
        }

        @Override
        public void onHeadPathChanged(String uin, String path) {
            updatePortrait(uin, path);
        }

        @Override
        public void onBundleChanged(Bundle bundle) {
            if (bundle == null)
                return;

            // Only bundles for page index 2 are handled; a missing index reads as -1 and is
            // ignored.
            int index = bundle.getInt("_PgIndex_", -1);
            if (2 != index)
                return;

            sourceFrom = bundle.getInt("string_from", -1);
            pendingFilePaths = bundle.getStringArrayList("string_filepaths");
            // While the attempt is live, the new request is refused with a toast; after it has
            // ended, a source of 10 asks whether to drop the current selection for the shared
            // files.
            if (!finished) {
                QlinkUIUtil.showToastText("\u6b63\u5728\u53d1\u9001\u5df2\u9009\u6587\u4ef6\uff0c\u8bf7\u5b8c\u6210\u540e\u518d\u8bd5\u3002", 3);
            } else {
                if (10 == sourceFrom) {
                    // Clears any earlier confirm dialog so the guard in showShareConfirmDialog
                    // does not suppress the new one.
                    dismissConfirmDialog();
                    showShareConfirmDialog("\u5206\u4eab\u6765\u81ea\u7cfb\u7edf\u7684\u6587\u4ef6\u5c06\u653e\u5f03\u5df2\u9009\u6587\u4ef6\uff0c\u786e\u5b9a\u5206\u4eab\uff1f");
                }
            }
        }
    };

    /**
     * Starts the send handshake for the peer; if the engine has not settled within 30000 ms,
     * onConnectTimeout runs.
     */
    @Override
    protected void startConnect() {
        appInterface.getLoyalObs().startSend(forIphone, peerUin, peerNick);
        tipText.setText("\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026");
        startTimeoutTimer(30000L);
    }

    /**
     * stopWork runs even when finished is already set; the flag check only prevents a second
     * failure dialog.
     */
    @Override
    protected void onConnectTimeout() {
        appInterface.getLoyalObs().stopWork();
        if (finished) {
            return;
        }
        finished = true;
        tipText.setText("\u8fde\u63a5\u8d85\u65f6");
        subTipText.setVisibility(View.INVISIBLE);
        showFailure("\u8fde\u63a5\u8d85\u65f6\u3002");
    }

    @Override
    protected int getScene() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing; passed back when the user resends from the error dialog.
        scene = getIntent().getIntExtra("string_from", -1);
        filePaths = getIntent().getStringArrayListExtra(
                "string_filepaths");

        int mode = getIntent().getIntExtra("_DEVICE_",
                0);
        // A "_DEVICE_" value of 1 marks forIphone, which goes to startSend and picks the report code
        // in onConnected.
        forIphone = mode == 1;
        returnToDefault = getIntent().getBooleanExtra("_FROM_QLINK_START_", false);

        // Observers are registered after the extras are read, because their callbacks use
        // filePaths, scene and returnToDefault.
        registerObservers(engineListener, loyalCallback);
        QlinkProxyForQQ.getInstance().reportAction("0X8005CCC", 1);
    }
    
    @Override
    public void onDestroy() {
        dismissErrorDialog();
        dismissConfirmDialog();
        super.onDestroy();
    }

    private void showShareConfirmDialog(String msg) {
        if (null != confirmDialog) {
            return;
        }
        // Confirm stops the loyal work and opens the send screen with source 10 and the pending
        // paths; cancel only closes the dialog and keeps the current state.
        confirmDialog = DialogUtil.createCustomDialog(
                QlinkSendPrepareActivity.this, 230, getString(2131697570), msg,
                2131697550,
                2131697556,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInterface.getLoyalObs().stopWork();
                        dismissConfirmDialog();
                        Intent i = new Intent(QlinkSendPrepareActivity.this, QlinkSendDefaultActivity.class);
                        i.putExtra("string_from",
                                10);
                        i.putExtra("string_filepaths",
                                pendingFilePaths);
                        i.putExtra("_FROM_QLINK_START_", returnToDefault);
                        startActivity(i);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissConfirmDialog();
                    }
                });
        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * After a failure, back stops work and leaves, to the default screen if the flow was entered
     * from the start screen; while connecting, it asks for confirmation instead. It always returns
     * true, so the base class's own handling is skipped.
     */
    @Override
    public boolean onBackEvent() {
        if (finished) {
            appInterface.getLoyalObs().stopWork();
            if (returnToDefault) {
                goToDefaultActivity();
            } else {
                finish();
            }
            return true;
        }
        showExitDialog(getString(2131697593));
        return true;
    }
}
