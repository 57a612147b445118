/*
 * Runs the sending page: it builds a QR code that carries this account's link data and a random
 * session key, and starts a send session with that key. It then lists nearby receivers that the
 * logic engine reports. Engine callbacks add and remove receivers in contactMap and move to the
 * prepare or transfer page, while handler timers drive a three-minute session timeout, the "no
 * receiver" tip and a one-minute screen wake. The sessionStopped flag is shared by all of these
 * paths and decides whether a lost receiver brings back the waiting tip. Before the code is
 * rebuilt after a result or grant, location service, location permission and write-settings access
 * are each checked in turn.
 */
package com.tencent.qlink.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.qlink.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qidian.language.LanguageUtils;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.qphone.base.util.QLog;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mqq.app.QQPermissionCallback;

public class QlinkSendDefaultActivity extends QlinkBaseActivity implements QQPermissionCallback {
    /**
     * Tag passed to every log call in this class.
     */
    private static String logTag = "QlinkSendDefaultActivity";

    /**
     * Request code for the runtime location permission; grant and deny ignore every other code.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1001;
    private static final int REQUEST_LOCATION_SETTINGS = 1002;
    private static final int REQUEST_WRITE_SETTINGS = 1003;

    /**
     * Only one exit dialog exists at a time; the dismiss listener resets this to null so a later
     * back press can build a new one.
     */
    private QQCustomDialog exitDialog;
    /**
     * Pending task that clears the keep-screen-on flag; keepScreenOn replaces it and
     * cancelKeepScreenOn removes it.
     */
    private Runnable releaseScreenTimer;
    /**
     * Main-thread handler that runs the first QR generation and every timer in this class;
     * onDestroy clears it.
     */
    private Handler handler;
    private Bitmap qrBitmap;
    /**
     * True once endSession ran and until generateQrCode succeeds again; engine callbacks, timers
     * and the back key all branch on it.
     */
    private boolean sessionStopped;

    private boolean fromQlinkStart = false;
    /**
     * Full QR payload URL, also passed to the transfer page when a contact is tapped.
     */
    private String qrUrlData;
    /**
     * Session key from 1 to 9998, sent inside the QR code and passed to prepareSend.
     */
    private int qrSessionId;
    private String qrSessionTag;

    private ImageView qrImageView;
    private TextView selectedCountText;
    private RelativeLayout noReceiverLayout;

    private TextView qrModeOnText;
    private TextView qrModeOffText;

    private TextView errorTipsText;
    private TextView errorRetryText;
    private RelativeLayout errorTipsLayout;
    private RelativeLayout errorRetryLayout;

    private RelativeLayout pendingPanel;
    private QlinkContactsRelativeLayout contactsLayout;

    private TextView retryTipsText;
    private TextView retryButtonText;

    private RelativeLayout rightPanel;
    private RelativeLayout qrModeButton;
    private RelativeLayout contactModeButton;
    private TextView contactModeOffText;
    private TextView contactModeOnText;

    private ProgressBar progressBar;
    private TextView waitingText;

    private boolean wavesInitialized = false;

    /**
     * Replaced in onCreate by the intent extra, and later by the filtered list from
     * loadSelectedFiles.
     */
    private ArrayList<String> selectedFilePaths = new ArrayList<String>();
    private int fromType;
    private String accountNick;

    /**
     * Chosen receiver; 0 means none yet, and onUsersFound acts only while it is still 0.
     */
    private long peerUin = 0;

    private boolean hasAddedContact = false;

    /**
     * Each timer field is non-null only while its task is posted; the schedule methods skip work
     * while it is set, so callers cancel first to restart.
     */
    private Runnable timeoutRunnable;

    private Runnable tipsTimerRunnable;
    private Runnable tipsDisappearRunnable;

    /**
     * Sets up the page, registers both observers and, 600 ms later, creates the first QR code and
     * session. The handler must exist before that post, and the file list is filtered in the
     * background in parallel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the override below, which can shift the layout for a translucent status bar before
        // initViews looks up the views.
        setContentViewNoTitle(R.layout.activity_send_logic_default);
        leftView.setText(R.string.qlink_component_name_qrsend);

        initTitleBar();

        rightView.setVisibility(View.INVISIBLE);

        Intent startIntent = getIntent();
        // May be null when the extra is absent; initViews reads its size straight away.
        selectedFilePaths = startIntent.getStringArrayListExtra("string_filepaths");
        fromType = startIntent.getIntExtra("string_from", -1);
        // Nickname used in the QR payload; generateQrCode falls back to the account string if
        // encoding it fails.
        accountNick = appInterface.getLoyalObs().getNick(appInterface.getAccount());

        fromQlinkStart = getIntent().getBooleanExtra("_FROM_QLINK_START_", false);
        appInterface.getLoyalObs().setInReadySendPage(true);//处于扫描发文件的状态

        initViews();

        appInterface.getLogicEngine().addObserver(engineListener);
        appInterface.getLoyalObs().addObserver(loyalListener);

        handler = new Handler();

        appInterface.getLoyalObs().releaseKeepLock();

        // Copies the current work state field by field, changing only the first argument (true)
        // and the fifth (1).
        QlAndQQInterface.WorkState workState = new QlAndQQInterface.WorkState(true, appInterface.getLoyalObs().getWorkState().mState, appInterface.getLoyalObs().getWorkState().mPeerUin, appInterface.getLoyalObs().getWorkState().mPeerNick, 1, appInterface.getLoyalObs().getWorkState().mTransferingCount, appInterface.getLoyalObs().getWorkState().mForIphone);
        appInterface.getLoyalObs().setWorkState(workState);

        // The network is recorded only when the caller marks this as the first entry.
        if (startIntent.getBooleanExtra("_FIRST_ENTER_", false)) {
            appInterface.getLogicEngine().recordCurNetworkInfo();
        }
        // The code is generated once, after a short delay, and without the refresh flag; later
        // rebuilds pass true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                generateQrCode(false);
                showWaitingTips();
            }
        }, 600);
        loadSelectedFiles();

        QlinkProxyForQQ.getInstance().reportAction("0X8004763", 1);
        QlinkProxyForQQ.getInstance().reportAction("0X8005660", 1);
    }

    /**
     * Set when location permission is requested, so grant reacts only to a request made here.
     */
    private boolean needLocationPermission;
    private Dialog gpsDialog;

