/* Stand-in for the host's main runtime: where a friend's avatar file lies (not part of the plug-in). */
package com.tencent.mobileqq.app;

import com.tencent.qphone.base.util.MD5;

public class QQAppInterface {

    public static String getBuddyFaceFilePath(String uin) {
        return AppConstants.PATH_HEAD_HD + MD5.toMD5(uin) + ".png";
    }
}
