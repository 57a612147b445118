/*
 * Read-only probes of the phone's state through Android system services: ringer mode, ring stream
 * volume, call state and the active network. Each call fetches its service afresh from the given
 * Context. A missing service makes a check report false, or null for the network, instead of
 * throwing. isWifiConnected builds on getActiveNetworkInfo.
 */
package com.tencent.qlink.util;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class QlinkPhoneStatusTools {
    /**
     * 几个检测环境的函数
     * 1. 检测手机是否处理静音模式
     * 2. 检测手机是够处于振动模式
     * 3. 检测成音量是否是0
     * 4. 检测手机是否处于通话中
     * 5. 检测手机是否连接WiFi
     */

    /**
     * 获取手机是否开启静音模式
     */
    public static boolean isSilentMode(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Only RINGER_MODE_SILENT counts here; vibrate mode returns false and is reported by
        // isVibrateMode instead.
        if (mAudioManager != null && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return true;
        }
        return false;
    }

    /**
     * 获取手机是否开启振动模式
     */
    public static boolean isVibrateMode(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (mAudioManager != null && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        }
        return false;
    }

    /**
     * 检查当前手机的音量是否为0
     */
    public static boolean isRingVolumeMuted(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the ring stream is checked, so media or notification volume may still be nonzero
        // when this returns true.
        if (mAudioManager != null && mAudioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 用于判断手机是否处于通话状态
     *
     * @return true 没有通话
     */
    public static boolean isCallIdle(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing and off-hook both count as not idle, so false means a call is ringing or in
        // progress, or that the telephony service is unavailable.
        if (telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            return true;
        }

        return false;
    }

    /**
     * 获取手机当前的活动网络
     *
     * @return NetworkInfo
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        }

        return null;
    }

    /**
     * 判断wifi是否连接
     *
     * @return true wifi已经连接　false wifi没有连接
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Looks only at the active network, so false results both when there is no network and
        // when Wi-Fi is connected but is not the active network.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
