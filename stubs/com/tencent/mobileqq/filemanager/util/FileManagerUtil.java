/* Stand-in for the host's file-manager helper: file names, sizes, types, MD5, session ids and thumbnails (not part of the plug-in). */
package com.tencent.mobileqq.filemanager.util;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;

import com.tencent.mobileqq.filemanager.widget.AsyncImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class FileManagerUtil {

    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_DOC = 3;
    public static final int TYPE_APK = 5;
    public static final int TYPE_OTHER = 11;

    private static final AtomicLong lastSessionId = new AtomicLong();

    /**
     * The part after the last '/', or the whole text when there is none; null for null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getFileNameFromPath(String path) {
        return getFileName(path);
    }

    /**
     * The file's length, or 0 when it does not exist.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The kind of file by its extension: 0 picture, 1 music, 2 video, 3 document, 5 package, 11 other.
     */
    public static int getFileType(String path) {
        String name = getFileName(path);
        if (name == null || name.lastIndexOf('.') < 0) {
            return TYPE_OTHER;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                return TYPE_PICTURE;
            case "mp3": case "wav": case "aac": case "amr": case "ogg": case "flac": case "m4a": case "wma":
                return TYPE_MUSIC;
            case "mp4": case "3gp": case "avi": case "mkv": case "mov": case "rmvb": case "wmv": case "flv":
                return TYPE_VIDEO;
            case "txt": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "pdf":
                return TYPE_DOC;
            case "apk":
                return TYPE_APK;
            default:
                return TYPE_OTHER;
        }
    }

    public static int d(String path) {
        return getFileType(path);
    }

    /**
     * The MD5 of the file's bytes; null when it cannot be read.
     */
    public static byte[] getMd5(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * A new id, greater than every earlier one of this process.
     */
    public static long generateSessionId() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = lastSessionId.get();
            long next = Math.max(now, last + 1);
            if (lastSessionId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static long createSessionId() {
        return generateSessionId();
    }

    public static long newSessionId() {
        return generateSessionId();
    }

    /**
     * Free bytes on external storage.
     */
    public static long getAvailableStorageSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /**
     * The host's file browser; the stand-in has none, so nothing opens.
     */
    public static void startFileSelector(Activity activity, String uin, int type, boolean multi, int requestCode) {
    }

    public static void a(Activity activity, String uin, int type, boolean multi, int requestCode) {
        startFileSelector(activity, uin, type, multi, requestCode);
    }

    public static void a(Activity activity, boolean fromQlink) {
    }

    /**
     * Shows the file as the view's image when it decodes as a picture.
     */
    public static void a(AsyncImageView view, String path) {
        view.setAsyncImage(path);
    }

    public static void a(AsyncImageView view, String path, int fileType) {
        view.setAsyncImage(path);
    }

    public static void a(AsyncImageView view, String path, boolean thumb) {
        view.setAsyncImage(path);
    }
}
