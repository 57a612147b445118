/* Stand-in for the host's check whether its video call holds the camera; the stand-in has no calls (not part of the plug-in). */
package com.tencent.av.camera;

import android.content.Context;

public class QavCameraUsage {

    public static boolean isCameraInUse(Context context) {
        return false;
    }
}
