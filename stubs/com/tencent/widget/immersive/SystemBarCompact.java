/* Stand-in for the host's status-bar tinter (not part of the plug-in). */
package com.tencent.widget.immersive;

import android.app.Activity;

public class SystemBarCompact {

    private final Activity activity;
    private final boolean enabled;
    private final int color;

    public SystemBarCompact(Activity activity, boolean enabled, int color) {
        this.activity = activity;
        this.enabled = enabled;
        this.color = color;
    }

    /**
     * Colours the status bar.
     */
    public void init() {
        if (enabled) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
