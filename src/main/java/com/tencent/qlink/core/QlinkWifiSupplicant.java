/*
 * Scans for Wi-Fi access points and joins one network with a password, reporting progress through
 * the Callback. startWifiApScan switches Wi-Fi on, triggers a scan and repeats it on a Timer,
 * while a scan-results receiver and the timer ticks post result fetches through QlinkLogicEngine;
 * stopWifiApScan ends this. connect and connectWhenEnabled store the ssid, password and timeout,
 * then either enable the network at once or wait for Wi-Fi to come on, guarded by a 5 second
 * enable timer and a connect timeout timer. A network-state receiver checks whether the connected
 * SSID is the target; on a match, stop clears the connect timers, the receiver, the stored
 * credentials and the posted tasks, and onConnected gets the gateway address. connState, the
 * timers and pendingTasks are touched from broadcast, Timer and engine threads.
 */
package com.tencent.qlink.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qmethod.protection.monitor.LocationMonitor;
import com.tencent.qmethod.protection.monitor.NetworkMonitor;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.QLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds at most one connection attempt at a time, because ssid, password and the timers are single
 * fields that each connect call overwrites.
 */
public class QlinkWifiSupplicant {

    private static final String TAG = "QlinkWifiSupplicant";

    private Context context;

    /**
     * onScanResults is only called from runnables posted through QlinkLogicEngine.post, while the
     * other methods can also run on Timer or broadcast threads.
     */
    interface Callback {
        void onScanResults(List<ScanResult> lst);

        /**
         * Receives 10 when startConnect cannot enable the network and 4 when the connect timeout
         * expires; stop has already run in both cases.
         */
        void onError(int errCode);

        void onConnecting(String ssid);

        /**
         * apGatewayIp is the gateway field of the DHCP info, or 0 when getDhcpInfo2 returns null.
         */
        void onConnected(int apGatewayIp);
    };

    private Callback callback;

    public QlinkWifiSupplicant(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    // 配网状态
    private final int stateIdle = 0;
    /**
     * connState goes from idle to enabling when Wi-Fi must be switched on first, to connecting
     * once a connect is started, and to connected when checkWifiConnected sees the target SSID;
     * stop sets it back to idle.
     */
    private final int stateEnabling = 1;
    private final int stateConnecting = 2;
    private final int stateConnected = 3;

    /**
     * Starts true so the first startWifiApScan passes its guard; the receiver and getScanResults
     * check it so results arriving after stopWifiApScan are dropped.
     */
    private boolean stopScan = true;// 扫wifi ap热点停止标志
    private Timer scanTimer;
    private BroadcastReceiver scanReceiver;

    private String ssid = null;
    private String password;
    /**
     * In seconds; startConnectTimeoutTimer multiplies it by 1000, so 30 gives a 30000 ms delay.
     * stop resets it to 0.
     */
    private int connectTimeout = 0;
    private BroadcastReceiver networkChangedReceiver = null;

    /**
     * Guards only scanReceiver registration; the timers and pendingTasks use the instance monitor
     * through synchronized methods and blocks instead.
     */
    private Object lock = new Object();

    private Timer connectTimeoutTimer = null;

    private Timer wifiEnableTimeoutTimer = null;

    private Timer retryGetIpTimer = null;

    private int connState = stateIdle; // 配网状态
    /**
     * True when the reflective startScanActive call worked; the scan timer then only triggers
     * scans and leaves result fetching to the broadcast.
     */
    private boolean activeScan = false; // 是否是主动扫描

    /**
     * Each posted runnable is added before posting and removes itself when it runs, so
     * clearPendingTasks only cancels the ones still waiting.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();  // [QLink] 添加到QlinkLogicEngine中执行的任务集合，stop时取消用

    public void startWifiApScan() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "startWifiApScan");

        // A second call while scanning returns here, so the receiver and the timer are not set up
        // twice.
        if(!stopScan) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "startWifiApScan but had start");
            return;
        }

        stopScan = false;
        // Registered before the scan is triggered so the first results broadcast is not missed.
        registerScanWifiApReceiver();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // A failure to switch Wi-Fi on is printed and ignored; scanning still proceeds.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int ret = triggerScan();
        long time = 1 * 1000;

        // A result of 2 means the reflective active scan ran, so the period becomes 500 ms; a
        // result of 1 or -1 keeps 1000 ms with activeScan false.
        if(2 == ret) {
            time = 500;
            activeScan = true;
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "startWifiApScan use ActiveScan");
        } else {
            activeScan = false;
        }
        startScanTimer(time);

        // An immediate fetch reports whatever results the system already holds, without waiting
        // for the first tick or broadcast.
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                // Removed first so a task that is already running is not later passed to
                // cancelTask by clearPendingTasks.
                removePendingTask(this);
                getScanResults();
            }
        });
    }

    public void stopWifiApScan() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "stopWifiApScan");
        // Set before the timer stops so a tick or posted fetch that is already in flight sees it
        // and returns from getScanResults; posted tasks are not cancelled here.
        stopScan = true;
        stopScanTimer();
        unregisterScanWifiApReceiver();
    }

    private int triggerScan() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns startActiveScan's code; callers other than startWifiApScan ignore it.
        return startActiveScan(wifiManager);
    }

    /**
     * 尝试使用主动扫描
     * @return 1:没使用主动扫描; 2:使用了主动扫描; -1:参数错误;
     */
    private static int startActiveScan(WifiManager wifiManager) {
        // Trace: a null manager returns -1; a successful reflective invoke returns 2; any
        // exception from the lookup or the invoke makes scanAvaliable false, so the fallback runs
        // and 1 is returned.
        int ret = -1;
        if(null == wifiManager) {
            return ret;
        }

        boolean scanAvaliable = true;
        try {
            // Looked up by name through reflection, so a missing method surfaces as
            // NoSuchMethodException and lands in the catch.
            Method method = WifiManager.class.getDeclaredMethod("startScanActive");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(wifiManager);
                scanAvaliable = true;
                ret = 2;
            } else {
                scanAvaliable = false;
            }
        } catch (Exception e) {
            scanAvaliable = false;
        }

        if(!scanAvaliable) {
            // Fallback: the manager is handed to NetworkMonitor.a and the result becomes 1.
            NetworkMonitor.a(wifiManager);
            ret = 1;
        }
        return ret;
    }

