/*
 * Shared logic for the screens shown while a pairing with one peer is being prepared. onCreate
 * reads the peer's uin, nick and pair key from the launching Intent, marks the loyal observer as
 * preparing, starts the wave animation and asks for the peer's user info. A subclass then calls
 * registerObservers with its own engine listener and loyal callback. That call subscribes them,
 * fills the contact card through showPeer and runs startConnect. Later results go to
 * updateNick and updatePortrait, which apply only to the current peer. onDestroy undoes the
 * subscriptions, the preparing flag, any pending timeout and the exit dialog, while the back key
 * and the exit dialog end the screen.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.qlink.R;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.widget.QlinkCommonAnim;
import com.tencent.qlink.widget.QlinkContactView;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlAndQQInterface;

public abstract class QlinkBasePrepareActivity extends QlinkBaseActivity {

    private static String logTag = "QlinkBasePrepareActivity";

    protected String peerUin;
    protected String peerNick;
    protected int pairKey;
    protected String localUin;
    /**
     * Read only by the exit dialog's confirm button: when false, confirming just finishes this
     * screen instead of opening QlinkDefaultActivity.
     */
    protected boolean returnToDefault = false; //是否需要在退出等时返回传大厅
    /**
     * Makes IOnWindowFocusChanged recolour the backgrounds only on the first focus gain, not on
     * every later one.
     */
    protected boolean bgApplied = false;

    protected TextView tipText;
    protected TextView subTipText;

    private QlinkLoyalObs.Cb loyalCallback;
    private QlinkLogicEngineListenser engineListener;
    protected Handler handler;

    protected QlinkCommonAnim commonAnim;
    private QQCustomDialog dialog;
    protected QlinkContactView contactView;
    protected boolean forIphone = false;
    /**
     * Non-null only while a timeout is pending; startTimeoutTimer, the runnable itself and
     * cancelTimeoutTimer all keep that rule.
     */
    protected Runnable timeoutTimer;
    protected int scene;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentViewNoTitle(R.layout.activity_pick_people);
        leftView.setText(R.string.title_send_to);
        bindViews();
        fileRecordButton.setVisibility(View.INVISIBLE);

        handler = new Handler();
        peerUin = getIntent().getStringExtra("_PEER_UIN_");
        peerNick = getIntent().getStringExtra("_PEER_NICK_");
        // Falls back to 0 when the Intent carries no pair key.
        pairKey = getIntent().getIntExtra("_PAIR_KEY_", 0);
        localUin = appInterface.getCurrentAccountUin();

        contactView = findViewById(R.id.contact_view);
        tipText = findViewById(R.id.tip_label);
        subTipText = findViewById(R.id.sub_tip_label);
        commonAnim = findViewById(R.id.anim_view);

        // Paired with setInSearchPage(false) in onDestroy, so the flag stays set for this screen's
        // whole lifetime.
        appInterface.getLoyalObs().setInSearchPage(true);
        startAnim();
        // showPeer may send this request again later if the nick it receives turns out to be
        // missing.
        QlinkProxyForQQ.getInstance().getUserInfo(peerUin);
    }

    @Override
    public void setContentViewNoTitle(int layoutResID) {
        // With a translucent status bar, the layout is inflated by hand and shifted by the bar
        // height. For example, with a 24 px bar, the gradient image's topMargin goes 0 → -24 and
        // its height 100 → 124, so it also fills the space under the bar. The title area's
        // topMargin goes 0 → 24, so the title sits below the bar.
        if(mNeedStatusTrans &&  ImmersiveUtils.isSupporImmersive() == 1){
            mDensity = getResources().getDisplayMetrics().density;
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = LayoutInflater.from(this).inflate(layoutResID, null, false);
            int statusHeight = ImmersiveUtils.getStatusBarHeight(this);
            ImageView iv = contentView.findViewById(R.id.top_gradient_layout);
            RelativeLayout.LayoutParams rslp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            rslp.topMargin -= statusHeight;
            rslp.height += statusHeight;
            iv.setLayoutParams(rslp);
            iv.invalidate();
            RelativeLayout titleLayout = contentView.findViewById(R.id.ly_title_area);
            rslp = (RelativeLayout.LayoutParams)titleLayout.getLayoutParams();
            rslp.topMargin += statusHeight;
            titleLayout.setLayoutParams(rslp);
            titleLayout.invalidate();

            setContentView(contentView,false);
            init(getIntent());
        }else{
            super.setContentViewNoTitle(layoutResID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the animation that onPause stopped.
        startAnim();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnim();
    }

    private void startAnim() {
        commonAnim.start();
    }

    private void stopAnim() {
        commonAnim.stop();
    }

    /**
     * Either argument may be null to skip that subscription. Only the ones given are stored, so
     * onDestroy removes exactly what was added. This must run after onCreate, because it uses
     * contactView and peerUin.
     */
    protected void registerObservers(QlinkLogicEngineListenser engine, QlinkLoyalObs.Cb cb) {
        if (engine != null) {
            engineListener = engine;
            appInterface.getLogicEngine().addObserver(engineListener);
        }
        if (cb != null) {
            loyalCallback = cb;
            appInterface.getLoyalObs().addObserver(loyalCallback);
        }
        startAnim();
        // Long.valueOf throws NumberFormatException if peerUin is null or not numeric, so the
        // Intent must have carried a numeric "_PEER_UIN_".
        showPeer(Long.valueOf(peerUin), peerNick);
        startConnect();
    }

    /**
     * A nick is trusted and saved only when it is non-null and differs from the uin text, ignoring
     * case. For uin 12345, nick "12345" counts as unknown, so user info is requested again. The
     * portrait comes from the cached path when there is one; otherwise the default is shown and a
     * portrait request is sent.
     */
    protected void showPeer(Long uinL, String nick) {
        String uin = String.valueOf(uinL);
        boolean needSearchNick = false;
        boolean needSearchHeadImg = true;

        if (nick != null && !nick.equalsIgnoreCase(uin)) {
            appInterface.getLoyalObs().setNick(uin, nick);
            needSearchNick = false;
        } else {
            needSearchNick = true;
        }
        contactView.setBoundCircle(R.color.theme_fill_color, 5);
        String filePath = appInterface.getLoyalObs().getContactHead(uin);
        if (filePath == null) {
            contactView.setDefaultPortrait();
        } else {
            contactView.setPortrait(filePath);
            needSearchHeadImg = false;
        }

        contactView.setNick(nick);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        contactView.startAnimation(animation);
        contactView.setVisibility(View.VISIBLE);

        if (needSearchNick) {
            QlinkProxyForQQ.getInstance().getUserInfo(uin);
        }
        if (needSearchHeadImg) {
        	appInterface.getLoyalObs().fetchAvatarAsync(uin);
        }
    }

    /**
     * Ignores info for any uin other than peerUin, and never shows a nick that merely repeats the
     * uin text.
     */
    protected void updateNick(final QlAndQQInterface.UserInfo peerInfo) {
        if (null == peerInfo)
            return;
        // Round-trips through Long so both sides are compared as plain decimal text.
        String peerStringUin = String.valueOf(Long.valueOf(peerInfo.uin));
        if (peerStringUin.equalsIgnoreCase(peerUin)) {
            if (!peerUin.equalsIgnoreCase(peerInfo.nick))
                contactView.setNick(peerInfo.nick);
        }
    }

    /**
     * Drops null arguments and portraits that belong to another uin.
     */
    protected void updatePortrait(final String uin, final String filePath) {
        if (null == uin || null == filePath)
            return;
        if (uin.equalsIgnoreCase(peerUin)) {
            contactView.setPortrait(filePath);
        }
    }

    /**
     * Back is consumed and routed to onBackEvent; every other key returns false without reaching
     * the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onBackEvent();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (engineListener != null)
            appInterface.getLogicEngine().deleteObserver(engineListener);
        if (loyalCallback != null) {
            appInterface.getLoyalObs().deleteObserver(loyalCallback);
        }
        // Cleared after the observers are removed, so callbacks no longer arrive while the
        // preparing flag is off.
        appInterface.getLoyalObs().setInSearchPage(false);
        cancelTimeoutTimer();
        dismissDialog();
        super.onDestroy();
    }

    /**
     * One-shot: the delay is in milliseconds, and a call made while a timer is already pending is
     * ignored rather than rescheduled. On expiry only onConnectTimeout runs.
     */
    protected void startTimeoutTimer(long timeout) {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: set TimeoutTimer");

        if (timeoutTimer != null) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: TimeoutTimer had be setted");
            return;
        }
        timeoutTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: TimeoutTimer running...");
                onConnectTimeout();
                // Reset so that a new timeout can be started after this one fires.
                timeoutTimer = null;
            }
        };
        handler.postDelayed(timeoutTimer, timeout);
    }

    protected void cancelTimeoutTimer() {
        if (null != timeoutTimer) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: cancel setted TimeoutTimer");
            handler.removeCallbacks(timeoutTimer);
            timeoutTimer = null;
        }
    }

    /**
     * Shows at most one exit dialog at a time. Confirming reports a click only for scene 2,
     * dismisses the dialog and cancels the pairing, then leaves as returnToDefault decides.
     * Cancelling just dismisses.
     */
    protected void showExitDialog(final String realPeerUin) {
        if (null != dialog) {
            return;
        }
        dialog = DialogUtil.createCustomDialog(this, 230, getString(R.string.tip_trans_via_pc), realPeerUin, R.string.dialog_title,
                R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(2 == getScene()){
                            QlinkProxyForQQ.getInstance().reportAction("0X8005664", 1);
                        }
                        dismissDialog();
                        appInterface.getLoyalObs().stopWork();
                        // 是否要回到放传大厅页面
                        if (returnToDefault) {
                            goToDefaultActivity();
                        } else {
                            finish();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Catches every way the dialog can close, including outside taps and back, so the
                // next showExitDialog call can open a new one.
                QlinkBasePrepareActivity.this.dialog = null;
            }
        });
        dialog.show();
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void goToDefaultActivity() {
        Intent intent = new Intent(this, QlinkDefaultActivity.class);
        this.startActivity(intent);
        this.finish();
        // Called after finish so the custom exit animation replaces the default transition.
        this.overridePendingTransition(R.anim.fail_in, R.anim.fail_out);
    }

    /**
     * Tested by the exit dialog's confirm button to decide whether to report the click.
     */
    protected abstract int getScene();

    /**
     * Called when the timer from startTimeoutTimer fires.
     */
    protected abstract void onConnectTimeout();

    /**
     * Called once per registerObservers call, after the peer card is shown.
     */
    protected abstract void startConnect();

    @Override
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);
        // Done on the first focus gain, after the window is visible, rather than in onCreate.
        if (!bgApplied && hasFocus) {
            bgApplied = true;

            QlinkWaveBgRelativeLayout main = findViewById(R.id.content_frame);
            main.setBackgroundColor(getResources().getColor(R.color.root_fragment_bg));
            main.invalidate();

            RelativeLayout titleLayout = findViewById(R.id.title_layout);
            titleLayout.setBackgroundColor(getResources().getColor(R.color.root_fragment_bg));
            titleLayout.invalidate();
        }
    }
}
