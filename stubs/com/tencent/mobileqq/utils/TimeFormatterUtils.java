/* Stand-in for the host's time formatter; a() refreshes its cached formats, and the stand-in caches none (not part of the plug-in). */
package com.tencent.mobileqq.utils;

public class TimeFormatterUtils {

    public static void a() {
    }
}
