/*
 * Runs the receiving side's connect-and-wait screen. onCreate reads the device kind, network name
 * and entry flag from the intent, then registers engineListener and loyalCallback. startConnect
 * begins receiving and arms a timeout whose length depends on forIphone. Engine failures go
 * through onConnectError, which marks connectionEnded, resets the receive state and shows a
 * retry-or-exit dialog; the first message batch with a known peer UIN opens QlinkTransferActivity
 * instead. connectionEnded is shared by the back key, the bundle callback and the timeout path,
 * and each dialog field is created only while null and cleared on dismiss, so every show/dismiss
 * pair may be called repeatedly.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.tencent.mobileqq.R;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkRecvIosGuideDialog;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 接收方准备扫码的页面
 * */
public class QlinkRecvPrepareActivity extends QlinkBasePrepareActivity {


    //log
    private static String logTag = "QlinkRecvPrepareActivity";
    //是否已进入传输页面
    private boolean inTransferPage = false;
    //是否已经处理收到的第一个消息了
    private boolean messageHandled = false;
    //为true时连接已结束，返回键可直接退出，也可转去分享
    private boolean connectionEnded = false;
    //是否已处理过首次onResume
    private boolean resumeHandled = false;
    //错误对话框
    private QQCustomDialog errorDialog;
    //iOS指导对话框
    private QlinkRecvIosGuideDialog iosGuideDialog;
    //超时对话框
    private QQCustomDialog timeoutDialog;
    //分享来源
    private int sourceFrom;
    //分享文件
    private ArrayList<String> filePaths = new ArrayList<String>();
    //分享确认对话框
    private QQCustomDialog shareDialog;
    //要连接或创建的WiFi网络名
    protected String ssid;

    //触发超时总时间
    static final long CONNECT_TIMEOUT_MS_CREAT_AP = 180000L;
    /**
     * The receiving side waits 90000 ms (90 s) when it joins the peer's network, half of the
     * 180000 ms (3 min) allowed when forIphone makes this device create the hotspot itself.
     */
    static final long CONNECT_TIMEOUT_MS_CONNECT_TO_AP = 90000L;

