/*
 * Turns the device's Wi-Fi hotspot on and off through WifiManager methods reached by reflection,
 * then watches it with two 500 ms timers and reports outcomes through WifiApCallback. createWifiAp
 * switches the hotspot on and starts the create timer, which polls until the hotspot is up with
 * the requested SSID. On success that timer stops and starts the hotspot-state timer, which polls
 * until the hotspot goes off or its SSID changes, then reports the closure. Both timers read the
 * shared apSsid. Start and stop of each timer are synchronized because timer threads and callers
 * both stop them. A vendor profile object, when present, is read and written alongside the
 * standard WifiConfiguration.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qmethod.protection.monitor.LocationMonitor;
import com.tencent.qmethod.protection.monitor.NetworkMonitor;
import com.tencent.qphone.base.util.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkWifiAP {
    private static final String TAG = "QlinkWifiAP";
    /**
     * Milliseconds, used as both the first delay and the repeat interval of each timer.
     */
    private final int timerPeriod;
    private Context context;
    private WifiApCallback callback;
    /**
     * Counts polls where the hotspot is on but has the wrong SSID; it is reset each time a create
     * timer starts.
     */
    private int retryCount;
    /**
     * SSID from the latest createWifiAp call that got past the unsupported-device check. Both
     * timers compare against it and pass it to the callback.
     */
    private String apSsid;
    private Timer createTimer;
    private Timer hotspotStateTimer;

    public QlinkWifiAP(Context context, WifiApCallback callback) {
        timerPeriod = 500;
        retryCount = 0;
        apSsid = null;
        createTimer = null;
        hotspotStateTimer = null;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The return value only says whether setWifiApEnabled accepted the request; the real outcome
     * arrives later through onCreateResult, possibly on a Timer thread. Immediate failures are
     * reported with codes 22, 9 or 6.
     */
    public boolean createWifiAp(String ssid, String psw) {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap ssid:" + ssid);

        if (isWifiApUnsupported()) {
            if (this.callback != null) {
                this.callback.onCreateResult(false, ssid, 22);
            }
            return false;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // An already running hotspot is closed first, which also cancels both timers. Otherwise
        // Wi-Fi client mode is switched off; a failure there is only printed and creation goes on.
        if (isWifiApOn()) {
            closeWifiAp();
        } else {
            try {
                wifiManager.setWifiEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        WifiConfiguration apconfig = new WifiConfiguration();
        apconfig.SSID = ssid;
        // WPA passphrases need at least 8 characters. A null or shorter psw leaves the config with
        // no key management set, so the hotspot is created open.
        if (psw != null && psw.length() >= 8) {
            apconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            apconfig.preSharedKey = psw;
        }

        // On devices without the vendor profile field this hands back the same config unchanged.
        apconfig = setHtcWifiApConfig(apconfig);

        boolean result = false;
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.setAccessible(true);
            result = (Boolean) method.invoke(wifiManager, apconfig, true);

            if (result) {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap. SSID:" + ssid);
                startCreateTimer();
            } else {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "failure to create wifiap. SSID:" + ssid
                        + " setWifiApEnabled failed");
                if (callback != null) {
                    callback.onCreateResult(false, ssid, 9);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onCreateResult(false, ssid, 6);
            }
            e.printStackTrace();
        }
        // Set after the create timer is scheduled; its first poll runs timerPeriod ms later and
        // reads this value then. It is also set when creation failed.
        apSsid = ssid;
        return result;
    }

    /**
     * Cancels both timers before anything else, so no further callbacks come from an earlier
     * create, even on an unsupported device.
     */
    public void closeWifiAp() {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "close WifiAp");
        stopCreateTimer();
        stopHotspotStateTimer();
        if (isWifiApUnsupported()) {
            return;
        }

        WifiConfiguration apconfig = new WifiConfiguration();
        apconfig.SSID = QdPandora.getModel();

        apconfig = setHtcWifiApConfig(apconfig);
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.setAccessible(true);
            // A null config with false switches the hotspot off without touching the saved
            // configuration.
            method.invoke(wifiManager, null, false);

            // Then overwrites the saved hotspot configuration with an open one named after the
            // device model, so the SSID and key from createWifiAp are not left stored.
            Method wifiApConfig = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            wifiApConfig.setAccessible(true);
            wifiApConfig.invoke(wifiManager, apconfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context rather than an instance context, so it works without an
     * instance. Any reflection failure yields false, which callers treat as the hotspot being off.
     */
    public static boolean isWifiApOn() {
        try {
            WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(
                    Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the configuration can't be read. The SSID may be the one recovered from
     * the vendor profile.
     */
    public static String getWifiApSsid() {
        WifiConfiguration config = getWifiApConfig();
        if (config == null) {
            return null;
        }
        return config.SSID;
    }

    /**
     * Does nothing if a create timer is already running, so repeated calls never stack pollers.
     */
    private synchronized void startCreateTimer() {
        if (createTimer == null) {
            createTimer = new Timer();
            retryCount = 0;
            createTimer.schedule(new TimerTask() {
                // Per-task counter of polls with the hotspot off; unlike retryCount it lives only
                // as long as this task.
                int checkCount = 0;
                @Override
                public void run() {
                    QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                            "create wifiap check the state of wifiap");
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (isWifiApOn()) {
                        WifiConfiguration apconfig = getWifiApConfig();
                        boolean ssidOK = (apconfig != null && QlinkNetworkUtil.ssidEquals(apSsid, apconfig.SSID));
                        if (ssidOK) {
                            // Cancelling from inside the task lets this run finish, which is why
                            // each terminal branch returns right after stopping.
                            stopCreateTimer();
                            WifiInfo wifiInfo = LocationMonitor.getConnectionInfo(wifiManager);
                            // IP and MAC are used only in the log line; an absent WifiInfo gives
                            // empty strings.
                            String localIP = (wifiInfo != null) ? QlinkNetworkUtil.intToIp(wifiInfo.getIpAddress()) : "";
                            String localMac = (wifiInfo != null) ? NetworkMonitor.getMacAddress(wifiInfo) : "";
                            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                    "create wifiap check the state of wifiap. create sucess."
                                            + "SSID:[" + apconfig.SSID + "] localIP:[" + localIP + "] localMac:[" + localMac + "]");
                            startHotspotStateTimer();

                            if (callback != null) {
                                callback.onCreateResult(true, apSsid, 0);
                            }
                            return;
                        }
                        // Post-increment: mismatches 1 to 11 see 0 to 10 and pass, and the 12th
                        // sees 11, so code 7 is reported after about 6 s of wrong-SSID polls.
                        if (retryCount++ > 10) {
                            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                    "create wifiap check the state of wifiap. ap is enabled but ssid error and create failed");
                            stopCreateTimer();
                            if (callback != null) {
                                callback.onCreateResult(false, apSsid, 7);
                            }
                        }

                    } else {
                        checkCount++;
                        // 100 polls with the hotspot off at 500 ms is about 50 s before giving up
                        // with code 2.
                        if (checkCount == 100) {
                            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                    "create wifiap check the state of wifiap time out and create failed");
                            stopCreateTimer();
                            if (callback != null) {
                                callback.onCreateResult(false, apSsid, 2);
                            }
                            return;
                        }
                        // From the 41st off poll (about 20.5 s), Wi-Fi client mode being on ends
                        // the wait early with code 8. This check sits below the timeout check, so
                        // the 100th poll always reports code 2.
                        if (checkCount > 40 && wifiManager.isWifiEnabled()) {
                            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                    "create wifiap check the state of wifiap. wifi is enabled and create failed");
                            stopCreateTimer();
                            if (callback != null) {
                                callback.onCreateResult(false, apSsid, 8);
                            }
                            return;
                        }
                    }
                }
            }, timerPeriod, timerPeriod);
        }
    }

    private synchronized void stopCreateTimer() {
        if (createTimer != null) {
            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "QuickT, stopCreateWifiApTimer");
            createTimer.cancel();
            createTimer = null;
        }
    }

    /**
     * Started only after a confirmed create. Each poll ends in one of four close codes: 13 hotspot
     * off, 15 no readable config, 16 null SSID, 17 SSID differs from apSsid.
     */
    private synchronized void startHotspotStateTimer() {
        if (hotspotStateTimer == null) {
            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, " startHotspotStateCheckTimer");
            hotspotStateTimer = new Timer();

            hotspotStateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean stateOk = isWifiApOn();
                    int closeReason = 0;
                    if (stateOk) {
                        WifiConfiguration apConfig = getWifiApConfig();
                        if (apConfig == null) {
                            stateOk = false;
                            closeReason = 15;
                            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                    "look up the state of wifiap. apconfig err. it be closed");
                        } else {
                            if (apConfig.SSID == null) {
                                stateOk = false;
                                closeReason = 16;
                                QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                        "look up the state of wifiap. apconfig ssid err. it be closed");
                            } else {
                                stateOk = QlinkNetworkUtil.ssidEquals(apSsid, apConfig.SSID);
                                if (!stateOk) {
                                    closeReason = 17;
                                    QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                            "look up the state of wifiap. it be closed and current wifi:" + apConfig.SSID);
                                }
                            }
                        }
                    } else {
                        closeReason = 13;
                        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                                "look up the state of wifiap. it be closed");
                    }
                    // The timer is stopped before the callback, so each started watcher reports at
                    // most one closure.
                    if (!stateOk) {
                        stopHotspotStateTimer();
                        if (callback != null) {
                            callback.onHotspotClosed(apSsid, closeReason);
                        }
                    }
                }

            }, timerPeriod, timerPeriod);
        }
    }

    private synchronized void stopHotspotStateTimer() {
        if (hotspotStateTimer != null) {
            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "stopWifiApStateTimer");
            hotspotStateTimer.cancel();
            hotspotStateTimer = null;
        }
    }

    /**
     * When the standard configuration has a null or empty SSID, the vendor profile is tried for
     * the real values. A reflection failure leaves config as it was at that point, null if the
     * call itself failed.
     */
    private static WifiConfiguration getWifiApConfig() {
        WifiConfiguration config = null;
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            config = (WifiConfiguration) method.invoke(wifiManager);
            if (config != null && (config.SSID == null || config.SSID != null && config.SSID.length() == 0)) {
                config = getHtcWifiApConfig(config);
            } else if (config == null) {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "getWifiApConfiguration config=null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    // HTC ROMs keep the hotspot settings in a separate mWifiApProfile object
    private static WifiConfiguration getHtcWifiApConfig(WifiConfiguration standardConfig) {
        if (standardConfig == null) {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "getHtcWifiApConfiguration standard=null");
            return null;
        }
        try {
            Field wifiApProFileField = standardConfig.getClass().getDeclaredField("mWifiApProfile");
            wifiApProFileField.setAccessible(true);
            Object htcConfig = wifiApProFileField.get(standardConfig);
            if (htcConfig != null) {
                Field ssidField = htcConfig.getClass().getDeclaredField("SSID");
                ssidField.setAccessible(true);
                standardConfig.SSID = (String) ssidField.get(htcConfig);
                ssidField.setAccessible(false);

                Field bssidField = htcConfig.getClass().getDeclaredField("BSSID");
                bssidField.setAccessible(true);
                standardConfig.BSSID = (String) bssidField.get(htcConfig);
                bssidField.setAccessible(false);

                Field keyField = htcConfig.getClass().getDeclaredField("key");
                keyField.setAccessible(true);
                standardConfig.preSharedKey = (String) keyField.get(htcConfig);
                keyField.setAccessible(false);

            }
            wifiApProFileField.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return standardConfig;
    }

    // Copies the standard settings into the HTC mWifiApProfile object, if present
    private static WifiConfiguration setHtcWifiApConfig(WifiConfiguration conf) {
        if (conf == null) {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "setHtcWifiApConfiguration standard=null");
            return null;
        }
        try {
            Field wifiApProFileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            wifiApProFileField.setAccessible(true);
            Object apConfig = wifiApProFileField.get(conf);
            wifiApProFileField.setAccessible(false);

            if (apConfig != null) {
                Field ssidField = apConfig.getClass().getDeclaredField("SSID");
                ssidField.set(apConfig, conf.SSID);

                Field bssidField = apConfig.getClass().getDeclaredField("BSSID");
                bssidField.setAccessible(true);
                bssidField.set(apConfig, conf.BSSID);
                bssidField.setAccessible(false);

                if (conf.preSharedKey == null) {
                    Field secureType = apConfig.getClass().getDeclaredField("secureType");
                    secureType.set(apConfig, "open");
                } else {
                    Field secureType = apConfig.getClass().getDeclaredField("secureType");
                    secureType.set(apConfig, "wpa2-psk");
                    Field key = apConfig.getClass().getDeclaredField("key");
                    key.set(apConfig, conf.preSharedKey);
                }

                Field dhcpEnable = apConfig.getClass().getDeclaredField("dhcpEnable");
                dhcpEnable.setInt(apConfig, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conf;
    }

    // The hotspot reflection API is not usable on this phone model and API level
    private boolean isWifiApUnsupported() {
        String model = android.os.Build.MANUFACTURER + "-" + QdPandora.getModel();
        if (model != null && model.equalsIgnoreCase("motorola-XT910") && Build.VERSION.SDK_INT == 15) {
            QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "isWifiApApiExcepPhone:" + model + " api-level:" + Build.VERSION.SDK_INT);
            return true;
        }
        return false;
    }

    public static class WifiApIpAddrInfo {
        int ipAddress;
        String address;

    }

    /**
     * Code 0 in onCreateResult marks success; every other value comes from one specific failure
     * path in this class.
     */
    interface WifiApCallback {
        public void onCreateResult(boolean success, String ssid, int errCode);

        public void onHotspotClosed(String ssid, int errCode);
    }
}
