/* Stand-in for the host's launcher-shortcut helper (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.HashSet;
import java.util.Set;

public class ShortcutUtils {

    /**
     * True when the launcher holds a pinned shortcut for every given name.
     */
    public static boolean addShortcuts(Context context, String[] names) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || names == null) {
            return false;
        }
        Set<String> labels = new HashSet<String>();
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            if (info.getShortLabel() != null) {
                labels.add(info.getShortLabel().toString());
            }
        }
        for (String name : names) {
            if (!labels.contains(name)) {
                return false;
            }
        }
        return true;
    }
}
