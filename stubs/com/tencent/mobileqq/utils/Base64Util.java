/* Stand-in for the host's Base64 helper, with the flags of android.util.Base64 (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import android.util.Base64;

public class Base64Util {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    /**
     * Null when the text is not Base64.
     */
    public static byte[] decode(String str, int flags) {
        try {
            return Base64.decode(str, flags);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
