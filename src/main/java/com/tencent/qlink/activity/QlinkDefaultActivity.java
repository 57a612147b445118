/*
 * Entry screen with a send button and a receive button, which also drives background pre-scanning.
 * onCreate takes an optional add-friend uin and nick from the Intent, subscribes loyalCallback and
 * flags the loyal observer as on the default page. It starts pre-scanning straight away only if
 * location and camera permissions are already granted; otherwise onRequestPermissionsResult starts
 * it. After that, foreground and screen-on events restart scanning. Background and screen-off
 * events arm a 20-second timer that pauses scanning unless a pairing is under way, and onDestroy
 * pauses it for good. Results from the file picker, the other picker and the scanner request come
 * back through onActivityResult, which forwards selected files to QlinkSendDefaultActivity, hands
 * chat extras to SplashActivity or opens ScannerActivity.
 */
package com.tencent.qlink.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.qlink.R;
import com.tencent.biz.qrcode.activity.ScannerActivity;
import com.tencent.mobileqq.activity.AddFriendLogicActivity;
import com.tencent.mobileqq.activity.SplashActivity;
import com.tencent.mobileqq.activity.aio.AIOUtils;
import com.tencent.mobileqq.app.FontSettingManager;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.qidian.language.LanguageUtils;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlinkPluginProxyActivity;

import java.util.ArrayList;

public class QlinkDefaultActivity extends QlinkBaseActivity {

    private static String logTag = "QlinkDefaultActivity";
    private String selfUin;
    private RelativeLayout sendButton;
    private RelativeLayout recvButton;
    private boolean bgApplied = false;

    /**
     * Consumed by the first focus gain, which sets it to null so the add-friend dialog is offered
     * only once.
     */
    private String addUin;
    private String addNick;
    private Handler handler;
    /**
     * Non-null only while a pause is pending; startPreScanTimer and cancelPreScanTimer rely on
     * this to avoid double posting.
     */
    private Runnable preScanTimer;

    /**
     * The only request code that onRequestPermissionsResult acts on; any other code is just
     * logged.
     */
    private static final int PERMISSION_REQUEST_CODE = 223;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(R.layout.activity_qlink_default);
        leftView.setText(R.string.title_send_to);

        bindViews();
        selfUin = appInterface.getCurrentAccountUin();

        Intent intent = getIntent();
        addNick = intent.getStringExtra("_ADD_UIN_NICK_");
        addUin = intent.getStringExtra("_ADD_UIN_");

        // loyalCallback is a field initialiser, so it already exists here even though it is
        // declared further down.
        appInterface.getLoyalObs().addObserver(loyalCallback);
        appInterface.getLoyalObs().setInDefaultPage(true);

        initViews();

        // The extra defaults to false, so the first-enter step runs only when the caller asks for it
        // explicitly.
        boolean firstEnter = intent.getBooleanExtra("_FIRST_ENTER_", false);
        if (firstEnter) {
            appInterface.getLogicEngine().recordCurNetworkInfo();
        }
        // Created after the callback is subscribed; startPreScanTimer therefore checks for a null
        // handler before posting.
        handler = new Handler();

