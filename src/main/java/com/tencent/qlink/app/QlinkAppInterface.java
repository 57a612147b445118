/*
 * Runtime object for the qlink process: it lazily builds shared helpers, registers broadcast
 * receivers on creation and kills the process on account broadcasts, on a verified exit broadcast
 * or when the live manager's release timer fires. The constructor publishes itself in the static
 * instance field and runs a startup step before onCreate. onCreate then follows a fixed order:
 * receivers, proxy context, observer init, live-manager start, and finally the start notification.
 * Foreground and background transitions set a flag and are forwarded to the observer.
 */
package com.tencent.qlink.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;

import com.tencent.common.app.AppInterface;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.common.config.AppSetting;
import com.tencent.mobileqq.app.ThreadManager;
import com.tencent.mobileqq.persistence.EntityManagerFactory;
import com.tencent.mobileqq.startup.director.StartupDirector;
import com.tencent.mobileqq.startup.step.Step;
import com.tencent.mobileqq.utils.TimeFormatterUtils;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.MD5;
import com.tencent.qphone.base.util.QLog;

import java.util.ArrayList;

import mqq.app.Constants;
import mqq.app.MobileQQ;

public class QlinkAppInterface extends AppInterface {

    /**
     * Assigned in the constructor, so it refers to the most recently constructed instance and
     * stays null before that.
     */
    public static QlinkAppInterface instance = null;
    /**
     * Guards the three lazy getters so concurrent callers share a single instance of each helper.
     */
    private Object lock = new Object();
    private QlinkLogicEngine logicEngine = null;
    private QlinkLiveManager liveManager = null;
    private QlinkLoyalObs loyalObs;
    private boolean inBackground;

    private static final String TAG = "QlinkAppInterface";
    private String version = "Qlink_1.0";

    private static final String EXIT_ACTION = "com.tencent.process.exit";

    public QlinkAppInterface(BaseApplicationImpl application, String uin) {
        super(application, uin);
        instance = this;
        initStartupStep();
    }

    //////////////逻辑模块/////////////
    public QlinkLogicEngine getLogicEngine() {
        synchronized (lock) {
            if (logicEngine == null) {
                logicEngine = new QlinkLogicEngine(this);
            }
            return logicEngine;
        }
    }

    public QlinkLiveManager getLiveManager() {
        synchronized (lock) {
            if (liveManager == null) {
                liveManager = new QlinkLiveManager(this);
            }
            return liveManager;
        }
    }

    public QlinkLoyalObs getLoyalObs() {
        synchronized (lock) {
            if (loyalObs == null) {
                loyalObs = new QlinkLoyalObs(this);
            }
            return loyalObs;
        }
    }

    public int getAppid() {
        return AppSetting.APP_ID;
    }

    /**
     * Returns null for every uin.
     */
    public EntityManagerFactory getEntityManagerFactory(String uin) {
        return null;
    }

    /**
     * Creates step 11 with a new director and runs it synchronously inside the constructor.
     */
    private void initStartupStep() {
        Step mStartupStep = Step.AmStepFactory.createStep(11, new StartupDirector(), null);
        mStartupStep.step();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, Log.levelLow, "QlinkApp  onCreate Ver[" + version + "]");


