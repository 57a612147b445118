/* Stand-in for the host's guarded access to Wi-Fi facts: scanning, scan results, MAC address and SSID (not part of the plug-in). */
package com.tencent.qmethod.protection.monitor;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class NetworkMonitor {

    public static boolean a(WifiManager wifiManager) {
        return wifiManager.startScan();
    }

    public static List<ScanResult> b(WifiManager wifiManager) {
        return wifiManager.getScanResults();
    }

    public static String getMacAddress(WifiInfo wifiInfo) {
        return wifiInfo.getMacAddress();
    }

    public static String b(WifiInfo wifiInfo) {
        return wifiInfo.getSSID();
    }
}
