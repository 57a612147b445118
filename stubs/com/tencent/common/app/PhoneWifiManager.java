/* Stand-in for the phone's Wi-Fi radio: the system WifiManager with its hidden hotspot calls (setWifiApEnabled, isWifiApEnabled, get/setWifiApConfiguration), which Android 35 no longer offers; everything else is the platform's WifiManager (not part of the plug-in). */
package com.tencent.common.app;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;

public class PhoneWifiManager extends WifiManager {

    private boolean apEnabled;
    private WifiConfiguration apConfig;

    public PhoneWifiManager(Context context) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                Looper.getMainLooper());
    }

    /**
     * Starts the hotspot with the given configuration (null keeps the stored one) or stops it.
     */
    public synchronized boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (enabled && config != null) {
            apConfig = config;
        }
        apEnabled = enabled;
        return true;
    }

    @Override
    public synchronized boolean isWifiApEnabled() {
        return apEnabled;
    }

    @Override
    public synchronized WifiConfiguration getWifiApConfiguration() {
        return apConfig;
    }

    @Override
    public synchronized boolean setWifiApConfiguration(WifiConfiguration config) {
        apConfig = config;
        return true;
    }

    /**
     * The radio runs either the hotspot or Wi-Fi: turning Wi-Fi on stops the hotspot.
     */
    @Override
    public boolean setWifiEnabled(boolean enabled) {
        if (enabled) {
            synchronized (this) {
                apEnabled = false;
            }
        }
        return super.setWifiEnabled(enabled);
    }
}
