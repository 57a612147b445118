/* Stand-in for the host's file helper: existence, sizes and saving a bitmap (not part of the plug-in). */
package com.tencent.mobileqq.filemanager.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExistsAndNotEmpty(String path) {
        return path != null && new File(path).length() > 0;
    }

    /**
     * The file's length, or 0 when it does not exist.
     */
    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Writes the bitmap as JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
