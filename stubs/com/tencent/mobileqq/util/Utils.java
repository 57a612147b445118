/* Stand-in for the host's helper for this app's folders (not part of the plug-in). */
package com.tencent.mobileqq.util;

import android.content.Context;

import java.io.File;

public class Utils {

    /**
     * This app's folder on external storage (internal storage when there is none), ending in a separator.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getPath() + File.separator;
    }

    /**
     * This app's private folder, ending in a separator.
     */
    public static String getAppDataPath(Context context) {
        return context.getFilesDir().getPath() + File.separator;
    }
}
