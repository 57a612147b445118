/* Stand-in for the host's per-account settings store (not part of the plug-in). */
package com.tencent.mobileqq.msf.sdk;

import android.content.Context;

public class SettingCloneUtil {

    /**
     * The setting saved under key for the account (any account when uin is null), or def.
     */
    public static boolean readValue(Context context, String uin, String title, String key, boolean def) {
        return context.getSharedPreferences("setting_clone", Context.MODE_PRIVATE)
                .getBoolean((uin == null ? "" : uin) + key, def);
    }
}
