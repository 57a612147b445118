/* Stand-in for the host's translucent-status-bar helper (not part of the plug-in). */
package com.tencent.widget.immersive;

import android.content.Context;

public class ImmersiveUtils {

    /**
     * 1 when the status bar can be made translucent (always, on the Android versions this runs on).
     */
    public static int isSupporImmersive() {
        return 1;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
