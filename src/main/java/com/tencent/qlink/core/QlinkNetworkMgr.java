/*
 * Manages the Wi-Fi side of a peer link: it hosts a hotspot through QlinkWifiAP, scans for and
 * joins peer hotspots through QlinkWifiSupplicant, and forwards their callbacks to a
 * QlinkLogicProcessor. Scan results are used in one of two modes. While focusSsid is set, they
 * drive joining that single access point under a 30-second timer; otherwise they are decoded into
 * a map of uins to SSIDs for the processor. Each entry point that starts a supplicant or access
 * point first tears down a leftover one, and stop() or weakStop() ends a session, with stop() also
 * removing the network that connectHotspot configured. Static helpers read and switch mobile data
 * through reflection on ConnectivityManager.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.tencent.mobileqq.filemanager.util.PrivacyInfoUtil;
import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkNetworkMgr implements QlinkWifiAP.WifiApCallback, QlinkWifiSupplicant.Callback {
    private static final String TAG = "QlinkNetworkMgr";

    /**
     * Access point this device hosts; it is non-null from createHotspot until stop(), weakStop()
     * or connectHotspot() drops it.
     */
    private QlinkWifiAP wifiAp;
    /**
     * Client-side scanner and connector, created fresh for each scan or connect; a null value
     * tells late scan results and the timer task that the session has already ended.
     */
    private QlinkWifiSupplicant wifiSupplicant;
    private QlinkLogicProcessor logicProcessor;
    private PrivacyInfoUtil privacyInfoUtil;
    /**
     * Account given to the privacy helper before each encrypt in generateHotspotKey and before
     * decoding scan results; it is set through setUserAccount.
     */
    private String userAccount;
    /**
     * SSID last passed to connectHotspot; stop() and the next connectHotspot remove this
     * configured network through the supplicant.
     */
    private String connectedSsid;

    /**
     * When non-null, onScanResults looks only for this SSID instead of building the contact map;
     * connectHotspot, stop() and weakStop() clear it.
     */
    private String focusSsid;//Scan to this SSID's AP.

    /**
     * Pending 30-second give-up timer for the focus scan, or null when none is scheduled; the null
     * is what lets startScanFocusApTimer arm a new one.
     */
    private Timer scanTimer;

    public QlinkNetworkMgr(QlinkLogicProcessor logicProcessor) {
        this.logicProcessor = logicProcessor;
    }

    /**
     * Starts a contact-list scan whose results come back through onScanResults and, while
     * focusSsid is null, become a uin-to-SSID map. A leftover supplicant is first ended with
     * stop(), which also closes any hosted access point.
     */
    public void scanUserByHotspot() {
        if (wifiSupplicant != null) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.CLR, "scanUserByHotspot: but mQlinkWifiSupplicant is not null, did not close last?");
            stop();
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.CLR, "scanUserByHotspot : FocusSsid:" + focusSsid);

        wifiSupplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
        wifiSupplicant.startWifiApScan();
    }

    /**
     * 停止Hotspot扫描
     */
    public void stopHotspotScan() {
        if (wifiSupplicant != null) {
            wifiSupplicant.stopWifiApScan();
        }
    }

    /**
     * Joins a known SSID without the contact flow. Scanning starts and one connectWhenEnabled
     * attempt is made at once; if it reports failure, the 30-second timer is armed and later scan
     * results keep retrying in onScanResults until the AP is seen or the timer reports -100.
     */
    public void connectHotspotDirectly(String ssid) {
        if (wifiSupplicant != null) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.CLR, "connectHotspotDirectly: but mQlinkWifiSupplicant is not null, did not close last?");
            stop();
        }
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.CLR, "connectHotspotDirectly : beforeFocusSsid:"+focusSsid+" FocusSsid:" + ssid);
        // An empty SSID fails at once with -103, before a new supplicant is created, and is not
        // stored as focusSsid.
        if (TextUtils.isEmpty(ssid)) {
            logicProcessor.onConnectFailed(-103);
            return;
        }
        // Set before scanning starts so the first batch of results is already read in focus mode.
        focusSsid = ssid;
        wifiSupplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
        wifiSupplicant.startWifiApScan();

        boolean isConnectedSuccess = wifiSupplicant.connectWhenEnabled(ssid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_S);
        if (isConnectedSuccess) {
            wifiSupplicant.stopWifiApScan();//连接成功了，就停止Hotspot扫描
        } else {
            startScanFocusApTimer();
        }
    }

    /**
     * Created lazily and then reused by both generateHotspotKey and onScanResults.
     */
    private PrivacyInfoUtil getPrivacyInfoUtil() {
        if (privacyInfoUtil == null) {
            privacyInfoUtil = new PrivacyInfoUtil();
        }
        return privacyInfoUtil;
    }

    /**
     * Encrypts this device's uin with the shared helper, after handing it the current account.
     */
    public String generateHotspotKey() {
        long myUin = logicProcessor.getSelfUin();
        getPrivacyInfoUtil().setAccount(userAccount);
        return getPrivacyInfoUtil().encryptUin(myUin);
    }

    /**
     * Builds the SSID to host: the prefix, the first three characters of the hotspot key and an
     * underscore, then the suffix from QdPandora. For a key "abcdef" the name is the prefix +
     * "abc_" + suffix; with a null key, the key part and the underscore are left out.
     */
    public String buildHotspotName() {
        String hotspotKey = generateHotspotKey();
        String name = "QQ_";
        if (hotspotKey != null) {
            name += hotspotKey.substring(0, 3);
            name += "_";
        }
        name += QdPandora.getSsidSuffix();
        return name;
    }

    /**
     * Hosts an access point with the given SSID and a null second argument, and the outcome
     * arrives in onCreateResult. A leftover access point triggers a full stop() first, which also
     * ends any supplicant session.
     */
    public void createHotspot(String ssid) {
        if (wifiAp != null) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.CLR, "createHotspot: but mQlinkWifiAP is not null, did not close last?");
            stop();
        }

        wifiAp = new QlinkWifiAP(BaseApplication.getContext(), this);
        wifiAp.createWifiAp(ssid, null);
    }

    /**
     * Leaves any previous session and joins ssid as a client. The old supplicant's configured
     * network is kept only when Wi-Fi is connected to an SSID matching both the requested ssid and
     * connectedSsid; any other case removes it. Any hosted access point is closed and focus
     * scanning ends before the new attempt.
     */
    public void connectHotspot(String ssid, boolean removeBackup) {
        if (wifiSupplicant != null) {

            wifiSupplicant.stopWifiApScan();
            wifiSupplicant.stop();
            boolean hasConnected = QlinkWifiSupplicant.isWifiConnected();
            String hasConnectedSsid = QlinkWifiSupplicant.getConnectedSsid();
            int hasConnectedGateway = 0;
            if (QlinkWifiSupplicant.getDhcpInfo2() != null) {
                hasConnectedGateway = QlinkWifiSupplicant.getDhcpInfo2().gateway;
            }
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.CLR, "connectHotspot ssid:" + ssid + " and have wifisupplicant and ssid:" + connectedSsid + " isCurConned:" + hasConnected + " curConnSSid:" + hasConnectedSsid + " gateway:" + QlinkNetworkUtil.intToIp(hasConnectedGateway));
            // For example, after connectHotspot("A"), requesting "A" while connected to "\"A\""
            // keeps the network, because ssidEquals ignores case and surrounding quotes;
            // requesting "B" removes "A".
            if (!(hasConnected && QlinkNetworkUtil.ssidEquals(ssid, hasConnectedSsid) && QlinkNetworkUtil.ssidEquals(hasConnectedSsid, connectedSsid))) {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.CLR, "connectHotspot removessid:" + connectedSsid);
                wifiSupplicant.removeConfiguredNetwork(connectedSsid);
            }
            wifiSupplicant = null;
        }

        if (wifiAp != null) {
            wifiAp.closeWifiAp();
            wifiAp = null;
        }
        focusSsid = null;
        cancelScanFocusApTimer();

        // An empty ssid reports -103 only after the old session is torn down, so the caller is
        // left with neither supplicant nor access point.
        if (TextUtils.isEmpty(ssid)) {
            logicProcessor.onConnectFailed(-103);
            return;
        }
        wifiSupplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
        // Recorded before connecting so that stop() can remove this network even if the attempt
        // fails.
        connectedSsid = ssid;
        wifiSupplicant.connect(ssid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_S);
        // With removeBackup false, scanning restarts alongside the connection and, since focusSsid
        // is now null, results keep updating the contact map; true skips that scan.
        if (!removeBackup) {
            wifiSupplicant.startWifiApScan();
        }
    }

    /**
     * Returns 0 when no supplicant session exists.
     */
    public int getGatewayIp() {
        if (wifiSupplicant != null) {
            return wifiSupplicant.getGatewayIp();
        }
        return 0;
    }

    /**
     * Full teardown: it stops scanning and the supplicant, removes the network configured by
     * connectHotspot, closes the hosted access point and cancels the focus timer. With nothing
     * running, it only clears focusSsid and the timer.
     */
    public void stop() {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.CLR, "stop");
        if (wifiSupplicant != null) {
            wifiSupplicant.stopWifiApScan();
            wifiSupplicant.stop();
            wifiSupplicant.removeConfiguredNetwork(connectedSsid);
            wifiSupplicant = null;
        }

        if (wifiAp != null) {
            wifiAp.closeWifiAp();
            wifiAp = null;
        }
        focusSsid = null;
        cancelScanFocusApTimer();
    }

    /**
     * Lighter teardown than stop(). The supplicant is stopped but its configured network is not
     * removed, and the access point reference is dropped without closeWifiAp, so the hotspot
     * itself is not closed here.
     */
    public void weakStop() {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.CLR, "weakStop");
        if (wifiSupplicant != null) {
            wifiSupplicant.stopWifiApScan();
            wifiSupplicant.stop();
            wifiSupplicant = null;
        }

        if (wifiAp != null) {
            wifiAp = null;
        }
        focusSsid = null;
        cancelScanFocusApTimer();
    }

    /**
     * Reads the mobile-data setting by invoking getMobileDataEnabled on ConnectivityManager
     * through reflection; any failure, including a missing method, is logged and yields false.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = connectivityManager.getClass();
            Method method = cmClass.getMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(connectivityManager);
        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    /**
     * Switches mobile data by reflectively calling setMobileDataEnabled(boolean) on
     * ConnectivityManager itself; it returns true only when the invoke completes without throwing.
     */
    private static boolean setMobileDataByApi(Context context, boolean enabled) {
        if(context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Method m;
        try {
            m = connectivityManager.getClass().getMethod("setMobileDataEnabled", boolean.class);
            m.setAccessible(true); // Make the method callable
            m.invoke(connectivityManager, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Switches mobile data one level lower: it reads the private mService field of
     * ConnectivityManager and invokes setMobileDataEnabled(boolean) declared on that object's
     * class. Each failing lookup or invoke returns false.
     */
    private static boolean setMobileDataByService(Context context, boolean enabled) {
        if(context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Field iConnectivityManagerField = null;
        try {
            iConnectivityManagerField = connectivityManager.getClass().getDeclaredField("mService");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        }
        if(iConnectivityManagerField == null)
            return false;

        iConnectivityManagerField.setAccessible(true);

        Object iConnectivityManager = null;
        try {
            iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }

        Method setMobileDataEnabledMethod = null;
        try {
            setMobileDataEnabledMethod = iConnectivityManager.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }
        if(setMobileDataEnabledMethod == null)
            return false;

        setMobileDataEnabledMethod.setAccessible(true);
        try {
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Tries the service-object route first and falls back to the ConnectivityManager method only
     * when that returns false; true means one of the two invoked without an exception.
     */
    public static boolean setMobileDataEnabled(Context context, boolean enable) {
        if(setMobileDataByService(context, enable)) {
            return true;
        } else {
            return setMobileDataByApi(context, enable);
        }
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        if (focusSsid != null) {//连接特定的AP中，并停止扫描
            boolean findAp = false;
            // A linear search with ssidEquals, so quoted or differently cased SSIDs in the results
            // still match focusSsid.
            for (ScanResult result : results) {
                if (QlinkNetworkUtil.ssidEquals(focusSsid, result.SSID)) {
                    findAp = true;
                    break;
                }
            }
            if (findAp) {//扫到目标Hotspot
                // The timer is cancelled before connecting so it does not later report -100 for
                // this attempt.
                cancelScanFocusApTimer();

                // A null supplicant means a stop already ran, so the late result is only logged.
                if (wifiSupplicant != null) {
                    wifiSupplicant.stopWifiApScan();
                    wifiSupplicant.connect(focusSsid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_S);//去连接目标Hotspot
                } else {
                    QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.CLR, "----onScanned:  had stop has=true");
                }
            } else {//没有扫到
                if (wifiSupplicant != null) {
                    // The target is missing from this batch, yet a direct connect is still tried
                    // each time; scanning and the timer continue unless it reports success.
                    boolean isConnectedSuccess = wifiSupplicant.connectWhenEnabled(focusSsid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_S);
                    if (isConnectedSuccess) {
                        wifiSupplicant.stopWifiApScan();//连接成功了，就停止Hotspot扫描
                        cancelScanFocusApTimer();
                    }
                } else {
                    QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.CLR, "----onScanned:  had stop has=false");
                }
            }
        } else {//获取扫描后的列表出来
            // Rebuilt from scratch on every batch, so an AP missing from the latest results is
            // absent from the map; a uin seen under two SSIDs keeps the later one.
            Map<Long, String> uinToDisplayIdMap = new HashMap<Long, String>();
            getPrivacyInfoUtil().setAccount(userAccount);
            for (ScanResult result : results) {
                // Peer SSIDs look like "QQ_xx_<encrypted uin>". Everything from index 6 on is
                // handed to decryptUin, e.g. "QQ_ab_XYZ" gives "XYZ".
                if (result != null && result.SSID != null && result.SSID.startsWith("QQ_")
                        && result.SSID.length() > 6) {
                    String encryptUin = result.SSID.substring(6, result.SSID.length());

                    // An SSID whose key decodes to 0 is skipped.
                    long uin = QlinkUtil.decodeUinKey(encryptUin);
                    if (0 == uin) {
                        continue;
                    }
                    uinToDisplayIdMap.put(uin, result.SSID);
                }
            }
            // The map is delivered even when it is empty.
            logicProcessor.onContactMapUpdate(uinToDisplayIdMap);
        }
    }

    @Override
    public void onConnected(int gatewayIp) {
        logicProcessor.onConnectSuccess(gatewayIp);
    }

    @Override
    public void onError(int error) {
        // Also reached from the focus timer, with -100.
        logicProcessor.onConnectFailed(error);
    }

    @Override
    public void onCreateResult(boolean success, String ssid, int errCode) {
// Turn off mobile data network once connected.
        if(success && isMobileDataEnabled(BaseApplication.getContext())) {
            // Runs only after a successful hotspot creation while mobile data is on. Whether the
            // switch-off call succeeded goes to onFlagChanged, and onSendResult below is called in
            // every case.
            boolean result = setMobileDataEnabled(BaseApplication.getContext(), false);
            logicProcessor.onFlagChanged(result);
        }

        logicProcessor.onSendResult(success, ssid, errCode);
    }

    @Override
    public void onConnecting(String ssid) {
    }

    @Override
    public void onHotspotClosed(String ssid, int event) {
        logicProcessor.onStringIntEvent(ssid, event);
    }

    public void setUserAccount(String account) {
        userAccount = account;
    }

    /**
     * Arms a one-shot 30-second deadline for the focus scan. If one is already pending, it is left
     * as is, so repeated calls do not push the deadline back.
     */
    protected synchronized void startScanFocusApTimer() {
        if (scanTimer != null) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.CLR, "setScanFocusApTimer, but ScanFocusApTimer is not null");
            return;
        }

        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.CLR, " setScanFocusApTimer");

        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {


            public void run() {
                // Clears scanTimer first so that a later connectHotspotDirectly can arm a new
                // timer; cancelling the Timer from inside its running task does not stop this run.
                cancelScanFocusApTimer();
                // This runs on the Timer thread, so a stop() on another thread may have cleared
                // wifiSupplicant already.
                QlinkWifiSupplicant supplicant = wifiSupplicant;
                if (supplicant != null) {
                    supplicant.stopWifiApScan();
                }

                // Ends the focus attempt as a connect failure with -100 through onError.
                onError(-100);
            }
        }, 30000);
    }

    /**
     * A cancelled Timer cannot be reused, so the field is nulled and startScanFocusApTimer creates
     * a new Timer each time. Both methods are synchronized so that the null check and the
     * assignment cannot interleave across threads.
     */
    protected synchronized void cancelScanFocusApTimer() {
        if (scanTimer != null) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.CLR, "cancelScanFocusApTimer");
            scanTimer.cancel();
            scanTimer = null;
        }
    }
}
