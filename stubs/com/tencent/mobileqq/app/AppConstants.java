/* Stand-in for the host's constants: the folders of friends' avatars (not part of the plug-in). */
package com.tencent.mobileqq.app;

import android.os.Environment;

public class AppConstants {

    public static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath() + "/qlinkhost/";
    public static final String PATH_HEAD_HD = SDCARD_ROOT + "head/_hd/";
    public static final String PATH_SSO_HEAD_HD = SDCARD_ROOT + "head/_sso_hd/";
}
