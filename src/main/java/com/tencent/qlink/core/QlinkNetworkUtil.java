/*
 * Static helpers for the Wi-Fi code: they convert packed IPv4 and MAC values to and from text,
 * compute an MD5 digest, compare SSIDs while tolerating quotes and case, and check hotspot support
 * through reflection.
 */
package com.tencent.qlink.core;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QlinkNetworkUtil {
    private static final String TAG = "QlinkNetworkUtil";
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF );
    }

    public static int ipToInt(String ip) {
        if(ip == null)
            return 0;

        String[] splits = ip.split("\\.");
        if(splits.length != 4)
            return 0;

        return Integer.parseInt(splits[0]) | (Integer.parseInt(splits[1]) << 8)
                | (Integer.parseInt(splits[2]) << 16) | (Integer.parseInt(splits[3]) << 24);
    }

    /**
     * Uses the low 48 bits, high byte first: 0x001122334455 gives "00:11:22:33:44:55".
     */
    public static String longToMac(long mac) {
        return String.format("%1$02x:%2$02x:%3$02x:%4$02x:%5$02x:%6$02x",
                (mac >> 40) & 0xFF, (mac >> 32) & 0xFF, (mac >> 24) & 0xFF, (mac >> 16) & 0xFF, (mac >> 8) & 0xFF, (mac >> 0) & 0xFF);
    }

    /**
     * Returns null instead of throwing when MD5 or UTF-8 is unavailable.
     */
    public static byte[] md5Digest(String s){
        try{
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return messageDigest.digest(s.getBytes("UTF-8"));
        }catch (NoSuchAlgorithmException ne){
        }catch (UnsupportedEncodingException uee){
        }
        return null;
    }

    /**
     * Case-insensitive, and strips surrounding quotes from one side at a time, so "\"Home\""
     * equals "home"; any null argument gives false.
     */
    public static boolean ssidEquals(String a, String b){
        if(a == null || b == null)
            return false;

        if(a.equalsIgnoreCase(b)){
            return true;
        }

        String unquotedA = stripQuotes(a);
        if(unquotedA.equalsIgnoreCase(b)){
            return true;
        }

        String unquotedB = stripQuotes(b);
        if(a.equalsIgnoreCase(unquotedB)){
            return true;
        }

        return false;
    }

    public static String stripQuotes(String str){
        if(str == null){
            return "";
        }
        int len = str.length();
        // Only strings longer than two characters lose their quotes, so a lone pair of quotes is
        // returned unchanged.
        if(len > 2 && str.charAt(0) == '"'  && str.charAt(len - 1) == '"'){
            return str.substring(1,len - 1);
        }
        return str;
    }

    public static boolean isWifiApSupported() {
        boolean WIFI_AP_STATE_SUPPORTED = (Build.VERSION.SDK_INT > 8);
        boolean supported = false;

        try {
            // getMethod throws rather than returning null when the method is absent; that
            // exception is caught and the result stays false.
            if (WIFI_AP_STATE_SUPPORTED
                    ? WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class) != null : false) {
                supported = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return supported;
    }
}
