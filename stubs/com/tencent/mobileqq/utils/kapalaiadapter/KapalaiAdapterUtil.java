/* Stand-in for the host's per-device adaptation helper (not part of the plug-in). */
package com.tencent.mobileqq.utils.kapalaiadapter;

import android.graphics.Bitmap;

public class KapalaiAdapterUtil {

    private static final KapalaiAdapterUtil instance = new KapalaiAdapterUtil();

    public static KapalaiAdapterUtil getInstance() {
        return instance;
    }

    /**
     * The bitmap scaled to a square of the given side, filtered.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int size) {
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }
}
