/* Stand-in for the host's logger; it writes to android.util.Log (not part of the plug-in). */
package com.tencent.qphone.base.util;

import android.util.Log;

public class QLog {

    public static final int USR = 1;
    public static final int CLR = 2;
    public static final int DEV = 4;

    /**
     * The most detailed level shown; isColorLevel and isDevelopLevel answer from it.
     */
    public static int logLevel = DEV;

    public static boolean isColorLevel() {
        return logLevel >= CLR;
    }

    public static boolean isDevelopLevel() {
        return logLevel >= DEV;
    }

    public static void e(String tag, int level, String msg) {
        if (level <= logLevel) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, int level, String msg) {
        if (level <= logLevel) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, int level, String msg) {
        if (level <= logLevel) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, int level, String msg) {
        if (level <= logLevel) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