    /**
     * 引擎事件监听器
     * */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {

        // With forIphone set this device is the hotspot, so the created network name is shown for
        // the peer to join; otherwise the sub tip is hidden while this device keeps joining.
        @Override
        public void onHotspotCreated(String createSsid) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.CLR, "UI_LOG: onCreateAPSuccess!!");
            if (forIphone) {
                //创建ap成功，提示用另一台手机连接
                tipText.setText("\u8bf7\u8ba9\u5bf9\u65b9\u8fde\u63a5\u4ee5\u4e0bWiFi\u7f51\u7edc");
                subTipText.setText(createSsid);
                subTipText.setVisibility(View.VISIBLE);
            } else {
                //非ap端，等待连接到对方网络
                tipText.setText("\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026");
                subTipText.setVisibility(View.INVISIBLE);
            }
        }

        // Every failure callback below follows the same pattern: set the tip text, hide the sub
        // tip, then end the attempt through onConnectError, which also cancels the timeout.
        @Override
        public void onHotspotCreateFailed(int errorCode) {
            //连接创建失败
            tipText.setText("\u8fde\u63a5\u521b\u5efa\u5931\u8d25");
            subTipText.setVisibility(View.INVISIBLE);
            onConnectError("\u8fde\u63a5\u521b\u5efa\u5931\u8d25\u3002");
        }

        // A true flag shows the forced-upgrade dialog, a false flag only the upgrade reminder;
        // this method carries no @Override, unlike the other callbacks.
        public void onNeedUpgrade(boolean isForceOrMinApkVer) {
            if (isForceOrMinApkVer) {
                QlinkUtil.showForceUpgradeDialog(appInterface, R.string.qlink_minimum_version_force_upgrade);
            } else {
                QlinkUtil.showUpgradeRemindDialog(appInterface, R.string.qlink_minimum_version_upgrade_remind);
            }
        }

        @Override
        public void onHotspotClosed(String ssid, int reason) {
            //连接被关闭
            tipText.setText("\u8fde\u63a5\u88ab\u5173\u95ed");
            subTipText.setVisibility(View.INVISIBLE);
            onConnectError("\u8fde\u63a5\u88ab\u5173\u95ed\u3002");
        }

        @Override
        public void onDisconnected(long peerUin) {
            //连接断开
            tipText.setText("\u8fde\u63a5\u65ad\u5f00");
            subTipText.setVisibility(View.INVISIBLE);
            onConnectError("\u8fde\u63a5\u65ad\u5f00\u3002");
        }

        // Only the joining side (forIphone false) checks whether Wi-Fi is enabled, so that it can
        // choose the more specific error text; the hotspot side always gets the generic one.
        @Override
        public void onConnectFailed(int errorCode) {
            //连接失败
            tipText.setText("\u8fde\u63a5\u5931\u8d25");
            subTipText.setVisibility(View.INVISIBLE);
            if (!forIphone) {
                if (!QlinkWifiSupplicant.isWifiEnabled()) {
                    onConnectError("WiFi\u672a\u5f00\u542f\uff0c\u8fde\u63a5\u5931\u8d25\u3002");
                } else {
                    onConnectError("\u8fde\u63a5\u5931\u8d25\u3002");
                }
            } else {
                onConnectError("\u8fde\u63a5\u5931\u8d25\u3002");
            }
        }

        // connectionEnded is cleared on every call, so a share request arriving during receipt
        // gets the busy toast in onBundleChanged. messageHandled is set before the UIN check, so a
        // first batch that yields no UIN still uses up this one-time handling and later batches
        // are skipped.
        @Override
        public void onMessagesReceived(boolean isExist, ArrayList<QlinkMessage> messageList) {
            connectionEnded = false;
            if (!messageHandled) {
                messageHandled = true;

                // When the peer UIN was not passed in, it is taken from the first cached engine
                // message, and only if that UIN is nonzero; an empty or null cache leaves it null
                // and the method returns.
                if (peerUin == null) {
                    //检查已缓存的消息，并从消息中确定直连对端的UIN
                    List<QlinkMessage> messages = appInterface.getLogicEngine().getMessages();
                    if (messages != null && messages.size() > 0) {
                        QlinkMessage message = messages.get(0);
                        if (message != null && 0 != message.getPeerUin()) {
                            peerUin = String.valueOf(message.getPeerUin());
                        }
                    }

                }
                if (peerUin == null) {
                    QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.CLR, "UI_LOG: onMessageStoreChanged on recv.but mConnedPeerUinOnRecv=null ");
                    return;
                }

                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.CLR, "UI_LOG: recv file. curCount:" + (messageList != null ? messageList.size() : 0) + " from:" + QlinkAppUtil.identityString(peerUin));

                // The scan stops at the first file whose type marks it as media; batches with no
                // file info or a null list leave recvMediaFile false, and the result is forwarded
                // to the transfer page.
                boolean recvMediaFile = false;
                if (messageList != null) {
                    Iterator<QlinkMessage> iterator = messageList.iterator();
                    QlinkMessage item;
                    while (iterator.hasNext()) {
                        item = iterator.next();
                        QlinkMessage.NBFileSendInfo info = item.getFileInfo();
                        if (info != null) {
                            int type = FileManagerUtil.getFileType(info.getFilePath());
                            // 0 和 2 为媒体文件类型
                            if (0 == type || 2 == type) {
                                recvMediaFile = true;
                                break;
                            }
                        }

                    }
                }

                Intent intent = new Intent(QlinkRecvPrepareActivity.this, QlinkTransferActivity.class);
                intent.putExtra("_MODE_", 0);
                intent.putExtra("_UIN_", peerUin);
                intent.putExtra("_FROM_SEARCH_PAGE_", true);
                intent.putExtra("_RECV_MEDIAFILE_", recvMediaFile);
                //把是否来自小黄条发送如实转发
                intent.putExtra("_FROM_QLINK_START_", returnToDefault);
                // The timer is cancelled before leaving so that onConnectTimeout cannot fire
                // against a page that has moved on to the transfer screen.
                cancelTimeoutTimer();

                //在后台运行时，标记已进入传输页面，回到前台时再关闭当前页面
                if (appInterface.isInBackground()) {
                    // In the background this page is not finished: inTransferPage stays true and
                    // loyalCallback.onForeground finishes it later, while the extra tells the
                    // transfer page it was started from the background.
                    QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.CLR, "UI_LOG: onMessageStoreChanged isBackgroundRuning set inTransPage");
                    intent.putExtra("_BACKGROUND_START_", true);
                    appInterface.getLoyalObs().setInTransPage(true);
                    inTransferPage = true;
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.CLR, "UI_LOG: recv msg enter transfer page");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
            }

        }
    };



    /**
     * loyal事件回调
     * */
    private QlinkLoyalObs.Cb loyalCallback = new QlinkLoyalObs.Cb() {
        @Override
        public void onUserInfoChanged(QlAndQQInterface.UserInfo userInfo) {
            updateNick(userInfo);
        }

        // This pairs with the background branch of onMessagesReceived, which leaves this page
        // open but marked.
        @Override
        public void onForeground() {
            //从后台回到前台时，如果已经进入传输页面，直接退出当前activity
            if (inTransferPage) {
                finish();
            }
        }

        @Override
        public void onHeadPathChanged(String uin, String path) {
            updatePortrait(uin, path);
        }

        @Override
        public void onBundleChanged(Bundle bundle) {
            if (null == bundle) {
                return;
            }

            // Only page index 2 is handled; a missing key yields -1 and the bundle is ignored.
            int index = bundle.getInt("_PgIndex_", -1);
            if (2 != index) {
                return;
            }
            // Both fields are overwritten even when only the toast is shown, so a later
            // confirmation uses the latest paths. A bundle without the path key leaves filePaths
            // null, which is then forwarded as is by the share dialog.
            sourceFrom = bundle.getInt("string_from", -1);
            filePaths = bundle.getStringArrayList("string_filepaths");
            // While a connection is live, sharing is refused with a toast; once it has ended, only
            // sourceFrom 10 opens the share dialog, and any other value does nothing.
            if (!connectionEnded) {
                QlinkUIUtil.showToastText("\u6b63\u5728\u63a5\u6536\u6587\u4ef6\uff0c\u8bf7\u5b8c\u6210\u540e\u518d\u8bd5\u3002", 3);
            } else {
                // 10 表示来自系统分享
                if (10 == sourceFrom) {
                    // showShareDialog returns early if a dialog already exists, so the old one is
                    // dismissed first to get a fresh dialog for this request.
                    dismissShareDialog();
                    showShareDialog("\u4f60\u4ece\u7cfb\u7edf\u5206\u4eab\u9009\u62e9\u4e86\u6587\u4ef6\uff0c\u662f\u5426\u7acb\u5373\u5206\u4eab\uff1f");
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a _DEVICE_ extra of exactly 1 sets forIphone; a missing extra defaults to -1 and
        // means the joining role.
        forIphone = 1 == getIntent().getIntExtra("_DEVICE_", -1);
        ssid = getIntent().getStringExtra("_SSID_");
        returnToDefault = getIntent().getBooleanExtra("_FROM_QLINK_START_", false);

        // The reported action code depends on whether the page was entered with _FROM_QLINK_START_
        // set.
        if (returnToDefault) {
            QlinkProxyForQQ.getInstance().reportAction("0X800565E", 1);
        } else {
            QlinkProxyForQQ.getInstance().reportAction("0X800565F", 1);
        }

        // Both listeners must be registered here so that engine and loyal events reach this page
        // before startConnect runs.
        registerObservers(engineListener, loyalCallback);

    }

    @Override
    protected int getScene() {
        return 2;
    }

    /**
     * Both branches stop work first. The forIphone branch marks the connection ended itself and
     * shows the timeout dialog rather than the error dialog, so it skips resetReceiveState; the
     * other branch goes through onConnectError, which resets the state and shows the error dialog.
     */
    @Override
    protected void onConnectTimeout() {
        //连接超时时的事件
        appInterface.getLoyalObs().stopWork();
        subTipText.setVisibility(View.INVISIBLE);
        if (forIphone) {
            tipText.setText("\u5efa\u7acb\u8fde\u63a5\u8d85\u65f6\u3002");
            // 标记连接已结束，返回键可直接退出
            connectionEnded = true;

            dismissTimeoutDialog();
            showTimeoutDialog();
        } else {
            tipText.setText("\u8fde\u63a5\u8d85\u65f6");
            onConnectError("\u8fde\u63a5\u8d85\u65f6\u3002");
        }
        QlinkProxyForQQ.getInstance().reportAction("0X8005665", 1);
    }

    @Override
    protected void startConnect() {
        // peerUin, peerNick and pairKey are inherited from the base class; forIphone decides
        // whether startRecv creates a hotspot or joins ssid, and the timer length follows the same
        // choice.
        appInterface.getLoyalObs().startRecv(peerUin, peerNick, forIphone, pairKey, ssid);
        if (forIphone) {
            tipText.setText("\u8fde\u63a5\u521b\u5efa\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026");
            startTimeoutTimer(CONNECT_TIMEOUT_MS_CREAT_AP);
        } else {
            tipText.setText("\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026");
            startTimeoutTimer(CONNECT_TIMEOUT_MS_CONNECT_TO_AP);
        }
    }

    @Override
    public void onDestroy() {
        // Shared resources and the dialogs kept in fields are released before the superclass tears
        // the activity down.
        releaseResources();
        dismissShareDialog();
        dismissIosGuideDialog();
        dismissErrorDialog();
        dismissTimeoutDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Only the forIphone path sets resumeHandled, so the guide dialog is scheduled on the
        // first resume only. For other devices the flag stays false and the check just repeats
        // without effect.
        if (!resumeHandled) {
            if (forIphone) {
                resumeHandled = true;
                //接收方是ap-server，需要确保得到操作提示
                //因为需要有弹窗，稍微推迟一下显示
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The one-second delay can outlive the page, so the dialog is skipped if
                        // the activity is already finishing.
                        if (QlinkRecvPrepareActivity.this.isFinishing()) {
                            return;
                        }
                        showIosGuideDialog();
                    }
                }, 1000);
            }
        }
        super.onResume();
    }

    /*****************************************************************************
     *                                 界面弹窗处理
     ****************************************************************************/

    /**
     * 错误弹窗
     * */
    private void showErrorDialog(String extMsg) {
        // The null guard keeps a single error dialog; onConnectError dismisses the old one first
        // so that a new message replaces it instead of being dropped.
        if (errorDialog != null) {
            return;
        }

        // The first listener stops work and restarts receiving at QlinkRecvDefaultActivity. The
        // second stops work, releases the timer and exit dialog, returns to QlinkDefaultActivity
        // only when returnToDefault is set, and finishes either way.
        errorDialog = DialogUtil.createCustomDialog(QlinkRecvPrepareActivity.this,
                230, extMsg, null, R.string.qlink_resend, R.string.qlink_recv_again
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInterface.getLoyalObs().stopWork();
                        //退出,重新接收
                        Intent intent = new Intent(QlinkRecvPrepareActivity.this, QlinkRecvDefaultActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInterface.getLoyalObs().stopWork();
                        releaseResources();
                        //如果从小黄条进入，则返回默认的小黄条返回界面的mainfragment
                        if (returnToDefault) {
                            Intent intent = new Intent(QlinkRecvPrepareActivity.this, QlinkDefaultActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                        finish();
                    }
                });

        errorDialog.show();
    }

    /**
     * 关闭错误窗口
     */
    private void dismissErrorDialog() {
        // Clearing the field after dismiss is what lets the matching show method build a new
        // dialog next time; the same holds for the other dismiss helpers.
        if (null != errorDialog) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * 弹出分享选择文件窗口
     */
    private void showShareDialog(String extMsg) {
        if (shareDialog != null) {
            return;
        }

        // The first listener abandons the direct connection and hands filePaths to
        // QlinkSendDefaultActivity with string_from 10 and the entry flag; the second listener
        // only closes the dialog and leaves this page as it is.
        shareDialog = DialogUtil.createCustomDialog(QlinkRecvPrepareActivity.this,
                230, getString(R.string.qlink_talk_name), extMsg, R.string.qlink_cancel, R.string.qlink_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //取消直连过程
                        appInterface.getLoyalObs().stopWork();
                        dismissShareDialog();
                        Intent intent = new Intent(QlinkRecvPrepareActivity.this, QlinkSendDefaultActivity.class);
                        intent.putExtra("string_from", 10);
                        intent.putExtra("string_filepaths", filePaths);
                        intent.putExtra("_FROM_QLINK_START_", returnToDefault);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }

                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissShareDialog();
                    }
                });

        shareDialog.show();
    }

    /**
     * 关闭分享选择文件窗口
     */
    private void dismissShareDialog() {
        if (null != shareDialog) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }


    /**
     * 显示ios对端指导对画框
     * */
    private void showIosGuideDialog() {
        if (null != iosGuideDialog) {
            return;
        }

        // The dialog receives ssid, and its button only dismisses it and clears the field; a
        // repeated call while it is open does nothing.
        iosGuideDialog = QlinkRecvIosGuideDialog.create(QlinkRecvPrepareActivity.this, ssid, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissIosGuideDialog();
            }
        });
        iosGuideDialog.show();
    }

    /**
     * 关闭iOS指导对话框
     * */
    private void dismissIosGuideDialog() {
        if (null != iosGuideDialog) {
            iosGuideDialog.dismiss();
            iosGuideDialog = null;
        }
    }

    /**
     * 显示超时窗口
     */
    private void showTimeoutDialog() {
        if (null != timeoutDialog) {
            return;
        }

        // The first listener does not stop work itself, relying on onConnectTimeout having already
        // done so, and restarts at QlinkRecvDefaultActivity. The second stops work again, then
        // returns via goToDefaultActivity when returnToDefault is set, or just finishes.
        timeoutDialog = DialogUtil.createCustomDialog(QlinkRecvPrepareActivity.this,
                230, getString(R.string.qlink_talk_name), getString(R.string.qlink_connect_timeout), R.string.qlink_cancel, R.string.qlink_recv_again
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissTimeoutDialog();
                        //退出,重新接收
                        Intent intent = new Intent(QlinkRecvPrepareActivity.this, QlinkRecvDefaultActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInterface.getLoyalObs().stopWork();
                        dismissTimeoutDialog();
                        if (returnToDefault) {
                            //从小黄条进入的，返回小黄条入口页面
                            goToDefaultActivity();
                        } else {
                            finish();//其他地方进入的直接退出当前页面
                        }
                    }
                });

        timeoutDialog.show();

    }

    /**
     * 关闭超时窗口
     */
    private void dismissTimeoutDialog() {
        if (null != timeoutDialog) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }
    }

    @Override
    public boolean onBackEvent() {
        // Back is always consumed. After a failure or timeout it stops work and leaves at once;
        // while connecting it asks for confirmation through the base class's exit dialog.
        if (connectionEnded) {
            //连接已结束，取消直连并退出当前页面
            appInterface.getLoyalObs().stopWork();
            //从小黄条进入的，返回小黄条入口页面
            if (returnToDefault) {
                goToDefaultActivity();
            } else {
                finish();
            }
            return true;
        } else {
            showExitDialog(getString(R.string.qlink_exit_remind));
            return true;
        }
    }

    /**
     * The order matters. The connection is marked ended so Back exits directly, the receive state
     * is reset, the connect timer is stopped, and then any open error dialog is dismissed so the
     * new message can replace it.
     */
    protected void onConnectError(String errorMsg) {
        //标记连接已结束
        connectionEnded = true;
        appInterface.getLogicEngine().resetReceiveState();
        cancelTimeoutTimer();

        dismissErrorDialog();
        showErrorDialog(errorMsg);
    }

    /**
     * 释放超时计时器和退出对话框
     */
    private void releaseResources() {
        // Called from onDestroy and from the error dialog's exit button, so the timer and exit
        // dialog are released even before the activity is destroyed.
        cancelTimeoutTimer();
        dismissDialog();
    }

}
