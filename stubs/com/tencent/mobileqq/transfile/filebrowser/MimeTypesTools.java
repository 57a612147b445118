/* Stand-in for the host's MIME-type lookup (not part of the plug-in). */
package com.tencent.mobileqq.transfile.filebrowser;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypesTools {

    /**
     * The MIME type of the file name's extension; null when unknown.
     */
    public static String getMimeType(Context context, String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return null;
        }
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
