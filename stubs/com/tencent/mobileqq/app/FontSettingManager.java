/* Stand-in for the host's font-size setting: the level follows the system font scale, 16 at normal size (not part of the plug-in). */
package com.tencent.mobileqq.app;

import com.tencent.qphone.base.util.BaseApplication;

public class FontSettingManager {

    public static int getFontLevel() {
        return Math.round(16 * BaseApplication.getContext().getResources().getConfiguration().fontScale);
    }
}