    /**
     * 主动扫描
     */
    public static void triggerActiveScan(Context ctx) {
        if(null == ctx) {
            return;
        }
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        startActiveScan(wifiManager);
    }

    private void registerScanWifiApReceiver() {
        // Under lock, so concurrent start and stop calls cannot register two receivers or
        // unregister one twice.
        synchronized (lock) {
            if (null == scanReceiver) {
                QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.USR,
                        "registerScanWifiApReceiver : mbStopScan[" + stopScan + "]");

                scanReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context paramContext, Intent paramIntent) {
                        if (paramIntent.getAction().equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.USR,
                                    "onReceive scan result: mbStopScan[" + stopScan + "]");

                            // Broadcasts that arrive after stopWifiApScan post nothing.
                            if(stopScan) {
                                return;
                            }

                            runOnEngineThread(new Runnable() {
                                @Override
                                public void run() {
                                    removePendingTask(this);
                                    getScanResults();
                                }
                            });
                        }
                    }
                };
                // Passing a broadcastPermission means only senders holding that permission are
                // delivered, and the null handler makes onReceive run on the main thread.
                context.registerReceiver(scanReceiver,
                        new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                        "com.qidianpre.permission", null);
            }
        }
    }

    private void unregisterScanWifiApReceiver() {
        synchronized (lock) {
            if (null != scanReceiver) {
                QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.USR,
                        "unRegisterScanWifiApReceiver : mbStopScan[" + stopScan + "]");
                context.unregisterReceiver(scanReceiver);
                // Cleared so a later startWifiApScan registers a fresh receiver.
                scanReceiver = null;
            }
        }
    }

    /**
     * 开启扫描周期timer
     */
    // 启动循环扫描AP的timer
    private synchronized void startScanTimer(final long inetval) {
        if (scanTimer != null) {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.USR,
                    "startScanTimer, but mScanTimer is not null");
        }

        // Checked inside the synchronized method, so no timer is created once scanning has been
        // stopped.
        if(stopScan) {
            return;
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, " startScanTimer. interval:" + inetval);
        scanTimer = new Timer();
        // schedule with delay and period both set to inetval: for 500 the task first runs at 500
        // ms, then every 500 ms, on the Timer's own thread.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                triggerScan();

                // In active-scan mode, results arrive only through the SCAN_RESULTS_AVAILABLE
                // broadcast.
                if(!activeScan) {// 非主动扫描时定时拉取扫描结果
                    runOnEngineThread(new Runnable() {
                        @Override
                        public void run() {
                            removePendingTask(this);
                            getScanResults();
                        }
                    });
                }
            }
        }, inetval, inetval);
    }

    private synchronized void stopScanTimer() {
        if (null != scanTimer) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "stopScanTimer");
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    private void getScanResults() {
        // Runs from posted runnables; returns early once scanning has stopped.
        if(stopScan) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.USR,
                    "getScanResults but had stoped");
            return;
        }
        List<ScanResult> list = null;
        // Any Throwable from the fetch is swallowed and leaves list null, which is not reported;
        // an empty list is still passed to onScanResults.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            list = NetworkMonitor.b(wifiManager);
        } catch (Throwable e) {
        }
        if (list != null) {
            callback.onScanResults(list);
        }
    }

    /**
     * 删除指定的WifiConfiguration
     */
    public void removeConfiguredNetwork(String ssid) {
        // A null or empty ssid returns; only the first matching configuration is removed because
        // of the break.
        if (ssid == null || ssid.length() == 0)
            return;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        if (configurationList == null) {
            return;
        }
        for (WifiConfiguration config : configurationList) {
            if (QlinkNetworkUtil.ssidEquals(ssid, config.SSID)) {
                wifiManager.removeNetwork(config.networkId);
                break;
            }
        }
    }

    /**
     * @param timeoutSeconds
     *            设置超时时间超时(单位s)
     */
    public boolean connect(String ssid, String password, int timeoutSeconds) {
        // Stored before the connected check so checkWifiConnected compares against the new target.
        this.ssid = ssid;
        this.password = password;
        this.connectTimeout = timeoutSeconds;

        if(null != callback) {
            // Fires before the already-connected check, so one call can produce onConnecting
            // followed directly by onConnected.
            callback.onConnecting(ssid);
        }

        // When already on the target, checkWifiConnected has run stop and onConnected, and no
        // receiver or timer is set up.
        boolean isConnected = checkWifiConnected();
        if(isConnected) {
            return true;
        }

        // Stays true on the enabling path, where true only means that enabling Wi-Fi was
        // requested.
        boolean isConnectSucceed = true;

        // 超时提前检测结束
        stopConnectTimeoutTimer();

        // The earlier connect timer is cancelled just above so it cannot run stop during this
        // attempt; the receiver is registered before enabling so the enabled and connected
        // broadcasts are caught.
        registerNetworkChangedReceiver();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "wifi is enable. start connect ssid:" + this.ssid);
            // Set before startConnect so an enabled broadcast arriving meanwhile makes
            // onWifiEnable skip a second connect.
            setConnState(stateConnecting);
            isConnectSucceed = startConnect();
        } else {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "wifi is not enable. first enable wifi" + this.ssid);
            try {
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setConnState(stateEnabling);
            // The connect then starts in onWifiEnable on the enabled broadcast or after 5 s from
            // this timer, whichever comes first; onWifiEnable cancels the timer.
            startWifiEnableTimeoutTimer();
        }
        return isConnectSucceed;
    }

    /**
     * Returns false without touching the stored fields when Wi-Fi is off; an enableNetwork failure
     * also returns false with no stop and no onError, and onConnecting is sent only after success.
     */
    public boolean connectWhenEnabled(String ssid, String password, int timeoutSeconds) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            this.ssid = ssid;
            this.password = password;
            this.connectTimeout = timeoutSeconds;

            boolean isConnected = checkWifiConnected();
            if(isConnected) {
                return true;
            }

            boolean enableNetworkRet = enableNetwork(ssid, password);

            if(enableNetworkRet) {
                if(null != callback) {
                    callback.onConnecting(this.ssid);
                }
                setConnState(stateConnecting);
                registerNetworkChangedReceiver();
                // Cancelled before starting because startConnectTimeoutTimer does nothing while a
                // timer already exists.
                stopConnectTimeoutTimer();
                startConnectTimeoutTimer(this.connectTimeout);
            }
            return enableNetworkRet;
        } else {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "wifi is not enable. first enable wifi" + this.ssid);
            return false;
        }
    }

    /**
     * 注册监听广播
     */
    private void registerNetworkChangedReceiver() {
        // Only one receiver at a time; stop unregisters it and clears the field.
        if (null != networkChangedReceiver) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.USR, "networkChangedReceiver has registered");
            return;
        }

        IntentFilter intentFilter = new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);

        networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context paramContext, Intent paramIntent) {
                String action = paramIntent.getAction();
                if (action.equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Wi-Fi enable恢复
                    int wifiState = paramIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEV,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION enabling");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEV,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION enabled");
                        // onWifiEnable is posted to the engine; if post returns false it runs
                        // directly on the broadcast thread so the connect still starts.
                        boolean ret = runOnEngineThread(new Runnable() {
                            @Override
                            public void run() {
                                removePendingTask(this);
                                onWifiEnable();
                            }
                        });
                        if(!ret) {
                            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.USR,
                                    "WIFI_STATE_CHANGED_ACTION enabled. runOnQlinkEngineThread failed");
                            onWifiEnable();
                        }
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEV,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION disabling");
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEV,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION disabled");
                        break;
                    default:
                        break;
                    }
                } else if (action.equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = paramIntent
                            .getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
                    if (QLog.isColorLevel()) {
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.CLR,
                                "networkChangedReceiver: state[" + info.getState() + "]");
                    }
                    // Any network reaching CONNECTED triggers this, so checkWifiConnected verifies
                    // the SSID before reporting success.
                    if (NetworkInfo.State.CONNECTED == info.getState()) {
                        // 连接到当前路由器
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.USR, "networkChangedReceiver: connected");
                        boolean ret = runOnEngineThread(new Runnable() {
                            @Override
                            public void run() {
                                removePendingTask(this);
                                checkWifiConnected();
                            }
                        });
                        // The runnable stays in pendingTasks when post fails, until
                        // clearPendingTasks empties the list.
                        if(!ret) {// 如果异步查询wifi联网状态失败，则在广播中同步查询wifi联网状态
                            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.USR, "networkChangedReceiver: connected. runOnQlinkEngineThread failed");
                            checkWifiConnected();
                        }
                    }
                }
            }
        };
        context.registerReceiver(networkChangedReceiver, intentFilter,
                "com.qidianpre.permission", null);
    }

    /**
     * 注销监听广播
     */
    private void unregisterNetworkChangedReceiver(Context context) {
        // Safe to call repeatedly; a null field means nothing is registered.
        if (null != networkChangedReceiver) {
            context.unregisterReceiver(networkChangedReceiver);
            networkChangedReceiver = null;
        }
    }

    /**
     * wifi连接状态监听器收到WIFI_STATE_CHANGED_ACTION的enable类型广播
     */
    private void onWifiEnable() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR,
                "WifiSupplicant-onWifiEnable. ssid:" + ssid);
        stopWifiEnableTimeoutTimer();
        // Starts only from idle or enabling; connecting means connect or the enable timer has
        // already called startConnect.
        if (stateConnected != connState && stateConnecting != connState) {
            startConnect();
        }
    }

    /**
     * 等待wifi启用超时(5s)后直接开始连接
     */
    private synchronized void startWifiEnableTimeoutTimer() {
        // At most one enable timer exists; it runs once after 5000 ms.
        if (null == wifiEnableTimeoutTimer) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, " startWifiEnableTimeoutTimer");
            wifiEnableTimeoutTimer = new Timer();
            wifiEnableTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.USR, "WifiEnableTimeoutTimer runing...");
                    // Runs on the Timer thread. Moving to connecting makes a late enabled broadcast
                    // skip its own startConnect in onWifiEnable.
                    setConnState(stateConnecting);
                    startConnect();
                }
            }, 5000);
        }
    }

    private synchronized void stopWifiEnableTimeoutTimer() {
        if (null != wifiEnableTimeoutTimer) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, " stopWifiEnableTimeoutTimer");
            wifiEnableTimeoutTimer.cancel();
            wifiEnableTimeoutTimer = null;
        }
    }

    /**
     * Trace: password "12345678" (8 chars) gives WPA_PSK with a quoted key; "1234567" or null
     * gives an open network with key management NONE. The SSID is wrapped in quotes, so MyAP
     * becomes "MyAP" with the quote marks.
     */
    private boolean enableNetwork(String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        if (null != password && password.length() >= 8) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.preSharedKey = "\"" + password + "\"";
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int netId = -1;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> wcgIDs = wifiManager.getConfiguredNetworks();
        if (wcgIDs != null) { // 全部配置中找同名ssid的配置
            // No break, so when several configurations match, the last one's networkId is used.
            for (WifiConfiguration config : wcgIDs) {
                if (QlinkNetworkUtil.ssidEquals(wifiConfig.SSID, config.SSID)) {
                    netId = config.networkId;
                }
            }
        }

        if(-1 == netId) {// 如果是新配置wifi，加入配置列表
            // addNetwork returns -1 when the configuration cannot be added.
            netId = wifiManager.addNetwork(wifiConfig);
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "enableNetwork. netId[" + netId + "]. ssid:" + ssid);

        // The second argument true disables the other configured networks, so the device attempts
        // this one.
        boolean ret = wifiManager.enableNetwork(netId, true);
        if (ret) {
            // The save result is only logged; it does not change the return value.
            boolean saveConfigRet = wifiManager.saveConfiguration();
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "enableNetwork. connecting it.... ssid:"
                    + ssid + " saveConfigRet:" + saveConfigRet + " wcgID:" + netId);
        } else {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.USR,
                    "enableNetwork. connect failed. ssid:" + ssid);
            return false;
        }
        return true;
    }

    /**
     * 开始真正的连接
     */
    private boolean startConnect() {
        // Success arms the connect timeout; failure runs stop and reports error 10, so one failed
        // enable ends the attempt.
        boolean ret = enableNetwork(ssid, password);

        if (ret) {
            startConnectTimeoutTimer(connectTimeout);
        } else {
            stop();
            if (null != callback) {
                callback.onError(10);
            }
            return false;
        }
        return true;
    }

    private synchronized void startConnectTimeoutTimer(int timeoutSeconds) {
        if (null == connectTimeoutTimer) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, " startConnectTimeoutTimer");
            connectTimeoutTimer = new Timer();
            // timeoutSeconds * 1000 is int arithmetic: 0 fires at once, and a value above 2147483
            // overflows into a negative delay, which Timer.schedule rejects with
            // IllegalArgumentException.
            connectTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.USR, "connectTimeoutTimer runing...");
                    // stop runs before onError so the callback sees an idle instance with no
                    // timers or receiver.
                    stop();
                    if (null != callback) {
                        callback.onError(4);
                    }
                }
            }, timeoutSeconds * 1000);
        }
    }

    private synchronized void stopConnectTimeoutTimer() {
        if (null != connectTimeoutTimer) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, " stopConnectTimeoutTimer");
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }
    }

    /**
     * 检查wifi是否连接到目标ssid上
     */
    private boolean checkWifiConnected() {
        // Returns true only when the device is connected and its SSID matches the stored ssid.
        // stop runs first, setting idle and clearing ssid, then the state is set to connected so
        // it survives stop; the gateway is read after stop.
        boolean bRet = isWifiConnected();
        if (bRet) {
            String connectedSSID = getConnectedSsid();
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "checkWifiConnected. wifi is " +
                    "connected ssid:" + connectedSSID);
            if (QlinkNetworkUtil.ssidEquals(ssid, connectedSSID)) {
                stop();
                setConnState(stateConnected);
                int gatewayIp = (null == getDhcpInfo2() ? 0 : getDhcpInfo2().gateway);

                if (null != callback) {
                    callback.onConnected(gatewayIp);
                }
            } else {
                // Connected to a different network counts as not connected, and nothing is
                // stopped.
                bRet = false;
            }
        }
        return bRet;
    }

    private void stopRetryGetIpTimer() {
        if (null != retryGetIpTimer) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, " stopConectedReTryGetIPTimer");
            retryGetIpTimer.cancel();
            retryGetIpTimer = null;
        }
    }

    public int getGatewayIp() {
        // Returns 0 when no DHCP info is available.
        DhcpInfo dhcpInfo = getDhcpInfo2();
        if (dhcpInfo != null) {
            return dhcpInfo.gateway;
        }
        return 0;
    }

    public void stop() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "WifiSupplicant stop ssid:" + ssid);
        // Touches only the connect side; scanning continues unless stopWifiApScan is called, but
        // any scan fetches still waiting in pendingTasks are cancelled too.
        unregisterNetworkChangedReceiver(context);

        stopWifiEnableTimeoutTimer();
        stopConnectTimeoutTimer();
        stopRetryGetIpTimer();

        // A connected state is overwritten to idle here, which is why checkWifiConnected sets
        // connected after calling stop.
        setConnState(stateIdle);
        ssid = null;
        password = null;
        connectTimeout = 0;
        activeScan = false;

        clearPendingTasks();
    }

    /**
     * 禁用手机wifi
     */
    public static void disableWifi() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "disableWifi");
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiManager.setWifiEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启手机wifi，并连接到指定ssid
     */
    public static boolean enableWifi(String targetSSID) {
        // Trace: a null or empty targetSSID returns true; a null configuration list returns false;
        // otherwise the result comes from the last matching enableNetwork call, and false when
        // nothing matches.
        boolean bRet = true;
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiManager.setWifiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (targetSSID != null && targetSSID.length() != 0) {
            List<WifiConfiguration> wcgIDs = wifiManager.getConfiguredNetworks();
            if (wcgIDs == null) {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.USR,
                        "getConfiguredNetworks failed. enableWifi SSID[" + targetSSID + "] failed:");
                bRet = false;
            } else {
                boolean enableRet = false;
                for (WifiConfiguration config : wcgIDs) {
                    if (QlinkNetworkUtil.ssidEquals(targetSSID, config.SSID)) {
                        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "enableWifi networkId[" + config.networkId
                                + "]");
                        enableRet = wifiManager.enableNetwork(config.networkId, true);
                    }
                }
                bRet = enableRet;
            }
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "enableWifi SSID[" + targetSSID + "] result:"
                + bRet);

        return bRet;
    }

    /**
     * Uses the application context, so it works without an instance.
     */
    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * 手机wifi开启或关闭
     */
    public static void setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiManager.setWifiEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前手机是否连接其他wifi
     */
    public static boolean isWifiConnected() {
        boolean bRet = false;
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        // True only when the WifiInfo obtained through LocationMonitor.a is non-null and its
        // network id is not -1.
        WifiInfo wifiInfo = LocationMonitor.a(wifiManager);
        if (wifiInfo != null && (-1 != wifiInfo.getNetworkId())) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * 当前连接的wifi ssid
     */
    public static String getConnectedSsid() {
        String connectedSsid = null;
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = LocationMonitor.a(wifiManager);
        // Returns null when no WifiInfo is available.
        if (wifiInfo != null) {
            connectedSsid = NetworkMonitor.b(wifiInfo);
        }
        return connectedSsid;
    }

    public static DhcpInfo getDhcpInfo2() {
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getDhcpInfo();
    }

    /**
     * Not synchronized, so a Timer thread and the engine thread can both write connState.
     */
    private void setConnState(int newState) {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.USR, "setConnSate mConnState:" + connState + "->" + newState);
        connState = newState;
    }

    /**
     * Added before posting so a task that runs at once can still find and remove itself; returns
     * what post returns.
     */
    private boolean runOnEngineThread(Runnable runnable) {
        if(null != runnable) {
            synchronized (this) {
                pendingTasks.add(runnable);
            }
            return QlinkLogicEngine.post(runnable);
        } else {
            return false;
        }
    }

    private void clearPendingTasks() {
        // Copied under the monitor, then cancelled outside it so cancelTask is never called while
        // holding the lock.
        ArrayList<Runnable> tasks = new ArrayList<>();
        synchronized (this) {
            if(pendingTasks.size() > 0) {
                tasks.addAll(pendingTasks);
                pendingTasks.clear();
            }
        }

        for(Runnable task : tasks) {
            QlinkLogicEngine.cancelTask(task);
        }
    }

    /**
     * 移除掉已完成的任务
     */
    private void removePendingTask(Runnable task) {
        // A null task is ignored; removal uses the runnable's own equals, which for these
        // anonymous classes is identity.
        if(null != task) {
            synchronized (this) {
                pendingTasks.remove(task);
            }
        }
    }
}
