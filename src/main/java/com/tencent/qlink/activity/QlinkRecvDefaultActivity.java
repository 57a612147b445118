/*
 * Runs the receive-side search page: the Scan tab reads a pairing QR code with the camera, and the
 * Receive tab finds nearby senders on Wi-Fi and connects to one. The logic-engine listener and the
 * loyal-observer listener both feed the same UI methods. connectPeer, addConnContact and
 * delConnContact manage the one bound peer (connUin), and addContact and delContact manage the
 * list of other senders (searchedEntries). changeConnState keeps connState and the status views in
 * step, and the click, back and peer-lost handlers read connState to decide whether a connection
 * is still in progress. A timer polls Wi-Fi, and this page hands off to the prepare or transfer
 * page once a scan or an incoming file succeeds.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.av.camera.QavCameraUsage;
import com.tencent.biz.widgets.ScannerView;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.mobileqq.utils.AudioUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkPhoneStatusTools;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkCommonAnim;
import com.tencent.qlink.widget.QlinkContactView;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkRecvDefaultActivity extends QlinkBaseActivity implements ScannerView.FileDecodeListener, ScannerView.ScannerListener {
    /**
     * Wraps one discovered sender shown in contactsLayout. Entries are keyed by uin in
     * searchedEntries. addContact always sets kind to 0, and kind is only read back for logging.
     */
    class SearchedEntry {
        QlinkContactsRelativeLayout.ContactData contact;
        int kind;

        SearchedEntry(int kind, QlinkContactsRelativeLayout.ContactData contact) {
            this.kind = kind;
            this.contact = contact;
        }
    }

    /**
     * Connection states kept in connState. Only changeConnState assigns them, and the value is
     * compared against several of these sets in the click, back and onUsersLost handlers.
     */
    static final int STATE_AWAIT_SEND = 2;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTION_LOST = 8;
    static final int STATE_CONNECT_FAILED = 3;
    static final int STATE_DISCONNECTED = 5;
    static final int STATE_IDLE = 0;
    static final int STATE_PAIRING = 4;
    static final int STATE_PEER_BUSY = 6;
    static final int STATE_PEER_LEFT = 7;
    static final int STATE_RECEIVING = 9;
    private static String TAG = "QlinkRecvDefaultActivity";
    private TextView backButton;
    private TextView backToScanText;
    private QlinkContactsRelativeLayout contactsLayout;
    private QlinkContactView peerView;
    private QlinkCommonAnim waitAnim;
    private TextView wifiEnableText;
    private ProgressBar progressBar;
    private TextView loadingText;
    private TextView hintText;
    private TextView wifiTipText;
    private TextView nearbyText;
    private TextView stateText;
    private RelativeLayout stateLayout;
    private LinearLayout contentLayout;
    private RelativeLayout nearbyLayout;
    private RelativeLayout scanLayout;
    private RelativeLayout receiveLayout;
    private RelativeLayout scanHintLayout;
    private RelativeLayout receiveTab;
    private TextView receiveTabText;
    private TextView receiveTabIcon;
    private RelativeLayout scanTab;
    private TextView scanTabText;
    private TextView scanTabIcon;
    private RelativeLayout scanOverlay;
    private TextView cameraTipText;
    private QQCustomDialog exitDialog;
    private ScannerView scannerView;
    /**
     * Cached view-finder rectangle. getScanRect builds it once, the first time scanStartTask runs
     * after layout, and reuses it after that, so later size changes are not picked up.
     */
    private Rect scanRect;
    private int scanOffset;
    /**
     * Bounds in pixels for the square scan side. getScanRect clamps the side to these, but never
     * lets it exceed the space that is actually available.
     */
    private static final int MIN_SCAN_SIZE = 200;
    private static final int MAX_SCAN_SIZE = 640;
    /**
     * Set once scanStartTask has opened the camera. After that, onResume reopens the camera, and
     * later Scan-tab clicks skip the delayed start.
     */
    private boolean scanning = false;
    private boolean scanMode = false;
    private boolean cameraReady = false;
    private int connState = STATE_IDLE;
    /**
     * Uin of the peer shown in peerView; 0 means no peer is bound. addConnContact sets it,
     * delConnContact clears it, and onPairingRequest may adopt the incoming uin when it is 0.
     */
    private long connUin;
    // peers that left while a connection with them was still in progress
    private Set<Long> pendingRemovals = new HashSet<>();

    private boolean colorsApplied = false;
    /**
     * Senders listed on the Receive tab, keyed by uin. The peer bound in peerView is kept out of
     * this map while it is bound; connectPeer moves uins between the two.
     */
    private HashMap<Long, SearchedEntry> searchedEntries = new HashMap<>();
    private String pendingUin;
    private String pendingNick;
    private boolean recvStarted = false;
    /**
     * True only when the transfer page was started while the app ran in the background; onForeground
     * then finishes this page as well.
     */
    private boolean inTransferPage = false;
    private Timer wifiCheckTimer = null;
    /**
     * Last Wi-Fi state seen by the timer. It starts true, as the page opens showing the loading
     * view, so a Wi-Fi that is already off counts as a change on the first tick.
     */
    private boolean wifiEnabled = true;
    /**
     * True when the current connection was started by onUsersFound rather than a tap;
     * changeConnState shows different texts in that case.
     */
    private boolean autoConnect = false;

    /**
     * Routes both a dialog button click and a dialog cancel to the single onDismissAction, so one
     * listener object can be passed to setPositiveButton and to setOnCancelListener.
     */
    public static abstract class QQDialogCancelListener implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener {
        protected QQDialogCancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            onDismissAction();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            onDismissAction();
        }

        public abstract void onDismissAction();
    }

    /**
     * Listeners are registered before initViews and auto-discovery. Discovery starts only after
     * the views are bound, because engine callbacks write straight into those views.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentViewNoTitle(2131428657);

        leftView.setText(2131697591);

        initTitleBar();

        appInterface.getLogicEngine().addObserver(engineListener);
        appInterface.getLoyalObs().addObserver(loyalListener);
        appInterface.getLoyalObs().setInSearchPage(true);

        initViews();

        // Starts the search whose results arrive through engineListener.onUsersFound and
        // onUsersLost.
        appInterface.getLogicEngine().startForAutoDiscover();

        // 1500 ms is used both as the first delay and as the period, so the first Wi-Fi check
        // happens 1.5 s after creation.
        startWifiCheckTimer(1500);
    }

    /**
     * When the status bar is translucent, inflates the layout by hand so the background can be
     * stretched under the status bar and the two tab buttons moved below it. Otherwise the base
     * class handles the layout.
     */
    @Override
    public void setContentViewNoTitle(int layoutResID) {
        if (mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            mDensity = getResources().getDisplayMetrics().density;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View parent = LayoutInflater.from(this).inflate(layoutResID, null, false);
            int top = ImmersiveUtils.getStatusBarHeight(QlinkRecvDefaultActivity.this);
            ImageView imageView = (ImageView) parent.findViewById(2131231424);

            // stretch the background under the translucent status bar and push the tabs below it
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Example with a 72 px status bar: a background with topMargin 0 and height 400
            // becomes topMargin -72 and height 472, so its bottom edge stays where it was. A tab
            // with topMargin 20 moves down to 92.
            lParams.topMargin = lParams.topMargin - top;
            lParams.height += top;
            imageView.setLayoutParams(lParams);
            imageView.invalidate();
            RelativeLayout recvTabBtn = (RelativeLayout) parent.findViewById(2131238312);
            RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) recvTabBtn.getLayoutParams();
            lParams2.topMargin = lParams2.topMargin + top;
            recvTabBtn.setLayoutParams(lParams2);
            recvTabBtn.invalidate();
            RelativeLayout scanTabBtn = (RelativeLayout) parent.findViewById(2131238962);
            lParams2 = (RelativeLayout.LayoutParams) scanTabBtn.getLayoutParams();
            lParams2.topMargin = lParams2.topMargin + top;
            scanTabBtn.setLayoutParams(lParams2);
            scanTabBtn.invalidate();

            // setContentView and init are only called on this branch, because the other branch
            // leaves both to the base class's setContentViewNoTitle.
            setContentView(parent, false);
            init(getIntent());


        } else {
            super.setContentViewNoTitle(layoutResID);
        }
    }

    /**
     * Binds the views and wires every click handler, then sets the Receive-tab look and the idle
     * state. The final performClick on the Scan tab overrides that look, so the page opens in scan
     * mode.
     */
    private void initViews() {
        ((TextView) findViewById(2131234902)).setText(2131697559);

        receiveLayout = (RelativeLayout) findViewById(2131231252);
        progressBar = (ProgressBar) findViewById(2131238526);
        loadingText = (TextView) findViewById(2131231256);
        contactsLayout = (QlinkContactsRelativeLayout) findViewById(2131231251);
        peerView = (QlinkContactView) findViewById(2131232418);
        wifiTipText = (TextView) findViewById(2131233302);
        wifiEnableText = (TextView) findViewById(2131238159);
        stateText = (TextView) findViewById(2131238989);
        stateLayout = (RelativeLayout) findViewById(2131231250);
        waitAnim = (QlinkCommonAnim) findViewById(2131232412);
        hintText = (TextView) findViewById(2131235884);
        receiveTab = (RelativeLayout) findViewById(2131231253);
        receiveTabText = (TextView) findViewById(2131231255);
        receiveTabIcon = (TextView) findViewById(2131231254);

        wifiEnableText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is an Integer that only the Wi-Fi timer sets, to 1, when it shows this
                // button. The click hides the tip and turns Wi-Fi on, and the timer's next tick
                // reacts to the change.
                int tag = (Integer) wifiEnableText.getTag();
                if (1 == tag) {
                    wifiEnableText.setVisibility(View.INVISIBLE);
                    wifiTipText.setVisibility(View.INVISIBLE);
                    QlinkWifiSupplicant.setWifiEnabled(true);
                }
            }
        });

        nearbyLayout = (RelativeLayout) findViewById(2131233651);
        scanLayout = (RelativeLayout) findViewById(2131230757);
        nearbyText = (TextView) findViewById(2131233652);
        // Opens the list of nearby senders in place of the scan area. backToScanText is only made
        // visible here and hidden again in delConnContact.
        nearbyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLayout.setVisibility(View.GONE);
                nearbyLayout.setVisibility(View.VISIBLE);
                backToScanText.setVisibility(View.VISIBLE);

                QlinkProxyForQQ.getInstance().reportAction("0X8005CCA", 1);
            }
        });
        backToScanText = (TextView) findViewById(2131233939);
        backToScanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearbyLayout.setVisibility(View.GONE);
                scanLayout.setVisibility(View.VISIBLE);
            }
        });
        nearbyLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
        nearbyText.setVisibility(View.GONE);

        backButton = (TextView) findViewById(2131238957);

        contentLayout = (LinearLayout) findViewById(2131236041);

        this.contentLayout.setVisibility(View.GONE);
        scanHintLayout = (RelativeLayout) findViewById(2131238400);
        scanTab = (RelativeLayout) findViewById(2131238401);
        scanTabText = (TextView) findViewById(2131238404);
        scanTabIcon = (TextView) findViewById(2131238403);
        scanOverlay = (RelativeLayout) findViewById(2131238402);
        cameraTipText = (TextView) findViewById(2131239021);
        scannerView = (ScannerView) findViewById(2131238437);
        scannerView.setScanListener(this);
        scannerView.setFileDecodeListener(this);
        scanOffset = getResources().getDimensionPixelOffset(2131101424);

        // Switches to the Receive tab: the camera overlay and the scan hint are hidden, and each
        // tab's clickable flag is swapped so only the inactive tab responds. scanMode=false also
        // changes what onDestroy does.
        receiveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanMode = false;
                scanOverlay.setVisibility(View.GONE);
                receiveLayout.setVisibility(View.VISIBLE);
                receiveTab.setClickable(false);
                receiveTabText.setVisibility(View.VISIBLE);
                receiveTabIcon.setVisibility(View.GONE);
                receiveTab.setBackgroundResource(2131168716);
                scanHintLayout.setVisibility(View.GONE);
                scanTab.setClickable(true);
                scanTabText.setVisibility(View.GONE);
                scanTabIcon.setVisibility(View.VISIBLE);
                scanTab.setBackgroundResource(2131168717);
                contentLayout.setBackgroundColor(getResources().getColor(2131034889));


                QlinkProxyForQQ.getInstance().reportAction("0X8005CC9", 1);
            }
        });
        // Switches to the Scan tab. The camera start is posted 200 ms later through scanStartTask,
        // which bails out if the user has already switched back; once scanning is true, the
        // overlay and the delayed start are skipped.
        scanTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanMode = true;
                receiveLayout.setVisibility(View.GONE);
                receiveTab.setClickable(true);
                receiveTabText.setVisibility(View.GONE);
                receiveTabIcon.setVisibility(View.VISIBLE);
                receiveTab.setBackgroundResource(2131168715);
                scanHintLayout.setVisibility(View.VISIBLE);
                scanTab.setClickable(false);
                scanTabText.setVisibility(View.VISIBLE);
                scanTabIcon.setVisibility(View.GONE);
                scanTab.setBackgroundResource(2131168718);
                contentLayout.setBackgroundColor(getResources().getColor(2131035365));

                cameraTipText.setText("请扫描对方发文件时生成的二维码");


                if (!scanning) {
                    scanOverlay.setVisibility(View.VISIBLE);
                    scannerView.postDelayed(scanStartTask, 200);
                }

                QlinkProxyForQQ.getInstance().reportAction("0X8005CC8", 1);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackEvent();
            }
        });

        // Initial Receive-tab look. It is set up so that both tabs start in a consistent state
        // before performClick switches to Scan.
        receiveTab.setClickable(false);
        receiveTabText.setVisibility(View.VISIBLE);
        receiveTabIcon.setVisibility(View.GONE);
        receiveTab.setBackgroundResource(2131168716);

        scanTab.setClickable(true);
        scanTabText.setVisibility(View.GONE);
        scanTabIcon.setVisibility(View.VISIBLE);
        scanTab.setBackgroundResource(2131168717);

        scanOverlay.setVisibility(View.GONE);

        // Tapping a listed sender connects to it. A tap on the bound peer is ignored while it is
        // connecting, paired, awaiting a send or receiving, so an in-progress connection is never
        // restarted; in the failed states the tap reconnects.
        contactsLayout.setContactViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkProxyForQQ.getInstance().reportAction("0X8005CCB", 1);
                QlinkContactsRelativeLayout.ContactData contactData = (QlinkContactsRelativeLayout.ContactData) v.getTag();
                long uin = contactData.getUin();
                if (uin == connUin && (STATE_CONNECTING == connState || STATE_AWAIT_SEND == connState ||
                        STATE_PAIRING == connState || STATE_RECEIVING == connState)) {
                    return;
                }

                nearbyLayout.setVisibility(View.GONE);
                scanLayout.setVisibility(View.VISIBLE);
                autoConnect = false;
                connectPeer(uin);
            }
        });

        // Retries the bound peer. changeConnState makes peerView clickable only in the failed or
        // lost states, and only when connUin is non-zero.
        peerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkProxyForQQ.getInstance().reportAction("0X8005CCE", 1);
                autoConnect = false;

                connectPeer(connUin);

            }
        });
        // Stays unclickable until a failed state with a bound peer enables it.
        peerView.setClickable(false);
        peerView.setDefaultPortrait();
        changeConnState(STATE_IDLE);

        showLoadingView();

        // Runs the Scan-tab handler, which sets scanMode and posts scanStartTask.
        scanTab.performClick();
    }

    /**
     * Engine observers are removed before super.onDestroy, so no callback touches views after this
     * point. The search-page flag is cleared only when the page is left on the Receive tab.
     */
    @Override
    public void onDestroy() {
        waitAnim.stop();
        appInterface.getLogicEngine().deleteObserver(engineListener);
        appInterface.getLoyalObs().deleteObserver(loyalListener);
        scannerView.closeCamera();

        stopWifiCheckTimer();

        if (!scanMode) {
            appInterface.getLoyalObs().setInSearchPage(false);
        }

        super.onDestroy();
    }

    /**
     * Binds uin as the current peer and starts connecting. Example: with connUin=111, tapping 222
     * removes 222 from the list, binds 222, puts 111 back in the list, and connects to 222. When
     * uin is 0, addConnContact does nothing, so the old connUin is used for connect.
     */
    private void connectPeer(long uin) {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: connectPeer: " + uin + " before:" + connUin);
        peerView.setTips(null, false);

        // Saved before addConnContact overwrites connUin, so the previous peer can be returned to
        // the list.
        long beforeConn = connUin;
        delContact(uin);
        addConnContact(uin);
        if (beforeConn != uin) {
            addContact(beforeConn);
        }

        changeConnState(STATE_CONNECTING);
        appInterface.getLogicEngine().connect(connUin);
    }

    /**
     * Stores the state and updates the status text and waiting animation. The text depends on
     * autoConnect: a peer picked by auto-discovery gets discovery wording instead of connect
     * wording. Every call first resets peerView to no tip and unclickable.
     */
    private void changeConnState(int state) {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: changeConnState:" + connState + "->" + state);
        connState = state;

        switch (state) {
            case STATE_IDLE:
                stateLayout.setVisibility(View.INVISIBLE);
                waitAnim.stop();
                waitAnim.setVisibility(View.GONE);

                break;
            case STATE_CONNECTING: {
                stateLayout.setVisibility(View.VISIBLE);
                if (!autoConnect) {
                    stateText.setText("连接中...");
                    waitAnim.setVisibility(View.VISIBLE);
                    waitAnim.start();
                } else {
                    stateText.setText("发现好友，等待对方发送");
                }
            }
            break;
            case STATE_PAIRING:
            case STATE_AWAIT_SEND: {
                stateLayout.setVisibility(View.VISIBLE);
                if (!autoConnect) {
                    stateText.setText("等待对方发送");
                } else {
                    stateText.setText("发现好友，等待对方发送");
                }

                waitAnim.stop();
                waitAnim.setVisibility(View.GONE);
            }
            break;

            case STATE_CONNECT_FAILED:
            case STATE_PEER_LEFT: {
                stateLayout.setVisibility(View.VISIBLE);
                if (!autoConnect) {
                    stateText.setText("连接失败");
                } else {
                    stateText.setText("对方离开");
                }
                peerView.setClickable(true);
                waitAnim.stop();
                waitAnim.setVisibility(View.GONE);
                break;
            }
            case STATE_DISCONNECTED:
            case STATE_CONNECTION_LOST: {
                stateLayout.setVisibility(View.VISIBLE);
                if (!autoConnect) {
                    stateText.setText("连接断开");
                } else {
                    stateText.setText("对方离开");
                }
                waitAnim.stop();
                waitAnim.setVisibility(View.GONE);
                break;
            }
            case STATE_PEER_BUSY: {
                stateLayout.setVisibility(View.VISIBLE);
                stateText.setText("对方忙碌");
                waitAnim.stop();
                waitAnim.setVisibility(View.GONE);
                break;
            }
            case STATE_RECEIVING: {
                stateLayout.setVisibility(View.VISIBLE);
                if (!autoConnect) {
                    stateText.setText("开始收文件");
                } else {
                    stateText.setText("发现好友，等待对方发送");
                }
                waitAnim.stop();
                waitAnim.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }

        // This reset also cancels the clickable flag set in the failed case above; only the check
        // below turns it back on.
        peerView.setTips(null, false);
        peerView.setClickable(false);

        // In any failed or lost state with a bound peer, peerView shows a retry tip and accepts
        // taps.
        if (connState == STATE_DISCONNECTED ||
                connState == STATE_CONNECTION_LOST ||
                connState == STATE_CONNECT_FAILED ||
                connState == STATE_PEER_LEFT) {

            if (0 != connUin) {
                peerView.setTips("点击重试", false);
                peerView.setClickable(true);
            }

            // A peer that left while its connection was in progress was held in pendingRemovals by
            // onUsersLost. Now that the connection has ended, it is unbound.
            if (pendingRemovals.contains(connUin)) {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: is failed delConnContact:" + connUin);
                pendingRemovals.remove(connUin);
                delConnContact();
            }
        }
    }

    private void hideLoadingView() {
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showLoadingView() {
        wifiTipText.setVisibility(View.INVISIBLE);
        wifiEnableText.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Binds uin to peerView and hides the loading, Wi-Fi and hint views. uin 0 is ignored, which
     * leaves connUin unchanged. The nick comes from the logic engine, and the uin text is used
     * when it is null or equal to the uin.
     */
    private void addConnContact(long uin) {
        if (0 == uin) {
            return;
        }
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: addConnContact " + uin);


        hideLoadingView();
        wifiTipText.setVisibility(View.INVISIBLE);
        wifiEnableText.setVisibility(View.INVISIBLE);
        hintText.setVisibility(View.GONE);

        connUin = uin;
        peerView.setBoundCircle(2131034893, 5);
        String suin = String.valueOf(connUin);

        String nick = appInterface.getLogicEngine().getPeerNick(connUin);
        if (nick == null || nick.equalsIgnoreCase(suin)) {
            peerView.setNick(suin);
        } else {
            peerView.setNick(nick);
        }

        // Requests user info. Any update arrives later through loyalListener.onUserInfoChanged and
        // refreshContactNick.
        QlinkProxyForQQ.getInstance().getUserInfo(suin);

        // The default portrait is set first. A cached head path replaces it at once; otherwise an
        // async fetch is started, and its result comes back through onHeadPathChanged to
        // refreshContactHead.
        peerView.setDefaultPortrait();
        String headpath = appInterface.getLoyalObs().getContactHead(suin);
        if (headpath == null) {
            appInterface.getLoyalObs().fetchAvatarAsync(suin);
        } else {
            peerView.setPortrait(headpath);
        }
    }

    /**
     * Unbinds the peer and sets connUin to 0. With no other senders left, the page returns to the
     * loading view; otherwise it opens the nearby list with the count of senders and hides the
     * back-to-scan link, so a sender has to be picked.
     */
    private void delConnContact() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: delConnContact ");

        waitAnim.stop();
        waitAnim.setVisibility(View.GONE);
        this.stateLayout.setVisibility(View.INVISIBLE);
        connUin = 0L;

        if (searchedEntries.size() == 0) {
            hintText.setVisibility(View.GONE);
            this.stateLayout.setVisibility(View.INVISIBLE);
            nearbyText.setText("");
            nearbyText.setVisibility(View.GONE);
            showLoadingView();
        } else {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText("请点击查看附近其他发送方");
            nearbyText.setVisibility(View.VISIBLE);
            nearbyText.setText("查看附近其他发送方(" + searchedEntries.size() + "人)");
            scanLayout.setVisibility(View.GONE);
            nearbyLayout.setVisibility(View.VISIBLE);
            backToScanText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a sender to the list, ignoring uin 0. A uin already present is not added twice, but the
     * count text and hint are refreshed on every call. A nick other than the uin is also written
     * back to the loyal observer.
     */
    private void addContact(long uin) {
        if (0 == uin) {
            return;
        }
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: addContact: " + uin);

        hideLoadingView();
        wifiTipText.setVisibility(View.INVISIBLE);
        wifiEnableText.setVisibility(View.INVISIBLE);

        // The avatar fetch is started only after the entry has been put in the map, so
        // refreshContactHead can find the entry when the path arrives.
        if (!searchedEntries.containsKey(uin)) {
            String suin = String.valueOf(uin);
            QlinkContactsRelativeLayout.ContactData contactData = new QlinkContactsRelativeLayout.ContactData();
            contactData.setUin(uin);

            String nick = appInterface.getLoyalObs().getNick(suin);
            if (nick == null || nick.equalsIgnoreCase(suin)) {
                contactData.setNick(suin);
            } else {
                contactData.setNick(nick);
                appInterface.getLoyalObs().setNick(suin, nick);
            }

            String headpath = appInterface.getLoyalObs().getContactHead(suin);
            boolean checkHead = false;
            if (headpath == null) {
                checkHead = true;
            } else {
                checkHead = false;
                contactData.setHeadPath(headpath);
            }

            contactsLayout.showContact(contactData);
            searchedEntries.put(uin, new SearchedEntry(0, contactData));

            contactsLayout.setTips("点击头像选择发送方");

            QlinkProxyForQQ.getInstance().getUserInfo(suin);

            if (checkHead) {
                appInterface.getLoyalObs().fetchAvatarAsync(suin);
            }
        }
        // Example: with two entries, the label reads the nearby-senders text followed by "(2人)".
        // The hint asking the user to pick a sender is shown only when no peer is bound.
        nearbyText.setVisibility(View.VISIBLE);
        nearbyText.setText("查看附近其他发送方(" + searchedEntries.size() + "人)");
        if (0 == connUin) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText("请点击查看附近其他发送方");
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a sender from the list. An unknown uin is only logged, and the label and layouts are
     * still updated. When the list becomes empty the scan area is restored, and the loading view
     * comes back only if no peer is bound either.
     */
    private void delContact(long uin) {

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: delContact " + uin);

        SearchedEntry entry = searchedEntries.remove(uin);
        if (null != entry) {
            contactsLayout.removeContact(uin);
        } else {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: no viewinfo of " + uin);
        }


        if (searchedEntries.size() == 0) {
            contactsLayout.setTips("");
            nearbyText.setText("");
            nearbyText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            nearbyLayout.setVisibility(View.GONE);
            scanLayout.setVisibility(View.VISIBLE);
            if (0 == connUin) {
                stateLayout.setVisibility(View.INVISIBLE);
                showLoadingView();
            }
        } else {
            nearbyText.setVisibility(View.VISIBLE);
            nearbyText.setText("查看附近其他发送方(" + searchedEntries.size() + "人)");
        }
    }

    /**
     * Clears the bound peer and every listed sender; the Wi-Fi timer calls this when Wi-Fi goes
     * off. delConnContact runs while the map may still hold entries, and the label, tips and
     * loading view are then reset to match the empty list.
     */
    private void delAllContacts() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: delAllContacts");

        delConnContact();
        for (Long uin : searchedEntries.keySet()) {
            contactsLayout.removeContact(uin);
        }
        searchedEntries.clear();
        nearbyText.setText("");
        nearbyText.setVisibility(View.GONE);
        contactsLayout.setTips("");
        hintText.setVisibility(View.GONE);
        showLoadingView();
    }

    /**
     * Updates the displayed nick for the bound peer and for the matching list entry. A null value,
     * or a nick equal to the uin text, which is the placeholder, is ignored. suin must parse as a
     * long.
     */
    private void refreshContactNick(String suin, String nick) {
        if (suin == null || nick == null) {
            return;
        }

        if (suin.equalsIgnoreCase(nick)) {
            return;
        }

        long uin = Long.valueOf(suin);
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactNick uin:" + uin + " nick:" + nick);
        if (uin == connUin) {
            peerView.setNick(nick);
        }

        if (searchedEntries.containsKey(uin)) {
            SearchedEntry e = searchedEntries.get(uin);
            int key = e.kind;
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactNick. key:" + key + " uin:" + uin);
            if (null != nick) {
                e.contact.setNick(nick);
                contactsLayout.refreshContacts();
            } else {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactNick uin:" + uin + " nick=nlll");
            }
        } else {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactNick no find in mSearchedUin2Key. uin:" + uin);
        }
    }

    /**
     * Applies a new avatar path only if the file exists, both to peerView when it is the bound
     * peer and to the matching list entry. Paths for unknown uins are logged and dropped.
     */
    private void refreshContactHead(String suin, String headPath) {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactHead " + QlinkAppUtil.identityString(suin) + " path:" + headPath);
        if (FileUtil.fileExists(headPath)) {
            long uin = Long.valueOf(suin);
            if (uin == connUin) {
                peerView.setPortrait(headPath);
            }

            if (searchedEntries.containsKey(uin)) {
                SearchedEntry e = searchedEntries.get(uin);
                int key = e.kind;
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactHead. key:" + key + " uin:" + uin);
                e.contact.setHeadPath(headPath);
                contactsLayout.refreshContacts();
            } else {
                QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactHead no find in mSearchedUin2Key. uin:" + uin);
            }
        } else {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: refreshContactHead path is err ");
        }
    }

    @Override
    public boolean onBackEvent() {
        // Exit needs confirmation while connecting, paired, waiting or receiving.
        if (STATE_AWAIT_SEND == connState || STATE_CONNECTING == connState ||
                STATE_PAIRING == connState || STATE_RECEIVING == connState) {
            showExitDialog();
        } else {
            appInterface.getLoyalObs().stopWork();
            goToDefaultActivity();
        }
        return true;
    }

    /**
     * Every back key is routed to onBackEvent and consumed. Other keys return false without
     * calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackEvent();
            return true;
        }
        return false;
    }

    /**
     * Camera callbacks that arrive while the page is finishing or not resumed are dropped, because
     * onPause has already closed the camera.
     */
    public void onCameraReady() {
        if (isFinishing() || !isResume()) {
            return;
        }

        this.scanOverlay.setVisibility(View.GONE);
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: QlinkScanerView onCameraReady");
        cameraReady = true;
        scannerView.startScan();
    }

    /**
     * The tip text is changed but the overlay is left as it is, and no retry is started here.
     */
    public void onCameraError() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: QlinkScanerView onCameraError");
        cameraTipText.setText(2131698668);
    }

    /**
     * A decoded frame goes to handleScanResult, which either leaves the page or shows a dialog
     * that restarts scanning.
     */
    public void onScanSucceed(String data) {
        if (isFinishing() || !isResume()) {
            return;
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: QlinkScanerView onScanSucceed result:" + data);
        handleScanResult(data);
    }

    /**
     * Scanning restarts immediately after each failed frame, so the scan keeps looping until it
     * succeeds or the page pauses.
     */
    public void onScanFailed() {
        if (isFinishing() || !isResume()) {
            return;
        }

        scannerView.startScan();
    }

    public void onDecodeSucceed(String result) {
        if (isFinishing() || !isResume()) {
            return;
        }
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: QlinkScanerView onDecodeSucceed");
        handleScanResult(result);
    }

    /**
     * Shown when a decode fails. Both the positive button and a cancel reopen the camera through
     * one QQDialogCancelListener.
     */
    public void onDecodeFailed() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: QlinkScanerView onDecodeFailed");

        QQCustomDialog dialog = DialogUtil.createDialog(this, 230);
        dialog.setMessage(2131699739);
        QQDialogCancelListener listener = new QQDialogCancelListener() {
            @Override
            public void onDismissAction() {
                scannerView.openCamera();
            }
        };
        dialog.setPositiveButton(2131693716, listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
    }

    /**
     * Computes the centred square view finder once. The height is reduced by scanOffset plus 60
     * dp, the side is 5/7 of the smaller dimension clamped to 200..640, and the tip text is sized
     * to fill the space above the square.
     */
    protected Rect getScanRect() {
        if (scanRect == null) {
            int w = scannerView.getWidth();
            int h = scannerView.getHeight();
            int tipHeight = cameraTipText.getHeight();
            double d = getResources().getDisplayMetrics().density * 60.0f;
            // height left for the view finder
            h -= scanOffset + (int) (d + 0.5d);
            // Example: a 1080×1600 view at density 3 with scanOffset 100 gives h = 1600 − (100 +
            // 180) = 1320, size 1080 and r = 771, clamped to 640. Then left = 220, top = 340, and
            // the rect is (220, 440, 860, 1080). With size 250, r = 178 becomes min(250, 200) =
            // 200.
            int size = Math.min(w, h);
            int r = (size * 5) / 7;
            if (r < MIN_SCAN_SIZE) {
                r = Math.min(size, MIN_SCAN_SIZE);
            } else if (r > MAX_SCAN_SIZE) {
                r = MAX_SCAN_SIZE;
            }
            int left = (w - r) / 2;
            int top = (h - r) / 2;
            // When the tip is taller than the space above the square, the square moves down to
            // just below the tip if it still fits within h. If it does not fit, the tip is hidden
            // instead.
            if (tipHeight > top) {
                if (tipHeight <= h - r) {
                    top = tipHeight;
                } else {
                    cameraTipText.setVisibility(View.GONE);
                }
            }
            cameraTipText.setHeight(top);
            // The square is placed scanOffset lower than the space it was centred in.
            scanRect = new Rect(left, top + scanOffset, left + r, (top + r) + scanOffset);
        }
        return scanRect;
    }

    /**
     * The camera is reopened only when a scan session was started earlier. The first opening is
     * left to scanStartTask.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (scanning) {
            scannerView.openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.closeCamera();
        cameraReady = false;
    }

    /**
     * Only content with the expected prefix is handled. A parse failure or an unknown device type
     * shows an error dialog whose button restarts scanning. Device type "2" and device type "1"
     * each open the prepare page, with different setup, and then finish this page.
     */
    protected void handleScanResult(String content) {
        content = content.trim();
        if (content.startsWith("qqf2f://qf/")) {
            // The success sound plays only when no call is active and the phone is neither silent
            // nor on vibrate.
            if (!(!QlinkPhoneStatusTools.isCallIdle(appInterface.getApp()) || QlinkPhoneStatusTools.isSilentMode(appInterface.getApp()) || QlinkUtil.isVibrateMode(appInterface.getApp()))) {
                AudioUtil.playSound(2131623961, false);
            }

            QlinkHelper.QRScanInfo scanResult = QlinkHelper.parseQRScanInfo(content);
            if (null == scanResult) {
                DialogUtil.createCustomDialog(this, 230, getString(2131697570), getString(2131697653), 2131697552, 2131697552, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        scannerView.startScan();
                        dialogInterface.dismiss();
                    }
                }, null).show();
            } else {
                // pairKey must parse as an int, because it is converted before the device type is
                // checked.
                int key = Integer.valueOf(scanResult.pairKey);
                // Type "2" passes on the SSID taken from the QR code and hands the logic engine
                // over to that peer.
                if ("2".equalsIgnoreCase(scanResult.deviceType)) {

                    appInterface.getLogicEngine().stopForNext(Long.valueOf(scanResult.peerUin));

                    Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
                    intent.putExtra("string_from", 17);
                    intent.putExtra("_DEVICE_", 0);
                    intent.putExtra("_PEER_UIN_", scanResult.peerUin);
                    intent.putExtra("_PEER_NICK_", scanResult.peerNick);
                    intent.putExtra("_SSID_", scanResult.ssid);
                    intent.putExtra("_PAIR_KEY_", key);

                    intent.putExtra("_FROM_QLINK_START_", true);

                    startActivity(intent);
                    overridePendingTransition(0, 0);

                    finish();
                } else if ("1".equalsIgnoreCase(scanResult.deviceType)) {


                    // Type "1" stops the processor and builds its own SSID instead of reading one
                    // from the code.
                    appInterface.getLogicEngine().stopProcessor();

                    Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
                    intent.putExtra("string_from", 17);
                    intent.putExtra("_DEVICE_", 1);
                    intent.putExtra("_PEER_UIN_", scanResult.peerUin);
                    intent.putExtra("_PEER_NICK_", scanResult.peerNick);

                    String name = QdPandora.getModel();
                    // The SSID is "QQ_" plus the first two characters of the device model, or the
                    // whole model if it is shorter, plus "_" and the encoded account uin. For a
                    // model "AB123" it starts with "QQ_AB_".
                    String ssid = "QQ_" + name.substring(0, name.length() < 2 ? name.length() : 2) + "_" + QlinkUtil.encodeUinKey(appInterface.getLongAccountUin());
                    intent.putExtra("_SSID_", ssid);
                    intent.putExtra("_PAIR_KEY_", key);

                    intent.putExtra("_FROM_QLINK_START_", true);

                    startActivity(intent);
                    overridePendingTransition(0, 0);

                    finish();
                } else {
                    DialogUtil.createCustomDialog(this, 230, getString(2131697570), getString(2131697653), 2131697552, 2131697552, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            scannerView.startScan();
                            dialogInterface.dismiss();
                        }
                    }, null).show();
                }
            }
        } else {
            DialogUtil.createCustomDialog(this, 230, getString(2131697590), getString(2131697639), 2131697552, 2131697552, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    scannerView.startScan();
                    dialogInterface.dismiss();
                }
            }, null).show();
        }
    }

    // opens the camera for scanning unless it is busy elsewhere
    protected Runnable scanStartTask = new Runnable() {
        @Override
        public void run() {
            // The task runs 200 ms after a Scan-tab click. It does nothing if the Receive tab was
            // chosen in the meantime.
            if (!scanMode) {
                return;
            }

            if (scanning) {
                scanOverlay.setVisibility(View.GONE);
            } else {
                // If another user holds the camera, a tip is shown and scanning stays false, so a
                // later Scan-tab click tries again.
                if (QavCameraUsage.isCameraInUse(BaseApplicationImpl.getContext())) {
                    if (!scanning) {
                        contentLayout.setBackgroundColor(getResources().getColor(2131034889));
                    }
                    cameraTipText.setText("摄像头被占用，请稍候");

                    scanOverlay.setVisibility(View.GONE);
                    return;
                }

                // scanning is set before the camera opens so that onResume reopens the camera
                // after any later pause.
                scanning = true;

                Rect rect = getScanRect();
                scannerView.setViewFinder(rect.left, rect.top, rect.right, rect.bottom);
                scannerView.openCamera();
            }
        }
    };

    /**
     * Polls Wi-Fi every delay ms on a Timer thread and reacts only when the state changes. View
     * updates are posted to the UI thread, since the timer thread cannot touch views.
     */
    private void startWifiCheckTimer(long delay) {
        if (wifiCheckTimer != null) {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: start wifiCheckTimer, but wifiCheckTimer is not nul");
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, " UI_LOG: startwifiCheckTimer. interval:" + delay);

        wifiCheckTimer = new Timer();
        wifiCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final boolean enabled = QlinkWifiSupplicant.isWifiEnabled();
                // wifiEnabled starts true, so a Wi-Fi that is already off counts as a change on
                // the first tick.
                if (wifiEnabled != enabled) {
                    wifiEnabled = enabled;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (enabled) {
                                wifiTipText.setVisibility(View.INVISIBLE);
                                wifiEnableText.setVisibility(View.INVISIBLE);
                                if (connUin == 0 && searchedEntries.size() == 0) {
                                    showLoadingView();
                                }
                            } else {
                                // Wi-Fi off: every sender and the bound peer are dropped. The
                                // enable button is then shown with tag 1, which its click listener
                                // requires before it turns Wi-Fi back on.
                                delAllContacts();
                                hideLoadingView();
                                wifiTipText.setVisibility(View.VISIBLE);
                                wifiEnableText.setVisibility(View.VISIBLE);
                                wifiEnableText.setTag(1);
                                wifiEnableText.setText("开启WiFi");
                                wifiTipText.setText("WiFi未开启将无法搜索，请开启");
                            }
                        }
                    });
                }
            }
        }, delay, delay);
    }

    /**
     * Safe to call more than once: the field is cleared after cancel, so a second call does
     * nothing.
     */
    private void stopWifiCheckTimer() {
        if (wifiCheckTimer != null) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: stopWifiCheckTimer");
            wifiCheckTimer.cancel();
            wifiCheckTimer = null;
        }
    }

    /**
     * Only one exit dialog exists at a time; a second back press while it is showing does nothing.
     * Confirming stops the loyal observer's work and leaves for the default page, and cancelling
     * only closes the dialog.
     */
    private void showExitDialog() {
        if (exitDialog != null) {
            return;
        }

        exitDialog = DialogUtil.createCustomDialog(this, 230, getString(2131697570), getString(2131697594), 2131697550, 2131697552, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissExitDialog();

                appInterface.getLoyalObs().stopWork();

                goToDefaultActivity();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissExitDialog();
            }
        });

        // Dismissal by any route clears the field, so the next back press can show the dialog
        // again.
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                exitDialog = null;
            }
        });

        exitDialog.show();
    }

    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }


    /**
     * Finishes this page after starting the default page. The custom transition is applied after
     * finish().
     */
    private void goToDefaultActivity() {
        startActivity(new Intent(this, QlinkDefaultActivity.class));

        finish();

        overridePendingTransition(2130771991, 2130771992);

    }

    /**
     * Receives discovery, connection, pairing and message events from the logic engine and turns
     * them into state changes and contact list updates.
     */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
        @Override
        public void onUsersFound(Set<Long> uinSet) {
            // With no peer bound, the first uin from the set is connected automatically, so the
            // set must not be empty here. The autoConnect flag switches changeConnState to its
            // discovery wording.
            if (0 == connUin) {
                long uin = uinSet.iterator().next();
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserCome autoconn" + uin);
                autoConnect = true;
                connectPeer(uin);

            }

            // A uin that shows up again is no longer held for removal. The peer just bound is
            // skipped, because connectPeer already shows it in peerView.
            for (Long uin : uinSet) {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserCome " + uin);
                pendingRemovals.remove(uin);

                if (connUin != uin) {
                    addContact(uin);
                }

            }
        }

        // Each lost uin is removed from the list. If it is the bound peer and the connection is
        // still in progress, unbinding waits in pendingRemovals until changeConnState reaches a
        // failed or lost state; otherwise it is unbound at once.
        @Override
        public void onUsersLost(Set<Long> uinSet) {
            if (null == uinSet) {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserGone uins=null");
                return;
            }

            for (Long uin : uinSet) {
                if (null == uin) {
                    QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserGone uin=null");
                    continue;
                }

                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserGone " + uin);
                delContact(uin);

                if (uin == connUin) {
                    if (STATE_AWAIT_SEND == connState || STATE_CONNECTING == connState
                            || STATE_PAIRING == connState || STATE_RECEIVING == connState) {
                        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserGone:" + connUin + " but is ing. mConnState:" + connState);
                        pendingRemovals.add(uin);
                        continue;
                    } else {
                        delConnContact();
                    }
                }
            }
        }

        // Discovery connected: the page now waits for the peer to send. A nick that differs from
        // the uin text updates the displayed name.
        @Override
        public void onDiscoverConnected(long peerUIN, String nick) {
            changeConnState(STATE_AWAIT_SEND);

            String suin = String.valueOf(peerUIN);
            if (nick != null && !nick.equalsIgnoreCase(suin)) {
                refreshContactNick(suin, nick);
            }
        }

        /**
         * @param extrasData pairing info: "_new_pair_key", "_ssid_", "_nick_"
         */
        @Override
        public void onPairingRequest(long peerUin, int command, Bundle extrasData) {
            // A pairing request binds the peer when none is bound. Requests from any other uin are
            // logged and ignored.
            if (0 == connUin) {
                connUin = peerUin;
            }

            if (connUin != peerUin) {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisposeUser:" + connUin + " peerUin is:" + peerUin);
                return;
            }

            String suin = String.valueOf(peerUin);
            int key = extrasData.getInt("_new_pair_key");
            String ssid = extrasData.getString("_ssid_");
            String nick = extrasData.getString("_nick_");

            // A pair key of 0 is rejected. Otherwise the nick is stored first, so that getNick
            // returns it when startRecv is called. The engine is then handed to this peer and
            // receiving starts with the given key and SSID.
            if (0 != key) {
                if (null != nick && !nick.equalsIgnoreCase(suin)) {
                    appInterface.getLoyalObs().setNick(suin, nick);
                }

                changeConnState(STATE_PAIRING);
                appInterface.getLogicEngine().stopForNext(connUin);
                appInterface.getLoyalObs().startRecv(String.valueOf(peerUin),
                        appInterface.getLoyalObs().getNick(String.valueOf(peerUin)), false, key, ssid);
            } else {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisposeUser pairyKey = 0");
            }
        }

        // Each of the following callbacks maps one engine event to one connection state. Note that
        // onConnectFailed maps to STATE_PEER_LEFT, while onDiscoverConnectFailed maps to
        // STATE_CONNECT_FAILED.
        @Override
        public void onDiscoverPeerBusy() {
            changeConnState(STATE_PEER_BUSY);
        }

        @Override
        public void onDiscoverConnectFailed(int errorCode) {
            changeConnState(STATE_CONNECT_FAILED);
        }

        @Override
        public void onDisconnected(long peerUin) {
            changeConnState(STATE_DISCONNECTED);
        }

        // The path is read from the loyal observer, and refreshContactHead ignores it unless the
        // file exists.
        @Override
        public void onHeadPathChanged(long peerUin) {
            String head = appInterface.getLoyalObs().getHeadPath(String.valueOf(peerUin));
            refreshContactHead(String.valueOf(peerUin), head);
        }

        @Override
        public void onDiscoverDisconnected(long peerUin) {
            changeConnState(STATE_CONNECTION_LOST);
        }

        @Override
        public void onConnectFailed(int errorCode) {
            changeConnState(STATE_PEER_LEFT);
        }


        // Connected for transfer; onMessagesReceived opens the transfer page once files arrive.
        @Override
        public void onConnected() {
            changeConnState(STATE_RECEIVING);
        }

        @Override
        public void onMessagesReceived(boolean incremental, ArrayList<QlinkMessage> messageList) {
            // Acts only on the first store change whose first stored message comes from connUin;
            // otherwise recvStarted is cleared again and a later change is checked.
            if (!recvStarted) {
                if (0 == connUin) {
                    QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: recv file. connuin = 0");
                    return;
                }
                recvStarted = true;
                String src = String.valueOf(connUin);
                String curSrc = null;
                // Example: with connUin=123 and a first stored message from 456, curSrc is "456",
                // so the check fails and recvStarted is reset to false. A null or empty store
                // leaves curSrc null, which also fails.
                List<QlinkMessage> slist = appInterface.getLogicEngine().getMessages();
                if (slist != null && slist.size() > 0) {
                    QlinkMessage msg = slist.get(0);
                    if (null != msg && 0 != msg.getPeerUin()) {
                        curSrc = String.valueOf(msg.getPeerUin());
                    }
                }

                if (!src.equalsIgnoreCase(curSrc)) {
                    QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: recv file. err2");
                    recvStarted = false;
                    return;
                }


                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: recv file. curCount:" + (null != messageList ? messageList.size() : 0) + " from:" + QlinkAppUtil.identityString(src));

                // file types 0 and 2 count as media files
                boolean bMediaFile = false;
                if (null != messageList) {
                    for (QlinkMessage msg : messageList) {
                        QlinkMessage.NBFileSendInfo fileinfo = msg.getFileInfo();
                        if (null != fileinfo) {
                            int type = FileManagerUtil.getFileType(fileinfo.getFilePath());
                            if (0 == type || 2 == type) {
                                bMediaFile = true;
                                break;
                            }
                        }
                    }
                }

                // The transfer page gets the uin string, the receive mode, and whether any
                // received file is an image or video type.
                Intent intent = new Intent(QlinkRecvDefaultActivity.this, QlinkTransferActivity.class);
                intent.putExtra("_MODE_", 0);
                intent.putExtra("_UIN_", src);
                intent.putExtra("_FROM_SEARCH_PAGE_", true);
                intent.putExtra("_RECV_MEDIAFILE_", bMediaFile);
                intent.putExtra("_FROM_QLINK_START_", true);

                // In the background this page stays alive and is finished later by onForeground; in the
                // foreground it finishes at once.
                if (appInterface.isInBackground()) {
                    QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged isBackgroundRuning set inTransPage");
                    intent.putExtra("_BACKGROUND_START_", true);
                    appInterface.getLoyalObs().setInTransPage(true);
                    inTransferPage = true;

                    startActivity(intent);
                    overridePendingTransition(2130771994, 2130771995);

                } else {
                    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: recv msg enter transfer page");
                    startActivity(intent);
                    overridePendingTransition(2130771994, 2130771995);

                    finish();
                }
            }
        }
    };

    /**
     * Gets avatar, user-info and foreground events from the loyal observer and routes them to the
     * same refresh methods the engine listener uses.
     */
    private QlinkLoyalObs.Cb loyalListener = new QlinkLoyalObs.Cb() {
        @Override
        public void onHeadPathChanged(String uin, String path) {
            // The path passed in is not used; the current head path is read from the loyal
            // observer instead.
            String suin = String.valueOf(uin);
            String headPath = appInterface.getLoyalObs().getHeadPath(suin);
            refreshContactHead(suin, headPath);
        }

        @Override
        public void onUserInfoChanged(QlAndQQInterface.UserInfo user) {
            refreshContactNick(user.uin, user.nick);
        }

        // Finishes this page only after onMessagesReceived opened the transfer page from the
        // background.
        @Override
        public void onForeground() {
            if (inTransferPage) {
                finish();
            }
        }

    };


    /**
     * The background colour is applied to three layouts on the first window focus only;
     * colorsApplied keeps later focus changes from reapplying it.
     */
    @Override
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);

        if (!colorsApplied && hasFocus) {
            colorsApplied = true;

            QlinkWaveBgRelativeLayout rLayout = (QlinkWaveBgRelativeLayout) findViewById(2131240641);
            rLayout.setBackgroundColor(getResources().getColor(2131034889));
            rLayout.invalidate();

            RelativeLayout rLayout1 = (RelativeLayout) findViewById(2131238380);
            rLayout1.setBackgroundColor(getResources().getColor(2131034889));
            rLayout1.invalidate();

            LinearLayout lLayout = (LinearLayout) findViewById(2131236041);
            lLayout.setBackgroundColor(getResources().getColor(2131034889));
            lLayout.invalidate();
        }
    }
}
