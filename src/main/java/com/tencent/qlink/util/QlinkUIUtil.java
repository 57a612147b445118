/*
 * UI and feedback helpers: screen size and duration formatting, window brightness and wake
 * control, sound, ringtone and vibration prompts, file-manager launch, and throttled toasts.
 * Prompts pass through isPromptEnabled, which combines SharedPreferences with
 * QlinkPhoneStatusTools checks before AudioUtil plays anything. Toasts always end up on the main
 * thread. The toast throttle map, the toast offset and the accessibility switch are static and
 * shared by all callers.
 */
package com.tencent.qlink.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.AudioUtil;
import com.tencent.mobileqq.utils.DisplayUtils;
import com.tencent.mobileqq.widget.QQToast;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class QlinkUIUtil {
    /**
     * These match the toastKind argument of showToast and showToastText. Kind 1 becomes QQToast
     * kind 2, kind 3 becomes 0, and 2 or any other value becomes 1.
     */
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_THIRD = 3;
    //振动模式数组：依次为等待、振动交替的毫秒数
    static final long[] VIBRATE_SHORT_PATTERN = {100, 200, 200, 100};
    static final long[] VIBRATE_LONG_PATTERN = {1500, 1500, 1500, 1500};
    public static boolean accessibilityEnabled = true;
    /**
     * Computed once at class initialization from the application context: a dimension resource in
     * pixels minus the value DisplayUtils.a gives for 5. BaseApplication must already have a
     * context when this class is first touched.
     */
    private static int toastOffsetY = BaseApplication.getContext()
            .getResources()
            .getDimensionPixelSize(2131101424) - (int) DisplayUtils.a(BaseApplication.getContext(), 5);


    /**
     * Holds at most one entry, because isToastThrottleExpired clears the map whenever a new id
     * arrives.
     */
    private static Map<Integer,Long> lastToastTimes = new HashMap<Integer,Long>();




    /**
     * 获得屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }


    /**
     * Durations up to and including 3600 seconds print as mm:ss. Longer ones print as hh:mm:ss,
     * with hours zero-padded below 10. Example: 3725 gives hour 1, remainder 125, minute 2 and
     * second 5, so "01:02:05". An input of 125 gives "02:05".
     */
    public static String formatDuration(int timeInSecond) {
        long hour, minute, second;
        String hourStr, minuteStr, secondStr;

        second = timeInSecond % 3600;
        if (timeInSecond > 3600) {
            hour = timeInSecond / 3600;
            if (hour < 10 && hour != 0) {
                hourStr = "0" + hour;
            } else {
                hourStr = Long.toString(hour);
            }
            if (second != 0) {
                if (second >= 60) {
                    minute = second / 60;
                    second = second % 60;
                    if (second == 0) {
                        second = 0;
                    }
                } else {
                    minute = 0;
                }
            } else {
                minute = 0;
                second = 0;
            }
        } else {
            minute = timeInSecond / 60;
            second = timeInSecond % 60;
            hourStr = "00";
            if (second != 0) {
                hourStr = "00";
            } else {
                hourStr = "00";
                second = 0;
            }
        }
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = Long.toString(minute);
        }
        if (second < 10) {
            secondStr = "0" + second;
        } else {
            secondStr = Long.toString(second);
        }
        // Drops the hour part for short durations. Long durations never reach this with "00",
        // since their hour is at least 1.
        if ("00".equalsIgnoreCase(hourStr) ) {
            return minuteStr+ ":" +secondStr;
        }
        String duration = hourStr + ":" + minuteStr + ":" + secondStr;
        return duration;
    }

    /**
     * A null activity or window makes this a no-op. Both branches set FLAG_KEEP_SCREEN_ON in the window
     * flags. keepOn restores default brightness (-1) and adds FLAG_TURN_SCREEN_ON, while keepOn
     * false dims the window to 0.1.
     */
    public static void keepScreenOn(final Activity activity, boolean keepOn) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        if (keepOn) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            attributes.screenBrightness = -1.0f;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            attributes.screenBrightness = 0.1f;
            window.setAttributes(attributes);
        }
    }

    /**
     * wakeLock must be non-null. acquire and release go straight through with no held-state check,
     * so calls must be paired.
     */
    public static void setWakeLockHeld(PowerManager.WakeLock wakeLock, boolean held) {
        if (held) {
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }
    }

    /**
     * 检测是否开启了提示音
     */
    public static boolean isPromptEnabled(QlinkAppInterface app, Context context) {
        // Returns true only when all of these hold: app and context are present and an account uin
        // exists; the per-account preference is on (its key is a resource string plus the uin,
        // default true); AudioUtil.a() is nonzero; the ringer is not in vibrate mode; ring volume
        // is above zero; and the phone is idle. Without a uin the preference is never read, and
        // the result is false.
        if (app == null || context == null) {
            return false;
        }

        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(app.getApp());

        boolean promptEnabled = false;
        String mUin = app.getCurrentAccountUin();
        if (mUin != null) {
            String uin = app.getCurrentAccountUin();
            if (uin != null)
                promptEnabled = sPreferences.getBoolean(app.getApp().getString(2131694160) + uin, true);
        }

        boolean ringerNotSilent = AudioUtil.a() != 0;
        boolean bNeedSound = ringerNotSilent && promptEnabled && !QlinkPhoneStatusTools.isVibrateMode(context);
        return !(QlinkPhoneStatusTools.isRingVolumeMuted(context) || !QlinkPhoneStatusTools.isCallIdle(context)) && bNeedSound;

    }

    public static void playSoundEffect(QlinkAppInterface app, Context context, int soundId, boolean loop) {
        if (isPromptEnabled(app, context)){
            // Plays only when isPromptEnabled passes, so a null app or an absent account uin
            // silently suppresses the sound.
            AudioUtil.b(soundId, loop);
        }
    }

    public static void stopSoundEffect(QlinkAppInterface app){
        if (app != null){
            AudioUtil.b();
        }
    }

    /**
     * 播放消息提示
     */
    public static void playNotification(QlinkAppInterface app, Context context, String accountId, Vibrator vibrator, boolean isInCallSession) {
        // app must be non-null. The vibration switch is first read from the global key, then
        // replaced by the per-account key when an account id is known.
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(app.getApp());
        boolean promptMessageAlertVibrator = sPreferences.getBoolean(app.getApp().getString(2131694161), true);

        if (app.getCurrentAccountUin() != null) {
            // The app's current uin overrides any accountId passed in; the argument is used only
            // when the app has no uin.
            accountId = app.getCurrentAccountUin();
        } else if (accountId == null) {
            accountId = null;
        }

        boolean promptVoiceEnabled = true;

        if (accountId != null) {   //uniq id (uin, etc) added to pref key
            promptVoiceEnabled = sPreferences.getBoolean(app.getApp().getString(2131694160) + accountId, true);
            promptMessageAlertVibrator = sPreferences.getBoolean(app.getApp().getString(2131694161) + accountId, true);
        }


        boolean ringerNotSilent = AudioUtil.a() != 0 ;
        //检查是否需要震动
        if (ringerNotSilent && promptMessageAlertVibrator && QlinkPhoneStatusTools.isCallIdle(context) && !isInCallSession) {
            // Starts a repeating vibration that lasts until cancelVibrate is called.
            vibrate(vibrator);
        }
        //检查是否需要声音提示
        if (promptVoiceEnabled && ringerNotSilent) {
            if (!QlinkPhoneStatusTools.isVibrateMode(context) && !QlinkPhoneStatusTools.isRingVolumeMuted(context) && QlinkPhoneStatusTools.isCallIdle(context) && !isInCallSession) {
                // Goes through playSoundEffect, which repeats the isPromptEnabled checks. If the
                // app has no uin that check fails, so no sound plays even when the accountId
                // argument enabled it here.
                QlinkUIUtil.playSoundEffect(app, context, 2131623948, true);
            }
        }
    }

    public static void vibrate(Vibrator vibrator) {
        /**
         * 第一个参数pattern就不说了，第二个参数repeat就比较神奇了，它是用来设置你这个震动频率的，如果repeat设置的是 -1，
         * 表示只震动一次，如果设置的是0，则表示循环，反复震动，我们给他设置的循环。
         */
        if (vibrator != null) {
            // With VIBRATE_LONG_PATTERN, each loop waits 1500 ms and vibrates 1500 ms, twice, for
            // 6000 ms per cycle.
            vibrator.vibrate(VIBRATE_LONG_PATTERN, 0);
        }
    }

    public static void cancelVibrate(Vibrator vibrator) {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public static void setAccessibleDescription(View view, String description) {
        // Controlled by the shared static flag. When the flag is false the view is left untouched,
        // including its focusability.
        if (accessibilityEnabled) {
            view.setFocusable(true);
            view.setContentDescription(description);
        }
    }

    public static void playRingtone(QlinkAppInterface mQlinkAppInterface, Context context, Uri uri) {
        boolean promptEnabled = isPromptEnabled(mQlinkAppInterface, context);
        if (promptEnabled == false)
            return;
        MediaPlayer mp = new MediaPlayer();
        // Any failure to load or start the uri is swallowed, leaving no sound and no log. The
        // player is released then, or once the sound has played.
        try {
            mp.reset();
            mp.setDataSource(context, uri);
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
            mp.setLooping(false);
        } catch (Exception e) {
            mp.release();
        }
    }

    /**
     * 打开文件管理
     */
    public static void openFileManager(QlinkAppInterface mQlinkAppInterface, Activity activity, String username, int type, boolean param1, int requestCode) {
        if (mQlinkAppInterface != null) {
            // A null app skips these two calls but still launches the file manager below.
            mQlinkAppInterface.getLoyalObs().acquireKeepLock();
            mQlinkAppInterface.getLoyalObs().setSelectFileOver(true);
        }
        FileManagerUtil.a(activity, username, type, param1, requestCode);

    }

    /**
     * 打开文件管理
     */
    public static void openFileManagerSimple(QlinkAppInterface mQlinkAppInterface, Activity activity, boolean param1) {
        if (mQlinkAppInterface != null) {
            mQlinkAppInterface.getLoyalObs().setInQlinkPage(false);
        }
        FileManagerUtil.a(activity, param1);
    }

    public static boolean isScreenOn(Context context) {
        boolean isOn;
        try {
            // A missing power service, or any other exception, is printed and reported as screen
            // off.
            isOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
            isOn = false;
        }
        return isOn;
    }


    private static synchronized boolean isToastThrottleExpired(int id) {
        // Allows a toast for an id when the id is new, or when more than 2000 ms of uptime have
        // passed since it last showed; a suppressed attempt does not reset the timer. Example: id
        // 5 shows at 1000 ms, is dropped at 2500 and shows again at 3001. A new id clears the map,
        // so alternating ids A, B, A show all three with no delay.
        if (lastToastTimes.containsKey(id)) {
            Long lastTime = lastToastTimes.get(id);
            Long curTime = SystemClock.uptimeMillis();
            if (lastTime+2000 < curTime) {
                lastToastTimes.put(id, curTime);
                return true;
            } else {
                return false;
            }
        } else {
            lastToastTimes.clear();
            lastToastTimes.put(id, SystemClock.uptimeMillis());
            return true;
        }
    }

    public static void showToast(final int msgId, int toastKind) {
        if (!isToastThrottleExpired(msgId)) {
            return;
        }
        final int finalToastKind;
        if (1 == toastKind) {
            finalToastKind = 2;
        } else if (3 == toastKind) {
            finalToastKind = 0;
        } else {
            finalToastKind = 1;
        }

        Looper mainLooper = Looper.getMainLooper();

        // Off the main thread, the toast is posted to a main-looper Handler; on the main thread,
        // it is shown directly. Both paths use the class-level vertical offset.
        if (Thread.currentThread() != mainLooper.getThread()) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    QQToast.a(BaseApplication.getContext(), finalToastKind, msgId, 0).f(toastOffsetY);
                }
            });
        } else {
            QQToast.a(BaseApplication.getContext(), finalToastKind, msgId, 0).f(toastOffsetY);
        }
    }

    public static void showToastText(final String text, int toastKind) {
        // Uses the same kind mapping and thread handling as showToast but no throttling, so
        // repeated text is shown every time.
        final int finalToastKind;
        if (1 == toastKind) {
            finalToastKind = 2;
        } else if (3 == toastKind) {
            finalToastKind = 0;
        } else {
            finalToastKind = 1;
        }

        Looper mainLooper = Looper.getMainLooper();

        if (Thread.currentThread() != mainLooper.getThread()) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    QQToast.a(BaseApplication.getContext(), finalToastKind, text, 0).f(toastOffsetY);
                }
            });
        } else {
            QQToast.a(BaseApplication.getContext(), finalToastKind, text, 0).f(toastOffsetY);
        }
    }

    public static void setMaxBrightness(Activity activity){
        // activity must be non-null, since this method has no null check.
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = 1.0f; //设置为最大屏幕亮度
        window.setAttributes(lp);
    }

    public  static void setAutoBrightness(Activity activity){
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = -1f; //设置为系统默认屏幕亮度
        window.setAttributes(lp);
    }
}