        super.onCreate(savedInstanceState);
        TimeFormatterUtils.a();
        registerAccountReceiver();
        registerExitReceiver();
        // The proxy receives its context before the observer and live manager start, and the start
        // notification is sent only after both.
        QlinkProxyForQQ.getInstance().setContext(getApp().getApplicationContext());
        getLoyalObs().init();
        // Arms the 60-second release timer; unless some keep lock is acquired before it fires,
        // exitProcess runs.
        getLiveManager().start();
        QlinkProxyForQQ.getInstance().notifyQlinkStart();
    }

    public String getCurrentAccountUin() {
        return getAccount();
    }

    public BaseApplication getApp() {
        return app;
    }


    @Override
    public void onRunningBackground() {
        super.onRunningBackground();
        // Plain flag read by isInBackground; it starts false.
        inBackground = true;

        getLoyalObs().onRunningBackground();
    }

    @Override
    public void onRunningForeground() {
        super.onRunningForeground();
        inBackground = false;

        getLoyalObs().onRunningForeground();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public boolean isActive() {
        return !isBackground_Stop;
    }

    /**
     * Reads the property keyed by the nickName key name followed by the uin; a missing or empty
     * value falls back to the uin itself, and a null uin yields null.
     */
    public String resolveNickName(String uin) {
        if (uin == null) return null;
        String name = getApplication().getProperty(Constants.PropertiesKey.nickName.toString() + uin);
        if (name == null || name.length() == 0) name = uin;
        return name;
    }

    /**
     * Accepts a code matching the hash for the current minute or for the previous one, so a code
     * built just before the minute turned still passes. A null or empty code is rejected.
     */
    private static boolean verifyExitRequest(String verifyCode, ArrayList<String> processNameList) {
        if (verifyCode == null || verifyCode.length() == 0) return false;

        if (verifyCode.equals(buildVerifyCode(processNameList, false)) ||
                verifyCode.equals(buildVerifyCode(processNameList, true))) {
            return true;
        }
        return false;
    }

    /**
     * Concatenates the exit action, local year, 1-based month (Time.month counts from 0), day,
     * hour, minute and the list's toString or the literal null, with no separators, then returns
     * MD5(MD5(s) + s). At 9:05 on day 3 of month index 1, the time part after the year reads 2, 3,
     * 9, 5.
     */
    private static String buildVerifyCode(ArrayList<String> processNameList, boolean onMinuteLess) {
        Time t = new Time();
        t.setToNow();
        if (onMinuteLess) {
            t.set(t.toMillis(false) - 60 * 1000);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(EXIT_ACTION);
        sb.append(t.year);
        sb.append(t.month + 1);
        sb.append(t.monthDay);
        sb.append(t.hour);
        sb.append(t.minute);
        sb.append(processNameList == null ? "null" : processNameList.toString());
        String verify = MD5.toMD5(MD5.toMD5(sb.toString()) + sb.toString());
        return verify;
    }

    /**
     * A null or empty list targets every process; otherwise the current process name must appear
     * in it.
     */
    private boolean isCurrentProcessListed(ArrayList<String> processNameList) {
        if (processNameList == null || processNameList.size() == 0) {
            return true;
        } else if (processNameList.contains(getApplication().getCurrentProcessName())) {
            return true;
        }
        return false;
    }

    /**
     * Unregisters only the account receiver, then kills its own pid after 900 ms from the
     * sub-thread handler. A failed unregister, such as on a second call, is printed and ignored.
     */
    public void exitProcess() {
        try {
            app.unregisterReceiver(accountReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        ThreadManager.getSubThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 900);
    }

    private void registerExitReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXIT_ACTION);
        // With a broadcast permission given, only senders holding that permission can deliver this
        // action.
        app.registerReceiver(this.exitReceiver, intentFilter, "com.qidianpre.permission", null);
    }


    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (EXIT_ACTION.equals(action)) {
                Bundle bundle = intent.getExtras();
                ArrayList<String> processNameList = bundle.getStringArrayList("procNameList");
                String verifyCode = intent.getExtras().getString("verify");
                // Both the time-based code and the process-name check must pass before the request
                // is logged and the process exits.
                if (verifyExitRequest(verifyCode, processNameList) == true) {
                    if (isCurrentProcessListed(processNameList) == true) {
                        if (QLog.isColorLevel())
                            QLog.e(TAG, QLog.CLR, "***exitProcexx*** receive broacast action=" + intent.getAction());
                        exitProcess();
                    }
                }
            }
        }
    };

    private void registerAccountReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqq.qidianpre.intent.action.ACCOUNT_KICKED");
        intentFilter.addAction("mqq.intent.action.EXIT_" + app.getPackageName());
        //帐号切换
        intentFilter.addAction("mqq.intent.action.ACCOUNT_CHANGED");
        //帐号过期
        intentFilter.addAction("mqq.intent.action.ACCOUNT_EXPIRED");
        //帐号登出
        intentFilter.addAction("mqq.intent.action.LOGOUT");
        intentFilter.addAction("mqq.intent.action.LOGIN");

        // Same permission restriction as the exit receiver; exitProcess later unregisters this
        // receiver.
        app.registerReceiver(this.accountReceiver, intentFilter, "com.qidianpre.permission", null);
    }

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            // Account change, kick, expiry, logout or the package-scoped exit action all end the
            // process; the scoped action name is rebuilt from MobileQQ's context at receive time.
            if (action.equals("mqq.intent.action.ACCOUNT_CHANGED")
                    || action.equals("mqq.qidianpre.intent.action.ACCOUNT_KICKED")
                    || action.equals("mqq.intent.action.ACCOUNT_EXPIRED")
                    || action.equals("mqq.intent.action.LOGOUT")
                    || action.equals("mqq.intent.action.EXIT_" + MobileQQ.getContext().getPackageName())) {
                if (QLog.isColorLevel())
                    QLog.e(TAG, QLog.CLR, "***exitProcexx*** receive broacast action=" + intent.getAction());
                exitProcess();
            } else if (action.equals("mqq.intent.action.LOGIN")) {
                // A login only stops the logic engine's processor, creating the engine first if it
                // does not exist yet.
                getLogicEngine().stopProcessor();
            }
        }
    };

    @Override
    public void onDestroy() {
        Log.info(TAG, Log.levelLow, "QlinkApp  onDestroy");
        // The observer's avatar receiver and the receivers onCreate registered are released
        // before the base teardown runs; exitProcess may already have released the account one.
        getLoyalObs().unregisterAvatarReceiver();
        try {
            app.unregisterReceiver(exitReceiver);
            app.unregisterReceiver(accountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