    /**
     * Checks three conditions in a fixed order and stops at the first one that fails, after
     * starting the matching prompt: GPS on Android O and later, then coarse or fine location on
     * API 23+, then write-settings access. The prompts answer through onActivityResult or grant,
     * and both call this again, so each one walks the chain until it returns true.
     */
    private boolean checkPermissionsReady() {
        if (QlinkAppUtil.isOreoOrLater() && !QlinkUtil.isGpsEnabled(this)) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "checkAllPermissionAllReady: gps not open");
            showGpsDialog();
            return false;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            // Either permission being denied triggers a request for both.
            if (
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED
                            || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
            ) {
                needLocationPermission = true;
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "checkAllPermissionAllReady: no loc permission");
                requestPermissions(this, REQUEST_LOCATION_PERMISSION,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                );
                return false;
            } else if (!Settings.System.canWrite(this)) {
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "checkAllPermissionAllReady: can not write");
                requestWriteSettings();
                return false;
            }
        }

        return true;
    }

    /**
     * Handles the two settings screens that checkPermissionsReady can open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_DETAIL, "onActivityResult:" + requestCode);
        // After the location settings screen, the GPS dialog is closed if GPS is now on, and the
        // chain is checked again before the code is rebuilt.
        if (REQUEST_LOCATION_SETTINGS == requestCode) {
            if (QlinkUtil.isGpsEnabled(this)) {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    gpsDialog.dismiss();
                }
            }
            if (checkPermissionsReady()) {
                generateQrCode(true);
            }
        } else if (REQUEST_WRITE_SETTINGS == requestCode) {
            generateQrCode(true);
            boolean canWrite = false;
            if (Build.VERSION.SDK_INT >= 23) {
                canWrite = Settings.System.canWrite(this);
            }
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_DETAIL, "onActivityResult can write setting " + canWrite);
        }
    }

    /**
     * Opens the system write-settings screen for this package when access is missing. The result
     * is requested under REQUEST_WRITE_SETTINGS, which onActivityResult handles. Any exception is
     * logged and swallowed, so the caller just sees checkPermissionsReady return false.
     */
    public void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                //先检测是否已经有了权限
                if (!Settings.System.canWrite(this)) {
                    //需要回调的启动类型
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getOutActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getOutActivity().startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: checkPermissions exception:" + e);
            }
        }
    }

    /**
     * Builds the location-service dialog once and reuses it. Its cancel action closes the page,
     * and its other action opens the system location settings for a result under
     * REQUEST_LOCATION_SETTINGS. If GPS is already on, an open dialog is dismissed.
     */
    private void showGpsDialog() {
        if (QlinkAppUtil.isOreoOrLater() && !QlinkUtil.isGpsEnabled(this)) {
            if (gpsDialog == null) {
                gpsDialog = DialogUtil.createLocationServiceDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (gpsDialog != null) {
                            gpsDialog.dismiss();
                        }
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
                    }
                });
            }
            gpsDialog.show();
        }
        if (QlinkUtil.isGpsEnabled(this)) {
            if (gpsDialog != null && gpsDialog.isShowing()) {
                gpsDialog.dismiss();
            }
        }
        return;
    }

    /**
     * Runs when the location request is granted. One of coarse or fine location is enough to clear
     * needLocationPermission and re-run the whole check chain, so the write-settings step can
     * follow before the code is rebuilt.
     */
    @Override
    public void grant(int code, String[] requests, int[] results) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (code != REQUEST_LOCATION_PERMISSION) {
            return;
        }
        if (QLog.isColorLevel()) {
            QLog.i(logTag, 2, "grant " + code);
        }
        if (needLocationPermission
                && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            needLocationPermission = false;
            if (checkPermissionsReady()) {
                generateQrCode(true);
            }
        }
    }

    /**
     * Shows the permission-settings dialog once, as soon as any requested permission comes back
     * not granted; break stops a second dialog.
     */
    @Override
    public void deny(int code, String[] requests, int[] results) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (code != REQUEST_LOCATION_PERMISSION) {
            return;
        }
        for (int i = 0; i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                DialogUtil.showPermissionSettingDialog(getOutActivity(), requests, results);
                break;
            }
        }
    }

    /**
     * In immersive mode, moves the blur image up by the status bar height and makes it taller by
     * the same amount so it fills the area under the bar, and pushes the content down by that
     * height. For example, with a 72 px bar, topMargin 0 and height 300 become -72 and 372, and
     * the content topMargin 0 becomes 72. In other modes the base implementation is used.
     */
    @Override
    public void setContentViewNoTitle(int id) {
        if (mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            mDensity = getResources().getDisplayMetrics().density;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = LayoutInflater.from(this).inflate(id, null, false);
            int statusHeight = ImmersiveUtils.getStatusBarHeight(this);

            ImageView sampleView = (ImageView) v.findViewById(R.id.search_blur);
            RelativeLayout.LayoutParams sampleViewParam = (RelativeLayout.LayoutParams) sampleView.getLayoutParams();
            sampleViewParam.topMargin -= statusHeight;
            sampleViewParam.height += statusHeight;
            sampleView.setLayoutParams(sampleViewParam);
            sampleView.invalidate();

            RelativeLayout contentParent = (RelativeLayout) v.findViewById(R.id.home_page_content);
            RelativeLayout.LayoutParams contentParentParams = (RelativeLayout.LayoutParams) contentParent.getLayoutParams();
            contentParentParams.topMargin = contentParentParams.topMargin + statusHeight;
            contentParent.setLayoutParams(contentParentParams);
            contentParent.invalidate();

            setContentView(v, false);
            init(getIntent());
        } else {
            super.setContentViewNoTitle(id);
        }
    }

    // 执行完后过滤掉不存在的文件
    private AsyncTask<Void, Void, ArrayList<String>> fileFilterTask;

    /**
     * Starts one background pass that drops missing files and duplicates while keeping the first
     * order, for example [a, b, a, missing] becomes [a, b]. The result replaces selectedFilePaths
     * and updates the count text on the main thread. A null input list gives a null result.
     */
    private void loadSelectedFiles() {
        // An existing task is reused only if it has not finished; onPostExecute clears the field
        // because an AsyncTask runs at most once.
        if (null == fileFilterTask) {
            fileFilterTask = new AsyncTask<Void, Void, ArrayList<String>>() {
                @Override
                protected ArrayList<String> doInBackground(Void... params) {
                    if (null == selectedFilePaths) {
                        return null;
                    }

                    ArrayList<String> temp = new ArrayList<>();
                    for (String path : selectedFilePaths) {
                        if (FileUtil.fileExists(path) && !temp.contains(path))
                            temp.add(path);
                    }
                    return temp;
                }

                @Override
                protected void onPostExecute(ArrayList<String> filePaths) {
                    super.onPostExecute(filePaths);
                    QlinkSendDefaultActivity.this.selectedFilePaths = filePaths;
                    selectedCountText.setText(LanguageUtils.getQuantityString(R.plurals.qlink_file_select_count_hint, QlinkSendDefaultActivity.this.selectedFilePaths.size()));
                    // Clearing the field also stops onDestroy from cancelling a finished task.
                    fileFilterTask = null;
                }
            };
        }

        fileFilterTask.execute();
    }

    /**
     * Looks up every view, wires the retry buttons, the contact taps and the two mode buttons, and
     * ends by tapping the contact-mode button in code. The page therefore opens in contact-list
     * mode.
     */
    private void initViews() {
        selectedCountText = (TextView) findViewById(R.id.selected_count);
        // Shows the unfiltered count from the intent; loadSelectedFiles later replaces it with the
        // plural resource text.
        selectedCountText.setText("已选" + selectedFilePaths.size() + "个文件");
        qrImageView = (ImageView) findViewById(R.id.qrcode);

        noReceiverLayout = (RelativeLayout) findViewById(R.id.send_no_receiver_tips);

        errorTipsText = (TextView) findViewById(R.id.qlink_text1);
        errorRetryText = (TextView) findViewById(R.id.qlink_text2);

        errorTipsLayout = (RelativeLayout) findViewById(R.id.qlink_text_layout1);
        errorRetryLayout = (RelativeLayout) findViewById(R.id.qlink_text_layout2);

        // Both retry controls do the same thing: rebuild the code as a refresh, show the waiting
        // tip and clear the contact-area tip.
        errorRetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkProxyForQQ.getInstance().reportAction("0X800475F", 1);
                generateQrCode(true);
                showWaitingTips();
                contactsLayout.setTips("");
            }
        });

        pendingPanel = (RelativeLayout) findViewById(R.id.qlink_contact_pending_panel);
        contactsLayout = (QlinkContactsRelativeLayout) findViewById(R.id.qlink_contacts_layout);

        // A tap on a receiver's avatar reads its ContactData from the view tag, reports a stat
        // chosen by the peer's app type, and opens the transfer page with the files, the QR
        // payload and the peer uin. This page then finishes.
        contactsLayout.setContactViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QlinkProxyForQQ.getInstance().reportAction("0X8005CCD", 1);
                QlinkContactsRelativeLayout.ContactData contact = (QlinkContactsRelativeLayout.ContactData) view.getTag();
                peerUin = contact.getUin();
                String peerAccount = String.valueOf(peerUin);
                if (29 == appInterface.getLogicEngine().getPeerAppType(peerAccount)) {
                    QlinkProxyForQQ.getInstance().reportAction("0X8004762", 1);
                } else if (27 == appInterface.getLogicEngine().getPeerAppType(peerAccount)) {
                    QlinkProxyForQQ.getInstance().reportAction("0X8004761", 1);
                } else {
                    QlinkProxyForQQ.getInstance().reportAction("0X8004761", 1);
                }
                Intent intent = new Intent(QlinkSendDefaultActivity.this, QlinkTransferActivity.class);
                intent.putExtra("_MODE_", 1);
                intent.putExtra("_UIN_", String.valueOf(peerUin));
                intent.putExtra("_FROM_SEARCH_PAGE_", true);
                intent.putExtra("_FROM_QLINK_START_", fromQlinkStart);
                intent.putExtra("string_filepaths", selectedFilePaths);
                intent.putExtra("_MANUAL_RECV_", true);
                intent.putExtra("_URL_DATA_", qrUrlData);
                startActivity(intent);

                overridePendingTransition(R.anim.push_left_right_in, R.anim.push_left_right_out);
                QlinkSendDefaultActivity.this.finish();
            }
        });

        retryTipsText = (TextView) findViewById(R.id.retry_tips);//提示重试的提示语
        retryButtonText = (TextView) findViewById(R.id.retry_retry);//提示重试的可以点击的
        retryButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkProxyForQQ.getInstance().reportAction("0X800475F", 1);
                generateQrCode(true);
                showWaitingTips();
                contactsLayout.setTips("");
            }
        });

        hideErrorTips();
        hideRetryButton();

        rightPanel = (RelativeLayout) findViewById(R.id.qlink_send_right_panel);

        qrModeButton = (RelativeLayout) findViewById(R.id.qlink_change_mode_button1);
        qrModeOnText = (TextView) findViewById(R.id.qlink_text3);
        qrModeOffText = (TextView) findViewById(R.id.qlink_text5);

        contactModeButton = (RelativeLayout) findViewById(R.id.qlink_change_mode_button2);
        contactModeOffText = (TextView) findViewById(R.id.qlink_text6);
        contactModeOnText = (TextView) findViewById(R.id.qlink_text4);

        // QR mode: maximum brightness, the code panel shown and the receiver panel hidden. The
        // waiting tip comes back only while the session is live and no receiver is listed.
        qrModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkUIUtil.setMaxBrightness(QlinkSendDefaultActivity.this);
                //切换到二维码模式
                pendingPanel.setVisibility(View.VISIBLE);

                qrModeButton.setClickable(false);
                qrModeOnText.setVisibility(View.VISIBLE);
                qrModeOffText.setVisibility(View.GONE);
                qrModeButton.setBackgroundResource(R.drawable.partin_top);

                rightPanel.setVisibility(View.GONE);
                contactModeButton.setClickable(true);
                contactModeOffText.setVisibility(View.GONE);
                contactModeOnText.setVisibility(View.VISIBLE);
                contactModeButton.setBackgroundResource(R.drawable.qlink_change_mode_clickable);

                if (!sessionStopped && contactMap.size() == 0) {
                    showWaitingTips();
                    hideErrorTips();
                    hideRetryButton();
                    contactsLayout.setTips("");
                }
                QlinkProxyForQQ.getInstance().reportAction("0X8005CC7", 1);
            }
        });

        // Contact mode: automatic brightness, the code panel hidden and the receiver panel shown,
        // with the waiting and no-receiver tips cleared.
        contactModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkUIUtil.setAutoBrightness(QlinkSendDefaultActivity.this);
                //切换到在线用户模式
                pendingPanel.setVisibility(View.GONE);

                qrModeButton.setClickable(true);
                qrModeOnText.setVisibility(View.GONE);
                qrModeOffText.setVisibility(View.VISIBLE);
                qrModeButton.setBackgroundResource(R.drawable.qlink_change_mode_unclickable);

                rightPanel.setVisibility(View.VISIBLE);
                contactModeButton.setClickable(false);
                contactModeOffText.setVisibility(View.VISIBLE);
                contactModeOnText.setVisibility(View.GONE);
                contactModeButton.setBackgroundResource(R.drawable.partin_bottom);

                hideWaitingTips();
                hideNoReceiverTips(false);
                QlinkProxyForQQ.getInstance().reportAction("0X8005CC6", 1);
            }
        });

        // These lines set the QR-mode look on each button; the performClick at the end then swaps
        // it through the contact-mode handler.
        qrModeButton.setClickable(false);
        qrModeOnText.setVisibility(View.VISIBLE);
        qrModeOffText.setVisibility(View.GONE);
        qrModeButton.setBackgroundResource(R.drawable.partin_top);

        contactModeButton.setClickable(true);
        contactModeOffText.setVisibility(View.GONE);
        contactModeOnText.setVisibility(View.VISIBLE);
        contactModeButton.setBackgroundResource(R.drawable.qlink_change_mode_clickable);

        waitingText = (TextView) findViewById(R.id.qlink_text7);
        progressBar = (ProgressBar) findViewById(R.id.qlink_progressBar02);
        ((LinearLayout) findViewById(R.id.bottom_layout)).setVisibility(View.GONE);

        TextView bottomText3 = (TextView) findViewById(R.id.bottom_text3);
        bottomText3.setText(LanguageUtils.getRString(R.string.qlink_bottom_text3));
        // Goes through the same handler as a user tap, including the brightness change and the
        // stat report.
        contactModeButton.performClick();
    }

    /**
     * The progress bar and the waiting text are shown and hidden together.
     */
    private void showWaitingTips() {
        progressBar.setVisibility(View.VISIBLE);
        waitingText.setVisibility(View.VISIBLE);
        waitingText.setText("请对方打开快传，选择接收...");
    }

    private void hideWaitingTips() {
        progressBar.setVisibility(View.GONE);
        waitingText.setVisibility(View.GONE);
        waitingText.setText("");
    }

    /**
     * Starts a fresh send session: it picks a key, builds the payload URL, renders it and hands
     * the key and tag to prepareSend. It also restarts the 3-minute timeout and the 22-second tip
     * timer. If rendering fails, the session is ended without a restart and the retry tips are
     * shown instead. isRefresh is passed through to prepareSend.
     */
    private void generateQrCode(boolean isRefresh) {
        // Scale the key into the range 1 to 9998. For example, 123456 % 9999 = 3468. A key that
        // scales to 0, the "no key" value, is re-drawn.
        int key = QlinkUtil.getRandomPositiveInt() % 9999;
        while (0 == key) {
            key = QlinkUtil.getRandomPositiveInt() % 9999;
        }
        qrSessionId = key;

        String uid = QdPandora.getDeviceId();
        // Tag made of a fixed prefix, at most the first two characters of the device id (one if
        // the id has one character), and the encoded account key.
        qrSessionTag = "QQ_" + uid.substring(0, (uid.length() >= 2 ? 2 : uid.length())) + "_" + QlinkUtil.encodeUinKey(appInterface.getLongAccountUin());
        String encodedAccountName = null;
        try {
            // URL-encodes the nickname; if the encoding throws, the account string is used in its
            // place.
            encodedAccountName = URLEncoder.encode(accountNick, "UTF-8");//format to utf8
        } catch (Exception e) {
            e.printStackTrace();
        }
        String accountName = (null != encodedAccountName) ? encodedAccountName : appInterface.getAccount();
        // Query fields: u is the encoded account, n the encoded name, o the fixed value 2, k the
        // session key and p the session tag.
        String query = "u=" + QlinkHelper.encodeUin(appInterface.getAccount()) + "&n=" + QlinkHelper.encodeNick(accountName) + "&o=" + 2 + "&k=" + qrSessionId + "&p=" + qrSessionTag;
        // The non-ASCII text in this URL makes qrCharset pick UTF-8 when the matrix is built.
        qrUrlData = "qqf2f://qf/?i=" + "请用QQ5.7及以上版本扫码接收" + "&" + query;
        qrBitmap = createQrBitmap(qrUrlData, false);
        if (qrBitmap == null) {
            endSession(false);
            showErrorTips("生成文件二维码失败，请刷新重试。");
            hideWaitingTips();
            showRetryTips("连接创建失败，请刷新重试。", "刷新");
            contactsLayout.setTips("");
            return;
        }

        qrImageView.setVisibility(View.VISIBLE);
        qrImageView.setImageBitmap(qrBitmap);

        // The session is handed over only after the bitmap exists, so a failed render never
        // reaches prepareSend.
        appInterface.getLoyalObs().prepareSend(qrSessionId, null, qrSessionTag, isRefresh);
        sessionStopped = false;
        hideErrorTips();
        hideRetryButton();
        keepScreenOn();

        // scheduleTimeout skips work while a timeout is pending, so it is cancelled first to
        // restart the full 180000 ms.
        cancelTimeout();
        scheduleTimeout(3 * 60 * 1000);
        cancelTipsTimer();
        scheduleTipsTimer();
        cancelTipsDisappear();
    }

    /**
     * Marks the session stopped and halts it in one of two ways: stopWork when the user leaves
     * (true), or stopping only the engine processor on errors and timeouts (false). It then drops
     * the screen wake and the timeout, and clears the receiver list. That clear cancels the tip
     * timers because sessionStopped is already true.
     */
    private void endSession(boolean needRestartWork) {
        sessionStopped = true;

        if (needRestartWork) {
            appInterface.getLoyalObs().stopWork();
        } else {
            appInterface.getLogicEngine().stopProcessor();
        }

        cancelKeepScreenOn();
        cancelTimeout();

        clearContacts();
    }

    ////////////////////////////////////////////////////////////////////////
    //--------------------二维码生成代码----------------------------------------
    ///////////////////////////////////////////////////////////////////////
    protected static int qrVersionFor(int size) {
        // Maps a side length in modules to a QR version, for example 21 gives 1, 25 gives (25 -
        // 21) / 4 + 1 = 2 and 177 gives 40. Sizes under 21 give 1 and sizes over 177 give 39.
        if (size < 21)
            return 1;
        else if (size > 177)
            return 39;
        else
            return (size - 21) / 4 + 1;

    }

    /**
     * Encodes content at error-correction level L with zero margin. Width and height 0 make the
     * matrix its natural size of one cell per module. A versionSize of -1 leaves the version to
     * the encoder. A failed encode is logged and returns null.
     */
    private BitMatrix buildQrMatrix(String content, int versionSize) {
        Map<EncodeHintType, Object> hints =
                new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        String characterSet = qrCharset(content);
        if (characterSet != null) {
            hints.put(EncodeHintType.CHARACTER_SET, characterSet);
        }
        if (versionSize != -1) {
            hints.put(EncodeHintType.QR_VERSION, qrVersionFor(versionSize));
        }
        hints.put(EncodeHintType.MARGIN, 0);

        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitMatrix;
    }

    /**
     * Returns UTF-8 when any char is above 0xFF, so Latin-1 text keeps the encoder's default
     * charset (null). For example, "abc" gives null and any CJK char gives UTF-8.
     */
    protected static String qrCharset(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Shows both texts and sets their strings; hideRetryButton makes them invisible again.
     */
    private void showRetryTips(String tipsContentString, String retryButtonString) {
        retryTipsText.setVisibility(View.VISIBLE);
        retryButtonText.setVisibility(View.VISIBLE);
        retryTipsText.setText(tipsContentString);
        retryButtonText.setText(retryButtonString);
    }

    /**
     * Hiding the retry controls also hides the no-receiver tip at once.
     */
    private void hideRetryButton() {
        retryTipsText.setVisibility(View.INVISIBLE);
        retryButtonText.setVisibility(View.INVISIBLE);
        hideNoReceiverTips(false);
    }

    private void showErrorTips(String tipsContentString) {
        errorTipsLayout.setVisibility(View.VISIBLE);
        errorRetryLayout.setVisibility(View.VISIBLE);
        errorTipsText.setText(tipsContentString);
    }

    private void hideErrorTips() {
        errorTipsLayout.setVisibility(View.GONE);
        errorRetryLayout.setVisibility(View.GONE);
    }

    /**
     * Draws the QR matrix one pixel per module, opaque black for dark and light grey for light,
     * then scales it onto a fixed 600 x 600 bitmap. Returns null if encoding fails or the large
     * bitmap cannot be allocated after one garbage-collection retry.
     */
    public Bitmap createQrBitmap(String content, boolean autoZoomIn) {
        BitMatrix matrix = buildQrMatrix(content, -1);
        if (null == matrix) {
            return null;
        }

        {
            int size = matrix.getWidth();
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    boolean color = matrix.get(x, y);
                    if (color) {
                        pixels[y * size + x] = 0xFF000000;
                    } else {
                        pixels[y * size + x] = 0xFFF5F5F5;
                    }
                }
            }

            Bitmap sourceBm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            sourceBm.setPixels(pixels, 0, size, 0, 0, size, size);

            Bitmap handledBm = null;
            try {
                // If allocation runs out of memory, the GC is asked to run once and allocation is
                // tried again before giving up.
                handledBm = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    handledBm = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e1) {
                    return null;
                }
            }

            Canvas canvas = new Canvas(handledBm);
            // A null source rect and a null paint stretch the whole small bitmap without
            // filtering, so module edges stay sharp.
            canvas.drawBitmap(sourceBm, null, new Rect(0, 0, 600, 600), null);
            return handledBm;
        }
    }

    /**
     * Links a listed receiver to the ContactData shown for it; key is logged by the refresh
     * methods.
     */
    class ContactEntry {
        int key;
        QlinkContactsRelativeLayout.ContactData contact;

        ContactEntry(int key, QlinkContactsRelativeLayout.ContactData contact) {
            this.key = key;
            this.contact = contact;
        }
    }

    /**
     * Adds a receiver once per uin and switches the tips from waiting to "tap an avatar". Known
     * nicks and heads are used at once. Otherwise the requests started here answer through
     * onUserInfoChanged and onHeadPathChanged, which update the same ContactData.
     */
    private void addContact(long uin, String nick) {
        if (contactMap.containsKey(uin)) {
            return;
        }
        String strUin = String.valueOf(uin);
        contactsLayout.setTips("点击头像发送文件");
        hideNoReceiverTips(false);
        cancelTipsTimer();
        cancelTipsDisappear();
        hideWaitingTips();
        QlinkContactsRelativeLayout.ContactData contact = new QlinkContactsRelativeLayout.ContactData();
        contact.setUin(uin);
        // A missing nick, or one equal to the uin ignoring case, shows the uin; only a real nick
        // is stored back through setNick.
        if (nick == null || nick.equalsIgnoreCase(strUin)) {
            contact.setNick(strUin);
        } else {
            contact.setNick(nick);
            appInterface.getLoyalObs().setNick(strUin, nick);
        }

        String headPath = appInterface.getLoyalObs().getContactHead(strUin);
        boolean needFetchHead = true;
        if (null != headPath) {
            needFetchHead = false;
            contact.setHeadPath(headPath);
        }
        contactsLayout.showContact(contact);
        // Every entry made here has key 0.
        contactMap.put(uin, new ContactEntry(0, contact));

        QlinkProxyForQQ.getInstance().getUserInfo(strUin);
        if (needFetchHead) {
            appInterface.getLoyalObs().fetchAvatarAsync(strUin);
        }
        hasAddedContact = true;
    }

    /**
     * Removes one receiver's view. When the list becomes empty during a live session, the waiting
     * tip and the 22-second tip timer return; on a stopped session both tip timers are only
     * cancelled.
     */
    private void removeContact(long uin) {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: delContact " + uin);
        ContactEntry info = contactMap.remove(uin);
        if (info != null) {
            contactsLayout.removeContact(uin);
        } else {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: no viewinfo of " + uin);
        }

        if (contactMap.size() == 0) {
            contactsLayout.setTips("");
            if (!sessionStopped) {
                showWaitingTips();
                cancelTipsTimer();
                scheduleTipsTimer();
                cancelTipsDisappear();
            } else {
                cancelTipsTimer();
                cancelTipsDisappear();
            }
        }
    }

    /**
     * Clears every receiver view and entry, then handles the tips the same way removeContact does
     * for an empty list. endSession calls this after setting sessionStopped, so the timers are
     * only cancelled there.
     */
    private void clearContacts() {
        for (Long key : contactMap.keySet()) {
            contactsLayout.removeContact(key);
        }
        contactMap.clear();
        contactsLayout.setTips("");
        if (!sessionStopped) {
            showWaitingTips();
            cancelTipsTimer();
            scheduleTipsTimer();
            cancelTipsDisappear();
        } else {
            cancelTipsTimer();
            cancelTipsDisappear();
        }
    }

    /**
     * Receivers shown on screen, keyed by uin; its size decides whether the waiting tip shows and
     * whether onReceiverFound reports.
     */
    private HashMap<Long, ContactEntry> contactMap = new HashMap<Long, ContactEntry>();

    /**
     * Opens the prepare page for the chosen peerUin with the files, the origin flags and the
     * device value, and finishes this page with no transition animation.
     */
    private void openPrepareActivity(int receiver_device) {
        Intent i = new Intent(QlinkSendDefaultActivity.this, QlinkSendPrepareActivity.class);
        i.putExtra("string_from", fromType);
        i.putExtra("string_filepaths", selectedFilePaths);
        i.putExtra("_PEER_UIN_", String.valueOf(peerUin));
        i.putExtra("_FROM_QLINK_START_", fromQlinkStart);
        i.putExtra("_DEVICE_", receiver_device);
        i.putExtra("_PEER_NICK_", appInterface.getLoyalObs().getNick(String.valueOf(peerUin)));
        startActivity(i);
        overridePendingTransition(0, 0);
        QlinkSendDefaultActivity.this.finish();
    }

    /**
     * Engine callbacks that drive both ways forward: a scanned peer goes straight to the prepare
     * page, and receivers found nearby are listed for a tap.
     */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
        @Override
        public void onUsersFound(Set<Long> peers) {
            // Calls are ignored once the session stopped or a peer was already chosen, so only the
            // first peer leads to navigation.
            if (sessionStopped) {
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onUserCome but had stop:");
                return;
            }
            if (0 != peerUin) {
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onUserCome but mPeerUin:" + peerUin);
                return;
            }
            // Takes one element from peers, which must not be empty because next() throws on an
            // empty set.
            peerUin = peers.iterator().next();

            QlinkProxyForQQ.getInstance().getUserInfo(String.valueOf(peerUin));

            // Device value 1 is passed only when the engine work model is 29, otherwise 0.
            int recv_device = 0;
            if (29 == appInterface.getLogicEngine().getWorkModel()) {
                recv_device = 1;
            }

            QlinkProxyForQQ.getInstance().reportAction("0X8004760", 1);
            openPrepareActivity(recv_device);
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onUserCome. mPeerUin:" + peerUin);
        }

        // On a hotspot failure the session ends and the permission chain runs again, which may
        // raise the GPS dialog or a request; its success path rebuilds the code.
        @Override
        public void onHotspotCreateFailed(int error) {
            endSession(false);
            checkPermissionsReady();
            hideWaitingTips();
            showRetryTips("连接创建失败，请刷新重试。", "刷新");
            contactsLayout.setTips("");
        }

        @Override
        public void onCloseMobileData(boolean accept) {
            if (accept) {
                QlinkUtil.showQlinkToastLong(appInterface, R.string.m_ACCEPT_POLICY);
            } else {
                QlinkUtil.showQlinkToastShort(appInterface, R.string.m_REFUSE_POLICY);
            }
        }

        // A closed hotspot ends the session without a restart and shows both the error tip and the
        // refresh button.
        @Override
        public void onHotspotClosed(String ssid, int reason) {
            endSession(false);
            showErrorTips("连接被关闭，请刷新重试。");
            hideWaitingTips();
            showRetryTips("连接被关闭，请刷新重试", "刷新");
            contactsLayout.setTips("");
        }

        @Override
        public void onReceiverFound(long peerUin, String peerNick) {
            // The report fires only for the first receiver, since the check runs before addContact
            // adds it.
            if (contactMap.size() == 0) {
                QlinkProxyForQQ.getInstance().reportAction("0X8004760", 1);
            }
            addContact(peerUin, peerNick);
        }

        @Override
        public void onReceiverLost(long peerUin, String peerNick) {
            removeContact(peerUin);
        }

        @Override
        public void onReceiverRemoved(long peerUin) {
            removeContact(peerUin);
        }
    };

    /**
     * Observer for app-wide events: foreground, screen, page-bundle, avatar and user-info updates.
     */
    private QlinkLoyalObs.Cb loyalListener = new QlinkLoyalObs.Cb() {
        @Override
        public void onBackground() {
            if (isFinishing()) {
                return;
            }
        }

        // Coming back to the foreground restarts the one-minute screen wake, but only for a live
        // session with the screen on.
        @Override
        public void onForeground() {
            if (isFinishing()) {
                return;
            }
            if (!sessionStopped && appInterface.getLoyalObs().isScreenOn()) {
                keepScreenOn();
            }
        }

        @Override
        public void onScreenChanged(boolean on) {
            if (isFinishing()) {
                return;
            }
            if (on && !sessionStopped && !appInterface.isInBackground()) {
                keepScreenOn();
            }
        }

        // Only a bundle whose _PgIndex_ is 1 shows the busy toast; a missing key reads as -1 and
        // is ignored.
        @Override
        public void onBundleChanged(Bundle info) {
            if (null == info) {
                return;
            }

            int pgIndex = info.getInt("_PgIndex_", -1);
            if (1 != pgIndex) {
                return;
            }

            QlinkUIUtil.showToastText("正在发送已选文件，请完成后再试。", 3);

        }

        @Override
        public void onHeadPathChanged(String uin, String headfile) {
            refreshContactAvatar(uin, headfile);
        }

        @Override
        public void onUserInfoChanged(QlAndQQInterface.UserInfo user) {
            updateContactNick(user.uin, user.nick);
        }
    };

    /**
     * Applies a nick from a user-info result to a listed receiver and redraws the list. Null
     * values and a nick equal to the uin are skipped. uin must parse as a long, because
     * Long.valueOf throws otherwise.
     */
    private void updateContactNick(String uin, String nick) {
        if (uin == null || nick == null) {
            return;
        }
        if (uin.equalsIgnoreCase(nick)) {
            return;
        }
        long peerUin = Long.valueOf(uin);
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onGetUserInfo uin:" + peerUin + " nick:" + nick);

        if (contactMap.containsKey(peerUin)) {
            ContactEntry entry = contactMap.get(peerUin);

            int key = entry.key;
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onGetUserInfo refresh ui. key:" + key + " uin:" + peerUin);

            QlinkContactsRelativeLayout.ContactData contact = entry.contact;
            if (nick != null) {
                contact.setNick(nick);
                contactsLayout.refreshContacts();
            } else {
                QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onGetUserInfo uin:" + peerUin + " nick=nlll");
            }
        } else {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: onGetUserInfo no find in mSearchedUin2Key. uin:" + peerUin);
        }
    }

    /**
     * Applies a downloaded avatar to a listed receiver, but only when the file exists and is not
     * empty. The uin must parse as a long.
     */
    private void refreshContactAvatar(String uin, String path) {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: refreshContactHead " + QlinkAppUtil.identityString(uin) + " path:" + path);
        if (FileUtil.fileExistsAndNotEmpty(path)) {
            long peerUin = Long.valueOf(uin);
            if (contactMap.containsKey(peerUin)) {
                ContactEntry entry = contactMap.get(peerUin);

                int key = entry.key;
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: refreshContactHead. key:" + key + " uin:" + peerUin);

                QlinkContactsRelativeLayout.ContactData info = entry.contact;
                info.setHeadPath(path);
                contactsLayout.refreshContacts();
            } else {
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: refreshContactHead no find in mSearchedUin2Key. uin:" + peerUin);
            }
        } else {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: refreshContactHead path is err ");
        }
    }

    /**
     * During a live session, back only opens the confirmation dialog. After the session stopped,
     * back stops the work and leaves, going to the default page when this page was opened from the
     * start page. It always returns true, so the event is consumed.
     */
    @Override
    public boolean onBackEvent() {
        //按下后退键
        if (!sessionStopped) {
            showExitDialog();
        } else {
            endSession(true);
            if (fromQlinkStart) {
                openDefaultActivity();
            } else {
                finish();
            }
        }
        return true;
    }

    /**
     * Only the back key is handled, through onBackEvent; other keys return false without going to
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackEvent();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Removes both observers first so no engine or app callback touches this page during teardown,
     * then cancels every timer, the screen wake and the file task.
     */
    @Override
    public void onDestroy() {
        appInterface.getLogicEngine().deleteObserver(engineListener);
        appInterface.getLoyalObs().deleteObserver(loyalListener);

        appInterface.getLoyalObs().setInReadySendPage(false);

        cancelTimeout();
        cancelTipsDisappear();
        cancelTipsTimer();
        cancelKeepScreenOn();
        // Also drops the first code generation if it is still waiting.
        handler.removeCallbacksAndMessages(null);

        if (null != fileFilterTask) {
            // true lets the background filter be interrupted; the field is cleared so
            // onPostExecute state is not reused.
            fileFilterTask.cancel(true);
            fileFilterTask = null;
        }

        hideWaitingTips();
        super.onDestroy();
    }

    /**
     * Posts a one-shot expiry after ms. If the session is still live then, it ends the session,
     * shows the expired-code and continue-waiting tips, and shows the no-receiver tip. While one
     * is pending, a second call is ignored.
     */
    protected void scheduleTimeout(long ms) {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: set TimeoutTimer");
        if (timeoutRunnable != null) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: TimeoutTimer had be setted");
            return;
        }

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: TimeoutTimer running...");
                // A timer firing after the session already stopped does nothing.
                if (sessionStopped) {
                    return;
                }

                QlinkProxyForQQ.getInstance().reportAction("0X8005661", 1);
                endSession(false);
                showErrorTips("二维码已失效，请刷新重试。");
                hideWaitingTips();
                showRetryTips("未找到附近的接收方", "继续等待");
                showNoReceiverTips();
                contactsLayout.setTips("");
                timeoutRunnable = null;
            }
        };
        handler.postDelayed(timeoutRunnable, ms);
    }

    protected void cancelTimeout() {
        if (timeoutRunnable != null) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: cancel setted TimeoutTimer");
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * Posts a one-shot task that shows the no-receiver tip after 22 s; later calls are ignored
     * while one is pending.
     */
    private void scheduleTipsTimer() {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: set TipsSSTimer");
        if (tipsTimerRunnable != null) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: TipsSSTimer had be setted");
            return;
        }

        tipsTimerRunnable = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: TipsSSTimer running...");
                showNoReceiverTips();
                tipsTimerRunnable = null;
            }
        };
        handler.postDelayed(tipsTimerRunnable, (1000 * 22));
    }

    private void cancelTipsTimer() {
        if (tipsTimerRunnable != null) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: cancel setted TipsSSTimer");
            handler.removeCallbacks(tipsTimerRunnable);
            tipsTimerRunnable = null;
        }
    }

    /**
     * Posts a one-shot task that hides the no-receiver tip at once after 20 s. showNoReceiverTips
     * starts it, so the tip stays up for that long.
     */
    private void scheduleTipsDisappear() {

        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: set TipsSSDisappearTimer");
        if (tipsDisappearRunnable != null) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: TipsSSDisappearTimer had be setted");
            return;
        }

        tipsDisappearRunnable = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: TipsSSDisappearTimer running...");
                hideNoReceiverTips(false);

                tipsDisappearRunnable = null;
            }
        };
        handler.postDelayed(tipsDisappearRunnable, 1000 * 20);
    }

    private void cancelTipsDisappear() {
        if (tipsDisappearRunnable != null) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: cancel setted TipsSSDisappearTimer");
            handler.removeCallbacks(tipsDisappearRunnable);
            tipsDisappearRunnable = null;
        }
    }

    /**
     * Builds and shows the exit confirmation. The first listener reports, ends the session with
     * stopWork and leaves the way onBackEvent does. The second listener only closes the dialog.
     * Calls while a dialog exists are ignored.
     */
    private void showExitDialog() {
        if (exitDialog != null) {
            return;
        }
        exitDialog = DialogUtil.createCustomDialog(this, 230,
                LanguageUtils.getRString(R.string.qlink_exit_title),
                LanguageUtils.getRString(R.string.qlink_exit_message),
                R.string.qlink_exit_wait, R.string.qlink_exit_stop,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        QlinkProxyForQQ.getInstance().reportAction("0X8005662", 1);
                        dismissExitDialog();
                        endSession(true);
                        if (fromQlinkStart) {
                            openDefaultActivity();
                        } else {
                            finish();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        dismissExitDialog();
                    }
                });

        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                exitDialog = null;
            }
        });

        exitDialog.show();
        return;
    }

    /**
     * Clears the field right away as well, so a new dialog can be built before the dismiss
     * listener runs.
     */
    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    // 保持屏幕常亮一分钟
    private void keepScreenOn() {
        // Each call restarts the one-minute window: the old release task is removed before a new
        // one is posted.
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: keepScreen");
        // The flag is still set when the screen is off; this only logs.
        if (!appInterface.getLoyalObs().isScreenOn()) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: keepScreenOn. but screen is off");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null != releaseScreenTimer) {
            handler.removeCallbacks(releaseScreenTimer);
        }

        releaseScreenTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: ReleaseScreenOn Timer running...");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                releaseScreenTimer = null;
            }
        };

        handler.postDelayed(releaseScreenTimer, 1000 * 60);
    }

    /**
     * Clears the flag at once and drops a pending release task.
     */
    private void cancelKeepScreenOn() {

        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: cancelkeepScreen");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null != releaseScreenTimer) {

            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL_NORMAL, "UI_LOG: cancelReleaseScreenOnTimer");

            handler.removeCallbacks(releaseScreenTimer);
            releaseScreenTimer = null;
        }
    }

    /**
     * Drops any running fade so the tip is fully visible again, then arranges for it to hide after
     * 20 s.
     */
    private void showNoReceiverTips() {
        noReceiverLayout.clearAnimation();
        noReceiverLayout.setVisibility(View.VISIBLE);
        scheduleTipsDisappear();

        QlinkProxyForQQ.getInstance().reportAction("0X8005CCF", 1);
    }

    /**
     * true fades the tip out over 2 s and keeps the end state. false hides it at once.
     */
    private void hideNoReceiverTips(boolean fade) {

        // The fading path keeps the view VISIBLE and only animates alpha to 0.
        if (fade) {
            AlphaAnimation am = new AlphaAnimation(1.0f, 0f);
            am.setDuration(2000);
            am.setFillAfter(true);
            noReceiverLayout.startAnimation(am);

        } else {
            noReceiverLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finishes right after starting the default page, and applies a top-to-bottom transition.
     */
    private void openDefaultActivity() {
        Intent i = new Intent(this, QlinkDefaultActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.push_top_bottom_in, R.anim.push_top_bottom_out);
    }

    /**
     * Runs once, on the first gain of focus, and paints the root, side and bottom panels in the
     * page background colour.
     */
    @Override
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);

        if (!wavesInitialized && hasFocus) {
            wavesInitialized = true;

            QlinkWaveBgRelativeLayout wavesBg = (QlinkWaveBgRelativeLayout) findViewById(R.id.root_panel);
            wavesBg.setBackgroundColor(getResources().getColor(R.color.qlink_bg));
            wavesBg.invalidate();

            RelativeLayout leftPanel = (RelativeLayout) findViewById(R.id.qlink_send_left_panel);
            leftPanel.setBackgroundColor(getResources().getColor(R.color.qlink_bg));
            leftPanel.invalidate();

            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.qlink_bg));
            bottomLayout.invalidate();

            RelativeLayout rightPanel = (RelativeLayout) findViewById(R.id.qlink_send_right_panel);
            rightPanel.setBackgroundColor(getResources().getColor(R.color.qlink_bg));
            rightPanel.invalidate();
        }
    }
}
