/* Stand-in for the host's localized-string lookup (not part of the plug-in). */
package com.tencent.qidian.language;

import com.tencent.qphone.base.util.BaseApplication;

public class LanguageUtils {

    public static String getRString(int id) {
        return BaseApplication.getContext().getString(id);
    }

    /**
     * The plural text for count, with count filled in.
     */
    public static String getQuantityString(int id, int count) {
        return BaseApplication.getContext().getResources().getQuantityString(id, count, count);
    }
}
