/*
 * Small static helpers: pass-through string conversions, an Android version check, and a Log
 * facade. The facade maps its own three-step level scale onto QLog levels and puts a fixed prefix
 * on every message before handing it to QLog.
 */
package com.tencent.qlink.util;

import android.os.Build;

import com.tencent.qphone.base.util.QLog;

public class QlinkAppUtil {

    public static String identityString(String value) {
        return value;
    }

    public static String toDecimalString(long value) {
        return value + "";
    }


    /**
     * True when SDK_INT is above N_MR1 (API 25), so only for API 26 and newer.
     */
    public static boolean isOreoOrLater() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        } else {
            return false;
        }
    }


    public static class Log {

        /**
         * These are public and non-final, and toQLogLevel compares against their current values,
         * so reassigning them changes the mapping.
         */
        public static int levelLow = 0;
        public static int levelMid = 1;
        public static int levelHigh = 2;

        public static int USR = levelLow;
        public static int CLR = levelMid;
        public static int DEV = levelHigh;
        public static int LEVEL = levelMid;
        public static int LEVEL_NORMAL = levelMid;
        public static int LEVEL_DEFAULT = levelMid;
        public static int DEFAULT_LEVEL = levelMid;
        public static int NORMAL = levelMid;
        public static int LEVEL_DETAIL = levelHigh;

        public static String prefix = "QLINKLOGIC ";

        /**
         * Maps low to 1, mid to 2 and high to 4. Any unrecognised level, for example 7, falls back
         * to 2, the same as mid.
         */
        private static int toQLogLevel(int level){
            if (levelLow == level) {
                return QLog.USR;
            } else if (levelMid == level) {
                return QLog.CLR;
            } else if (levelHigh == level) {
                return QLog.DEV;
            } else {
                return QLog.CLR;
            }
        }

        public static void error(String tag, int level, String msg) {
            QLog.e(tag, toQLogLevel(level), prefix + msg);
        }

        public static void warn(String tag, int level, String msg) {
            QLog.w(tag, toQLogLevel(level), prefix + msg);
        }

        public static void info(String tag, int level, String msg) {
            QLog.i(tag, toQLogLevel(level), prefix + msg);
        }

        public static void debug(String tag, int level, String msg) {
            QLog.d(tag, toQLogLevel(level), prefix + msg);
        }

        public static boolean isDevelopLevel() {
            return QLog.isDevelopLevel();
        }

        public static void e(String tag, int level, String msg) {
            error(tag, level, msg);
        }

        public static void w(String tag, int level, String msg) {
            warn(tag, level, msg);
        }

        public static void i(String tag, int level, String msg) {
            info(tag, level, msg);
        }

        public static void d(String tag, int level, String msg) {
            debug(tag, level, msg);
        }

        public static void print(String tag, int level, String msg) {
            info(tag, level, msg);
        }

        public static void write(String tag, int level, String msg) {
            info(tag, level, msg);
        }

        public static boolean isEnabled() {
            return isDevelopLevel();
        }
    }
}
