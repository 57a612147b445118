/* Stand-in for the host's display helper: dp to pixels and the launcher icon size (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import android.app.ActivityManager;
import android.content.Context;

public class DisplayUtils {

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float a(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int getLauncherIconSize(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
    }
}