        // When permissions are missing, pre-scanning is started later from
        // onRequestPermissionsResult instead.
        if (checkLocationPermissions()){
            appInterface.getLogicEngine().startPreScan();
        }
    }

    @Override
    public void setContentViewNoTitle(int layoutResID) {
        // Same layout shift as in the preparing screens: with a 24 px status bar, the gradient
        // image grows 24 px upward and the title area moves 24 px down.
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
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);
        // Runs on every focus gain, but the add-friend dialog and the background colour are each
        // applied only once.
        if (hasFocus) {
            if (null != addUin) {
                final String uin = addUin;
                final String nick = addNick;
                // Local copies are taken because addUin is cleared before the user can tap a
                // button.
                addUin = null;

                DialogUtil.createCustomDialog(QlinkDefaultActivity.this, 230, getString(R.string.qlink_scan_add_friend), "是否添加[" + nick + "]为好友？",
                        R.string.dialog_title, R.string.qlink_scan_result_add, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = AddFriendLogicActivity.startAddFriend(appInterface.getApp().getApplicationContext(),
                                        1, uin, null, 3020, 0, nick, null, null, LanguageUtils.getRString(R.string.qlink_app_title), null);
                                // Marks the add-friend screen as opened from this screen.
                                intent.putExtra("_FROM_QLINK_", true);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            if (!bgApplied) {
                bgApplied = true;

                QlinkWaveBgRelativeLayout main = findViewById(R.id.content_frame);
                main.setBackgroundColor(getResources().getColor(R.color.root_fragment_bg));
                main.invalidate();
            }

            // content_frame is hidden on every focus gain, after its background colour has been
            // set.
            QlinkWaveBgRelativeLayout main = findViewById(R.id.content_frame);
            main.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the two buttons. Send opens the file selector with request code 222 and keeps this
     * screen open. Receive opens QlinkRecvDefaultActivity and finishes this screen.
     */
    private void initViews() {
        // 发送
        sendButton = findViewById(R.id.send_qlink_layout);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击发送传件按钮编号0X8004751
                QlinkProxyForQQ.getInstance().reportAction("0X8004751", 1);
                appInterface.getLoyalObs().acquireKeepLock();
                FileManagerUtil.startFileSelector(QlinkDefaultActivity.this, null, 222, false, 2);
            }
        });

        recvButton = findViewById(R.id.recv_qlink_layout);
        // 收
        recvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击接收按钮编号0X8004752
				QlinkProxyForQQ.getInstance().reportAction("0X8004752", 1);
                Intent intent = new Intent(QlinkDefaultActivity.this, QlinkRecvDefaultActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.qlink_enter, R.anim.qlink_exit);
            }
        });
        sendButton.setVisibility(View.VISIBLE);
        recvButton.setVisibility(View.VISIBLE);
        // For font levels above 17, both buttons move down by lowering their bottom margins 20 px;
        // for example, 60 becomes 40.
        if (FontSettingManager.getFontLevel() > 17) {
            RelativeLayout.LayoutParams recvButtonLayoutParams = (RelativeLayout.LayoutParams) recvButton.getLayoutParams();
            recvButtonLayoutParams.bottomMargin = recvButtonLayoutParams.bottomMargin - 20;
            recvButton.setLayoutParams(recvButtonLayoutParams);
            RelativeLayout.LayoutParams sendButtonLayoutParams = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
            sendButtonLayoutParams.bottomMargin = sendButtonLayoutParams.bottomMargin - 20;
            sendButton.setLayoutParams(sendButtonLayoutParams);
        }
        // Hides the paste anchor, the title image and the content frame, and replaces the how-to
        // text with the uplink_no_support string.
        ImageView qlinkPasteAnchor = findViewById(R.id.qlink_paste_anchor);
        ImageView qlinkTitle = findViewById(R.id.qlink_title);
        qlinkPasteAnchor.setVisibility(View.GONE);
        qlinkTitle.setVisibility(View.GONE);
        TextView tipView = findViewById(R.id.how_to_info);
        tipView.setText(getResources().getString(R.string.uplink_no_support));
        RelativeLayout contentFrame = findViewById(R.id.content_frame);
        contentFrame.setVisibility(View.GONE);
    }

    /**
     * The send-screen Intent is built first but started only if openSendScreen is set. For request
     * 108, result 10 sends a single picked file at once, with source 6. For request 108, RESULT_OK
     * passes the returned extras to SplashActivity, returns the result and closes this screen
     * without animation. For request 106, RESULT_OK sends the returned path list with source 2
     * after 900 ms. For request 87, RESULT_OK opens the scanner after 300 ms. Every other
     * combination does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean openSendScreen = false;
        boolean delay = false;
        Intent intent = new Intent(this, QlinkSendDefaultActivity.class);
        intent.putExtra("_FROM_QLINK_START_", true);

        if (108 == requestCode) {
            setInQQPage(false);
            appInterface.getLoyalObs().releaseKeepLock();

            if (10 == resultCode) {
                if (data != null) {
                    // 选中文件的文件路径
                    String filePath = data.getStringExtra("_FILE_PATH_");
                    // 创建1个集合用来存放选中文件的文件路径
                    ArrayList<String> filePaths = new ArrayList<>();
                    // 集合中的数据添加选中文件的路径
                    filePaths.add(filePath);
                    // If "_FILE_PATH_" is absent, the list holds a single null entry.
                    intent.putExtra("string_from", 6);
                    intent.putExtra("string_filepaths", filePaths);
                    openSendScreen = true;
                }
            } else if (RESULT_OK == resultCode) {
                if (data != null) {
                    if(data.getExtras() != null){
                        startAioWithExtras(data.getExtras());
                    }
                }
                // The caller receives the same data this screen got back.
                setResult(RESULT_OK,data);
                finish();
                overridePendingTransition(0,0);
            }

        } else if (106 == requestCode) {
            setInQQPage(false);
            appInterface.getLoyalObs().releaseKeepLock();

            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> filePaths = data.getStringArrayListExtra("string_filepaths");

                intent.putExtra("string_from", 2);
                intent.putExtra("string_filepaths", filePaths);
                openSendScreen =  true;
                delay = true;
            }
        } else if (87 == requestCode) {
            if (RESULT_OK == resultCode) {
                // onActivityResult runs on the main thread, so this Handler posts the delayed
                // scanner launch back to it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 跳转到扫码界面
                        Intent scannerIntent = new Intent(getApplicationContext(), ScannerActivity.class);
                        scannerIntent.putExtra("from", "qlink");
                        startActivity(scannerIntent);
                        overridePendingTransition(R.anim.qlink_enter, R.anim.qlink_exit);
                    }
                }, 300);
            }
        }

        // 跳转到发送界面，必要时延迟
        if (openSendScreen) {
            // Only request 106 sets delay, which holds the jump to the send screen for 900 ms.
            if(delay) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.qlink_enter, R.anim.qlink_exit);
                        finish();
                    }
                }, 900);
            }else {
                startActivity(intent);
                overridePendingTransition(R.anim.qlink_enter, R.anim.qlink_exit);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the flag that onCreate set and removes the subscription, so events stop reaching
        // a destroyed screen.
        appInterface.getLoyalObs().setInDefaultPage(false);
        appInterface.getLoyalObs().deleteObserver(loyalCallback);
        appInterface.getLogicEngine().stopPreScan();
        super.onDestroy();
    }

    /**
     * Allows only one pending pause at a time. After 20 000 ms it pauses pre-scanning when
     * scanning is disabled or no pairing is in progress, so an active pairing keeps the scan
     * running.
     */
    private void startPreScanTimer() {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow,"UI_LOG: set PreScanPauseTimer");
        if (preScanTimer != null) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: PreScanPauseTimer had be setted");
            return;
        }
        preScanTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: PreScanPauseTimer running...:");
                if (QlinkDefaultActivity.this.appInterface.isInBackground()
                        || !QlinkDefaultActivity.this.appInterface.getLoyalObs().isInSearchPage()) {
                    QlinkDefaultActivity.this.appInterface.getLogicEngine().stopPreScan();
                }
                preScanTimer = null;
            }
        };
        if (handler != null) {
            handler.postDelayed(preScanTimer, 20000L);
        } else {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: setPreScanPauseTimer handle is null");
        }
    }

    private void cancelPreScanTimer() {
        if (null != preScanTimer) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: cancel setted PreScanPauseTimer");
            handler.removeCallbacks(preScanTimer);
            preScanTimer = null;
        }
    }

    /**
     * Each screen-state handler returns early once the screen is finishing, so a closing page does
     * not restart or pause scanning.
     */
    private QlinkLoyalObs.Cb loyalCallback = new QlinkLoyalObs.Cb() {
        @Override
        public void onBackground() {
            if (isFinishing()) return;
            startPreScanTimer();
        }

        @Override
        public void onForeground() {
            if (isFinishing()) return;
            cancelPreScanTimer();
            // Unlike onScreenChanged, this restarts scanning even when isInBackground is true.
            appInterface.getLogicEngine().startPreScan();
        }

        @Override
        public void onScreenChanged(boolean active) {
            if (isFinishing()) return;
            if (active) {
                // Screen-on restarts scanning only when it is not disabled. If it is disabled, any
                // pending pause timer stays armed.
                if (!appInterface.isInBackground()) {
                    cancelPreScanTimer();
                    appInterface.getLogicEngine().startPreScan();
                }
            } else {
                startPreScanTimer();
            }
        }

        @Override
        public void onBundleChanged(Bundle bundle) {
            // Acts only on a non-null bundle whose "_PgIndex_" is 4; a missing index reads as -1
            // and is ignored.
            if (bundle == null) {
                return;
            }
            // 只处理页面索引为4的情况
            if (4 != bundle.getInt("_PgIndex_", -1)) {
                return;
            }
            ArrayList<String> filePaths = bundle.getStringArrayList("string_filepaths");

            // Passed on as -1 when the bundle carries no source.
            int sendFrom = bundle.getInt("string_from", -1);

            Intent intent = new Intent(QlinkDefaultActivity.this, QlinkSendDefaultActivity.class);
            intent.putExtra("string_from", sendFrom);
            intent.putExtra("string_filepaths", filePaths);
            intent.putExtra("_FROM_QLINK_START_", true);
            startActivity(intent);
            finish();
        }

        @Override
        public void onTransCountChanged(int count) {
            // Closes this screen only when the count is exactly 1, not for any other value.
            if (count == 1) {
                finish();
            }
        }
    };

    /**
     * Opens SplashActivity with the returned extras copied into a new Bundle.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of it.
     */
    private void startAioWithExtras(Bundle extras){

        Intent intent = new Intent(this.getApplicationContext(),SplashActivity.class);
        intent = AIOUtils.setOpenAIOIntent(intent, new int[]{2});

        intent.putExtras(new Bundle(extras));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        this.startActivity(intent);
    }

    @Override
    public boolean onBackEvent() {
        // Reports the exit before finishing, then plays the same exit animation as the preparing
        // screens.
        QlinkProxyForQQ.getInstance().notifyEvent25(1);
        finish();
        overridePendingTransition(R.anim.fail_in, R.anim.fail_out);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onBackEvent();
            return true;
        }
        return false;
    }

    /**
     * From API 23 on, scanning needs coarse location, fine location and camera; the checks stop at
     * the first one missing. If the host is a QlinkPluginProxyActivity, all three are then
     * requested and false is returned. Below API 23 the result is always true. If a check throws,
     * allow keeps its last value: an exception on the very first check returns true.
     */
    private boolean checkLocationPermissions() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                allow = getOutActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                allow = allow && getOutActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                allow = allow && getOutActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!allow && getOutActivity() instanceof QlinkPluginProxyActivity) {
                    QlinkPluginProxyActivity proxyActivity = (QlinkPluginProxyActivity) getOutActivity();
                    proxyActivity.requestPermissions(this, PERMISSION_REQUEST_CODE, new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: checkLocationPermissions exception:" + e);
            }
        }
        return allow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Shows the denied dialog at most once, for the first permission that was not granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtil.showPermissionDeniedDialog(getOutActivity(), permissions, grantResults);
                    break;
                }
            }
            // Pre-scanning starts after the request whether or not every permission was granted.
            appInterface.getLogicEngine().startPreScan();
        } else {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelLow, "UI_LOG: onRequestPermissionsResult error, requestcode:" + requestCode + " grantresult:" + grantResults);
        }
    }
}
