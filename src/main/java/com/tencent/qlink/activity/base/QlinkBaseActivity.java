/*
 * Base activity for the Qlink screens. On create it takes the QlinkAppInterface runtime, acquires
 * a keep lock named after the concrete class, and starts the shared shake listener when the
 * screenshot setting is on; on destroy it releases that lock. onResume records the visible class
 * in the static currentActivity and in a "screen_shot" preference, while pause and stop deactivate
 * any screenshot helper. Activity launches catch and print their exceptions instead of throwing.
 * The shortcut prompt appears only when several persisted preference conditions all hold.
 */
package com.tencent.qlink.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.app.ScreenShot;
import com.tencent.mobileqq.app.ShakeListener;
import com.tencent.mobileqq.msf.sdk.SettingCloneUtil;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkCustomWithCheckBoxDialog;
import com.tencent.theme.SkinnableActivityProcesser;
import com.tencent.widget.immersive.ImmersiveUtils;
import com.tencent.widget.immersive.SystemBarCompact;

import cooperation.plugin.PluginIphoneTitleBarActivity;

public abstract class QlinkBaseActivity extends PluginIphoneTitleBarActivity
        implements SkinnableActivityProcesser.Callback {
    /**
     * Static and shared by every instance; set on resume and when the shake listener starts, and
     * cleared when it stops or when the activity it holds is destroyed.
     */
    static QlinkBaseActivity currentActivity;
    private final String className = getClass().getSimpleName();
    /**
     * One lock per activity instance, acquired in onCreate and released in onDestroy.
     */
    private QlinkLiveManager.KeepLock keepLock = null;

    private SkinnableActivityProcesser skinProcesser;
    public SystemBarCompact statusBar;

    /**
     * Set to true when the user opens the file manager from the file record button.
     */
    private boolean inQQPage = false;

    public QlinkAppInterface appInterface;
    protected QlinkCustomWithCheckBoxDialog checkBoxDialog;

    protected ImageView fileRecordButton;
    private RelativeLayout rootLayout;
    /**
     * True between onPause and the next onResume.
     */
    boolean isPaused;
    protected boolean finishing = false;
    ScreenShot screenShot;

    private ImageView fileRecordTip;
    /**
     * A single static listener shared by all instances, so registering or unregistering from any
     * screen affects the same object.
     */
    private final static ShakeListener shakeListener = new ShakeListener();

    /**
     * Finishes the activity for any intent it receives, without checking the action.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skinProcesser = new SkinnableActivityProcesser(this, this);
        // The keep lock below reads appInterface, so this activity relies on the runtime being a
        // QlinkAppInterface.
        if (getAppRuntime() instanceof QlinkAppInterface) {
            appInterface = (QlinkAppInterface) getAppRuntime();
        }
        keepLock = appInterface.getLiveManager().createLock(getClass().getSimpleName());
        keepLock.acquire();

        checkScreenShotSetting();
    }

    protected void onExtraSetup() {

    }

    @Override
    public void setContentViewNoTitle(int id) {
        // When a translucent status bar is requested and supported, the layout is inflated by hand
        // with fitsSystemWindows so content stays below the status bar, and init then receives the
        // launching intent; otherwise super handles it.
        if (mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            mDensity = getResources().getDisplayMetrics().density;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = LayoutInflater.from(this).inflate(id, null, false);
            contentView.setFitsSystemWindows(true);
            setContentView(contentView, false);
            init(getIntent());
        } else {
            super.setContentViewNoTitle(id);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Intentionally empty.
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally empty.
    }

    private void checkScreenShotSetting() {
        // The setting defaults to false when absent; only when it is on is the shake listener
        // registered.
        boolean bOpen = SettingCloneUtil.readValue(
                BaseApplicationImpl.getContext(), null,
                getString(2131694150),
                "qqsetting_screenshot_key", false);

        if (bOpen) {
            startShakeListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int color;
        // Same immersive condition as setContentViewNoTitle; a new SystemBarCompact is created on
        // every resume.
        if (mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            color = this.getResources().getColor(2131035365);
            statusBar = new SystemBarCompact(this, true, color);
            statusBar.init();
        }

        currentActivity = this;

        isPaused = false;
        // MODE_MULTI_PROCESS above API 10 lets other processes read the value; the editor uses
        // apply above API 8 and commit otherwise.
        SharedPreferences settings = getSharedPreferences("screen_shot",
                Build.VERSION.SDK_INT > 10 ? Context.MODE_MULTI_PROCESS : 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentactivity", getClass().getName());
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Called on both pause and stop; the null check in deactivateScreenShot makes the second
        // call do nothing.
        deactivateScreenShot();

        isPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        deactivateScreenShot();
    }

    /**
     * Marks finishing before the platform finish, so subclasses can tell a deliberate close apart.
     */
    public void finish() {
        finishing = true;
        super.finish();
    }

    /**
     * Back press goes straight to finish; onBackEvent is not consulted here.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Forwards to super, then to this class's onSaveInstanceState, which does nothing.
     */
    public void IOnSaveInstanceState(Bundle saveInstanceState) {
        super.IOnSaveInstanceState(saveInstanceState);
        this.onSaveInstanceState(saveInstanceState);
    }

    public void IOnRestoreInstanceState(Bundle savedInstanceState) {
        super.IOnRestoreInstanceState(savedInstanceState);
        this.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (skinProcesser != null) {
            skinProcesser.destory();
        }
        dismissCheckBoxDialog();
        if (currentActivity == this) {
            currentActivity = null;
        }
        // Releases the lock taken in onCreate; the skin processor and checkbox dialog are cleaned
        // up first.
        keepLock.release();
        super.onDestroy();
    }

    private void deactivateScreenShot() {
        if (null != screenShot) {
            screenShot.disactivate();
            screenShot = null;
        }
    }

    /**
     * True when the intent has no explicit component or its component's package differs from the
     * app's. For example, an implicit view intent with no component counts as external.
     */
    public static boolean isExternalIntent(Intent intent) {
        return !(intent.getComponent() != null && intent.getComponent()
                .getPackageName()
                .equals(BaseApplicationImpl.getContext().getPackageName()));
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        try {
            super.startActivity(intent, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Internal launches get FLAG_ACTIVITY_NO_USER_ACTION, so this activity's onUserLeaveHint
        // is not called; every intent, internal or external, also gets the "leftViewText" extra.
        if (!isExternalIntent(intent))
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        intent.putExtra("leftViewText", setLastActivityName());

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a resource string that serves as the left view text of the next screen; it sets
     * nothing.
     */
    public String setLastActivityName() {
        return getString(2131690355);
    }

    public void startShakeListener() {
        // Registration runs on a new thread with rate 0, the fastest accelerometer delay;
        // currentActivity is set at once, before the registration finishes.
        Thread t = new Thread(new Runnable() {
            public void run() {
                SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                sm.registerListener(shakeListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        0);
            }
        });
        t.start();
        currentActivity = this;
    }

    public void stopShakeListener() {
        // Unregisters the shared listener and clears currentActivity for all screens.
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        sm.unregisterListener(shakeListener);
        currentActivity = null;
    }

    /**
     * 「返回」事件的处理
     *
     * @return
     *      true 捕获到事件，后续系统中断处理
     *      false 不处理，交由基类处理
     */
    public boolean onBackEvent() {
        // Default handling finishes the screen and returns false, leaving further handling to the
        // base class.
        finish();
        return false;
    }

    public void bindViews() {
        fileRecordButton = (ImageView) findViewById(2131237298);
        // The handler reads fileRecordTip, which is assigned below, before any click can happen.
        fileRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QlinkAppUtil.Log.info(className, QlinkAppUtil.Log.levelLow, "UI_LOG: click filerecord:");
                setInQQPage(true);
                fileRecordTip.setVisibility(View.GONE);
                QlinkProxyForQQ.getInstance().reportAction("0X8004750", 1);
                QlinkUIUtil.openFileManagerSimple(appInterface, getActivity(), true);
            }
        });
        fileRecordTip = (ImageView) findViewById(2131237299);
    }

    public void hideFileRecordTip(boolean hide) {
        fileRecordTip.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    protected void setInQQPage(boolean inQQPage) {
        QlinkAppUtil.Log.info(className, QlinkAppUtil.Log.levelLow, "UI_LOG: setInQQPage:" + this.inQQPage + " -> " + inQQPage);
        this.inQQPage = inQQPage;
    }

    public boolean isInQQPage() {
        return inQQPage;
    }

    public boolean maybeShowCheckBoxDialog(final DialogInterface.OnDismissListener l) {
        // Example: shortcut not added, "don't remind" never chosen, one successful transfer and an
        // ask count of 2 means the dialog shows and the count becomes 3; on the next call the
        // count check fails.
        if (!QlinkSharedPref.getInstance().isShortcutAdded() // 没有加快捷方式
                && !QlinkSharedPref.getInstance().isNotTipsCreateShortcut() // 没有选过“不再提示”
                && QlinkSharedPref.getInstance().getTransCount() > 0 // 当成功传输 >= 1
                && QlinkSharedPref.getInstance().getAskCount() < 3) { // 询问次数 < 3
            // An open dialog returns false without counting another ask.
            if (null != checkBoxDialog) {
                return false;
            }
            // The ask count is raised before showing, so a dialog dismissed without a choice still
            // counts.
            QlinkSharedPref.getInstance().increaseAskCount();
            checkBoxDialog = QlinkCustomWithCheckBoxDialog.create(this);
            checkBoxDialog.setupDialog(
                    getString(2131697548),
                    getString(2131697547),
                    2131697550,
                    2131697552,
                    2131697640, new DialogInterface.OnClickListener() {
                        // Confirm saves the checkbox choice, adds the launcher shortcut and marks
                        // it added, so the first condition blocks later prompts.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            QlinkProxyForQQ.getInstance().reportAction("0X8004AF6", 1);
                            boolean bNotTips = checkBoxDialog.isCheckBoxChecked();
                            if (bNotTips) {
                                QlinkProxyForQQ.getInstance().reportAction("0X8004AF7", 1);
                            }
                            QlinkSharedPref.getInstance().setNotTipsCreateShortcut(bNotTips);

                            QlinkUtil.addLauncherShortcut(appInterface.getApp());
                            QlinkSharedPref.getInstance().setShortcutAdded(true);
                            dismissCheckBoxDialog();
                        }
                    }, new DialogInterface.OnClickListener() {
                        // Cancel only saves the checkbox choice; the prompt can still return until
                        // the ask limit is reached.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean bNotTips = checkBoxDialog.isCheckBoxChecked();
                            QlinkProxyForQQ.getInstance().reportAction("0X8004AF5", 1);
                            if (bNotTips) {
                                QlinkProxyForQQ.getInstance().reportAction("0X8004AF7", 1);
                            }
                            QlinkSharedPref.getInstance().setNotTipsCreateShortcut(bNotTips);
                            dismissCheckBoxDialog();
                        }
                    });
            // The caller's listener runs when the dialog goes away through either button.
            checkBoxDialog.setOnDismissListener(l);
            checkBoxDialog.show();
            QlinkProxyForQQ.getInstance().reportAction("0X8004AF4", 1);
            return true;
        }
        return false;
    }

    public void dismissCheckBoxDialog() {
        if (null != checkBoxDialog) {
            checkBoxDialog.dismiss();
            checkBoxDialog = null;
        }
    }

    public void sendDestroyFileManagerBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qlink.destory.fmactivity");
        // Only receivers holding the named permission get this broadcast.
        appInterface.getApp().sendBroadcast(intent, "com.qidianpre.permission");
    }

    public boolean IIsWrapContent() {
        return false;
    }

    public void setScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
