/* Stand-in for the host's guarded access to device facts (not part of the plug-in). */
package com.tencent.mobileqq.qmethodmonitor.monitor;

import android.os.Build;
import android.provider.Settings;

import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.MD5;

public class QdPandora {

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * This device's id for this app; the model when there is none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(BaseApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id != null && id.length() > 0 ? id : Build.MODEL;
    }

    public static String getDeviceCode() {
        return getDeviceId();
    }

    /**
     * Four hex digits made from the device id, the same on every call.
     */
    public static String getSsidSuffix() {
        return MD5.toMD5(getDeviceId()).substring(0, 4);
    }
}
