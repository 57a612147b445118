/* Stand-in for the host's guarded access to location-related Wi-Fi facts (not part of the plug-in). */
package com.tencent.qmethod.protection.monitor;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class LocationMonitor {

    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo();
    }

    public static WifiInfo a(WifiManager wifiManager) {
        return getConnectionInfo(wifiManager);
    }
}
