/*
 * Static helpers for a file-transfer feature. They keep per-account counters and flags in the
 * "mobileQQ" shared preferences, build and delete paths under the directories FMSettings reports,
 * and make thumbnails and media-store entries for received images and videos. They also exchange
 * avatar paths by broadcast, post toasts on the main thread, format sizes, add and remove a
 * launcher shortcut, and map error codes. Most methods stand alone, but a few chain:
 * createThumbnail calls getThumbnailPath, insertMediaStore calls getVideoDuration, the three toast
 * variants funnel into showQlinkToast, and both upgrade dialogs share showUpgradeDialog. For
 * avatars, registerHeadReceiver must run before requestHeadImages so the response is caught, and
 * unregisterReceiverSafely must later get that same receiver.
 */
package com.tencent.qlink.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dataline.util.file.MediaStoreUtil;
import com.tencent.mobileqq.activity.JumpActivity;
import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.gesturelock.GesturePWDUtils;
import com.tencent.mobileqq.transfile.filebrowser.MimeTypesTools;
import com.tencent.mobileqq.util.Utils;
import com.tencent.mobileqq.utils.DisplayUtils;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.mobileqq.utils.ShortcutUtils;
import com.tencent.mobileqq.utils.kapalaiadapter.KapalaiAdapterUtil;
import com.tencent.mobileqq.utils.kapalaiadapter.MobileIssueSettings;
import com.tencent.mobileqq.widget.QQToast;
import com.tencent.qidian.language.LanguageUtils;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.widget.QlinkDialogWrapper;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.QLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class QlinkUtil {
    private static final String TAG = "QlinkUtil";

    /**
     * The request action is sent by requestHeadImages, and the response action is the only one the
     * receiver from registerHeadReceiver accepts.
     */
    public static final String ACTION_GET_HEAD_REQ = "com.tencent.qqhead.getheadreq";
    public static final String ACTION_GET_HEAD_RESP = "com.tencent.qqhead.getheadresp";
    /**
     * The uin list key is used in both request and response; the head path list key is a parallel
     * list present only in responses.
     */
    public static final String EXTRA_UIN_LIST = "uinList";
    public static final String EXTRA_HEAD_PATH_LIST = "headPathList";


    /**
     * 获取SharedPreferences中保存的unread count
     */
    public static int getQlinkNewCount(String uin) {
        SharedPreferences preference = BaseApplication.getContext().getSharedPreferences("mobileQQ", Context.MODE_PRIVATE);
        // The key is built per account, so each uin has its own count; an account never written
        // reads as 0, and a null uin becomes the literal suffix "null".
        return preference.getInt("qlink_new_count_" + uin, 0);
    }

    /**
     * 保存unread count的数值到sp中
     */
    public static void setQlinkNewCount(String uin, int count) {
        SharedPreferences pref = BaseApplication.getContext().getSharedPreferences("mobileQQ", Context.MODE_PRIVATE);
        String kName = "qlink_new_count_" + uin;
        // commit() writes to disk synchronously before returning, so calling this on the main
        // thread blocks it for the write; the boolean result is ignored.
        pref.edit().putInt(kName, count).commit();
    }

    public static boolean getQlinkNewFlag(String uin) {
        SharedPreferences sharedPreferences = BaseApplication.getContext().getSharedPreferences("mobileQQ", Context.MODE_PRIVATE);
        // Defaults to true, so an account counts as new until setQlinkNewFlag(uin, false) has been
        // stored.
        return sharedPreferences.getBoolean("qlink_new_flag_" + uin, true);
    }

    public static void setQlinkNewFlag(String uin, boolean isNew) {
        SharedPreferences pref = BaseApplication.getContext().getSharedPreferences("mobileQQ", Context.MODE_PRIVATE);
        String kName = "qlink_new_flag_" + uin;
        pref.edit().putBoolean(kName, isNew).commit();
    }

    public static boolean isQlinkFlagSet(String uin) {
        SharedPreferences pref = BaseApplication.getContext().getSharedPreferences("mobileQQ", Context.MODE_PRIVATE);
        // The key prefix is a localized string resource, so reads here only see writes from
        // setQlinkFlag while both resolve the same resource to the same text; an unset key reads
        // false.
        return pref.getBoolean(LanguageUtils.getRString(2131694134) + uin, false);
    }

    public static void setQlinkFlag(String uin, boolean isNew) {
        BaseApplication.getContext().getSharedPreferences("mobileQQ", Context.MODE_PRIVATE)
                .edit().putBoolean(LanguageUtils.getRString(2131694134) + uin, isNew).commit();
    }

    public static boolean isGpsEnabled(Activity context) {
        LocationManager locationManager = ((LocationManager)context.getSystemService(
                Context.LOCATION_SERVICE));
        boolean enabled = false;
        try
        {
            // Any Throwable from the provider query is swallowed, including a NullPointerException
            // if no LocationManager was returned, and the result stays false.
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Throwable localThrowable) {}
        return enabled;
    }

    public static String getSaveDir()
    {
        return FMSettings.getInstance().getSaveDir();
    }

    public static String getSecondaryDir()
    {
        return FMSettings.getInstance().getSecondaryDir();
    }

    public static String getTempDir()
    {
        return FMSettings.getInstance().getTempDir();
    }

    /**
     * 拼接得到一个临时目录下的路径
     */
    public static String getTempPathFor(String str)
    {
        if (str == null) {
            return null;
        }
        String prefix = getTempDir();
        // No separator is inserted, so the result is a child path only if the directory string
        // already ends in one; a null name yields null rather than the bare directory.
        return prefix + str;
    }

    /**
     * 拼接得到一个保存目录下的路径
     */
    public static String getSavePathFor(String str)
    {
        if (str == null) {
            return null;
        }
        String prefix = getSaveDir();
        // Same concatenation rule as getTempPathFor, against the save directory.
        return prefix + str;
    }

    /**
     * 从一个文件（夹）的路径得到文件（夹）的名字
     * 例：/dir/to/sub-dir/example.mp4  --->  example.mp4
     */
    public static String getFileNameOf(String path) {
        return FileManagerUtil.getFileName(path);
    }

    public static boolean copyFile(File fromFile, File toFile)
    {
        return FileUtils.copyFile(fromFile, toFile);
    }

    /**
     * 通过加(1)，(2)等后缀的方式来获得一个文件（夹）在某个目录中的唯一路径
     * 例如：/dir/to/inside/example(1).jpg
     */
    public static String makeUniqueFilePath(String orig)
    {
        // Precondition: orig is non-null and has a separator after its first character; otherwise
        // prefix, base name and suffix all stay empty.
        int sepIndex = orig.lastIndexOf(File.separator);
        int dotIndex = orig.lastIndexOf(".");
        String baseName = "";
        String suffix = "";
        String prefix = "";
        // Example: "/d/a.jpg" gives separator 2 and dot 4, so base name "/a" (it keeps the leading
        // separator), suffix ".jpg" and prefix "/d". If the file exists, the first candidate is
        // "/d" + "/a" + "(1)" + ".jpg" = "/d/a(1).jpg".
        if (sepIndex > 0)
        {
            // Requiring the dot after the last separator keeps a dot in a folder name, as in
            // "/d.x/file", from being taken as an extension; then "(n)" goes at the very end.
            if (dotIndex > 0 && dotIndex > sepIndex)
            {
                baseName = orig.substring(sepIndex, dotIndex);
                suffix = orig.substring(dotIndex);
            }
            else
            {
                baseName = orig.substring(sepIndex);
            }
            prefix = orig.substring(0, sepIndex);
        }
        File f = new File(orig);
        // The counter climbs until a name is free; a path that does not exist yet is returned
        // unchanged.
        for (int i = 1; f.exists(); i++)
        {
            orig = prefix + baseName + "(" + i + ")" + suffix;
            f = new File(orig);
        }
        return orig;
    }

    public static boolean deleteRecursively(File f)
    {
        // Children are deleted first because File.delete fails on a non-empty directory. Failures
        // on children are ignored, so only the top-level delete decides the result.
        if (f.isDirectory())
        {
            File[] subs = f.listFiles();
            // listFiles returns null on an I/O error, and the directory delete is still attempted.
            if (subs != null && subs.length > 0) {
                for (int i = 0; i < subs.length; i++) {
                    deleteRecursively(subs[i]);
                }
            }
        }
        return f.delete();
    }

    public static boolean deleteFilePath(String filePath) {
        // A null or empty path returns false without touching the file system.
        if ((filePath == null) || (filePath.length() <= 0)) {
            return false;
        }
        try {
            File file = new File(filePath);
            return deleteRecursively(file);
        } catch (Exception e) {
            if (QLog.isColorLevel()) {
                QLog.d("Tools.delete", QLog.CLR, e.getMessage() + "");
            }
        }
        return false;
    }

    public static String getThumbnailPath(Context context, String filePath) {
        // Thumbnails go in a "thumbnails/" folder under the app data path; the mkdirs result is
        // not checked, so a failure shows up later when the bitmap is saved.
        File dirFile = new File(Utils.getAppDataPath(context) + "thumbnails/");

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The name is the source file name plus ".JPG", so "clip.mp4" maps to
        // ".../thumbnails/clip.mp4.JPG", and sources with the same name in different folders share
        // one thumbnail path.
        return dirFile.getAbsolutePath() + File.separator + FileManagerUtil.getFileName(filePath) + ".JPG";
    }

    public static String createThumbnail(Context context, String filePath) {
        Bitmap curBitmap = null;
        int nFromType = FileManagerUtil.getFileType(filePath);
        // File type 0 takes the image thumbnail route and type 2 the video one, both bounded to
        // 150×150; any other type leaves the bitmap null, so the method returns null.
        if (nFromType == 0) {
            curBitmap = MediaStoreUtil.getImageThumbnail(filePath, 150, 150);
        }else {
            if (nFromType == 2) {
                curBitmap = MediaStoreUtil.getVideoThumbnail(filePath, 150, 150);
            }
        }

        if (curBitmap == null) {
            return null;
        }
        String thumbnailPath = null;
        try {
            thumbnailPath = getThumbnailPath(context, filePath);
            // Order matters: the bitmap is saved before recycle() frees its pixels. The source's
            // EXIF orientation is then copied onto the saved JPEG so viewers rotate the thumbnail
            // like the original.
            FileUtil.saveBitmap(curBitmap, thumbnailPath);
            curBitmap.recycle();
            MediaStoreUtil.setExifOrientation(thumbnailPath, MediaStoreUtil.getExifOrientation(filePath));
            return thumbnailPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.print(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "createThumbnail FileNotFoundException:" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            QlinkAppUtil.Log.print(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "createThumbnail IOException:" + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            QlinkAppUtil.Log.print(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "createThumbnail OutOfMemoryError:" + e.getMessage());
            return null;
        }
        return null;
    }

    public static long getAvailableStorageSize() {
        return FileManagerUtil.getAvailableStorageSize();
    }

    public static int getRandomPositiveInt() {
        Random random = new Random();
        return Math.abs(random.nextInt());
    }


    /**
     * 将字节数组对应的16进制数转换为对应的字符串
     */
    public static String bytesToHex(byte temp[]) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < temp.length; i++) {
            // Masking with 0xFF turns the signed byte into 0–255, so -1 prints "ff" instead of
            // "ffffffff". Single digits are zero-padded, so 10 becomes "0a", giving two lowercase
            // characters per byte; an empty array yields "".
            String tmp = Integer.toHexString(temp[i] & 0xFF);
            if (tmp.length() == 1) {
                stringbuffer.append("" + '0' + tmp);
            } else {
                stringbuffer.append(tmp);
            }
        }
        return stringbuffer.toString();
    }


    public static byte[] hexToBytes(String srcString) {
        // Expects an even-length hex string. Each pair is parsed base 16 and narrowed, so "ff"
        // gives 255, cast to -1. An odd length throws StringIndexOutOfBoundsException on the last
        // pair, and a non-hex pair throws NumberFormatException.
        byte mid[] = new byte[srcString.length() / 2];
        for (int i = 0, j = 0; i < srcString.length();) {
            mid[j++] = (byte) Integer.parseInt(srcString.substring(i, i + 2), 16);

            i += 2;
        }
        return mid;
    }


    public static void unregisterReceiverSafely(Context context, BroadcastReceiver headReceiver) {
        if (headReceiver != null) {
            // Only null is guarded. The receiver must be registered with this context, because
            // unregisterReceiver throws IllegalArgumentException otherwise.
            context.unregisterReceiver(headReceiver);
        }
    }

    /**
     * Invoked once per uin/path pair of a response, on the main thread, because the receiver is
     * registered without a Handler.
     */
    public interface QlinkAvatarCallBack {
        void onAvatarReceived(String peerUin, String headPath);
    }

    public static BroadcastReceiver registerHeadReceiver(Context context,
                                                 final QlinkAvatarCallBack callBack) {
        BroadcastReceiver headReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                if (intent == null || !ACTION_GET_HEAD_RESP.equals(intent.getAction())) {
                    return;
                }

                final ArrayList<String> peerUinList = intent.getStringArrayListExtra(EXTRA_UIN_LIST);
                final ArrayList<String> headPathList = intent.getStringArrayListExtra(EXTRA_HEAD_PATH_LIST);

                // A response with a missing or empty list, or lists of unequal length, is dropped
                // whole with no partial delivery; for example 3 uins with 2 paths yields no
                // callbacks.
                if (peerUinList == null || peerUinList.isEmpty()) {
                    return;
                }

                if (headPathList == null || headPathList.isEmpty()) {
                    return;
                }

                if (peerUinList.size() != headPathList.size()) {
                    return;
                }

                final int count = peerUinList.size();
                for (int i = 0; i < count; i++) {
                    String peerUin = peerUinList.get(i);
                    String headPath = headPathList.get(i);
                    // The lists are parallel: the path at index i belongs to the uin at index i.
                    callBack.onAvatarReceived(peerUin, headPath);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GET_HEAD_RESP);
        // Only senders holding this permission can deliver the response. The caller owns the
        // returned receiver and must pass it to unregisterReceiverSafely when done.
        context.registerReceiver(headReceiver, filter,
                "com.tencent.qidian.qqhead.permission.getheadresp", null);

        return headReceiver;
    }

    public static void requestHeadImages(QlinkAppInterface app, ArrayList<String> uinlist) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(EXTRA_UIN_LIST, uinlist);

        // The request reuses the response permission string, so only receivers holding it get the
        // uin list; replies arrive asynchronously through the receiver registered earlier.
        sendBroadcastWithPermission(app, ACTION_GET_HEAD_REQ,
                "com.tencent.qidian.qqhead.permission.getheadresp", bundle);
    }

    static void sendBroadcastWithPermission(QlinkAppInterface app, String strAction,String strPermission, Bundle bundle) {
        // A null or empty action sends nothing; a null bundle sends the action with no extras.
        if (TextUtils.isEmpty(strAction)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(strAction);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        app.getApp().sendBroadcast(intent, strPermission);
    }

    public static boolean isNonEmptyFile(File file) {
        // Directories, missing files and zero-length files all return false.
        return file != null && file.isFile() && file.length() > 0L;
    }


    static void showQlinkToast(final QlinkAppInterface app, final int msgId, final int toastType) {
        // Toasts are skipped entirely while the app is not in the foreground.
        if (!GesturePWDUtils.isAppOnForeground(BaseApplication.getContext())) {
            return;
        }

        // Vertical offset is a dimension resource in pixels minus 5 dp converted to pixels, then
        // truncated to int; for example 100 px at density 2 gives 100 − 10 = 90.
        final int offset = app.getApp().getResources().getDimensionPixelSize(2131101424) - (int) DisplayUtils.dp2px(BaseApplication.getContext(), 5.0f);
        Looper mainLooper = Looper.getMainLooper();
        // Toasts must be created on the main thread, so other callers post to a Handler on the
        // main looper; the parameters are final so the Runnable can capture them.
        if (Thread.currentThread() != mainLooper.getThread()) {

            Handler handler = new Handler(mainLooper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    QQToast.makeText(BaseApplication.getContext(), toastType, msgId, 0).show(offset);
                }
            });
        } else {
            QQToast.makeText(BaseApplication.getContext(), toastType, msgId, 0).show(offset);
        }
    }
    public static void showQlinkToastLong(QlinkAppInterface app, int msgId)
    {
        showQlinkToast(app, msgId, 2);
    }
    public static void showQlinkToastShort(QlinkAppInterface app, int msgId)
    {
        showQlinkToast(app, msgId, 1);
    }



    public static void showQlinkToastPlain(QlinkAppInterface app, int msgId)
    {
        showQlinkToast(app, msgId, 0);
    }

    /**
     * 将长度为longNum的文件的长度格式化为带单位的字符串
     */
    public static String formatFileSize(long longNum) {
        // Thresholds are 1024, 1024² and 1024³, and "##0.0" keeps one decimal. For example 500 →
        // "500.0B", 1536 → "1.5K", 5242880 → "5.0M", 1288490188 → "1.2G"; negative sizes fall into
        // the "B" branch.
        double d1 = longNum * 1.0D;
        DecimalFormat localDecimalFormat = new DecimalFormat("##0.0");
        String str;
        if (d1 >= 1024.0D) {
            if (d1 >= 1048576.0D) {
                if (d1 >= 1.073741824E9D) {
                    str = localDecimalFormat.format(d1 / 1.073741824E9D) + "G";
                } else {
                    str = localDecimalFormat.format(d1 / 1048576.0D) + "M";
                }
            } else {
                str = localDecimalFormat.format(d1 / 1024.0D) + "K";
            }
        } else {
            str = localDecimalFormat.format(d1) + "B";
        }
        return str;
    }

    /**
     * 将长度为num的文件的长度转换为以MB（不小于1GB时以GB）为单位的值，返回取小数点后一位的字符串值
     * @param num 长度
     * @return 转换后的字符串值
     */
    public static String formatSizeInMb(long num) {
        DecimalFormat localDecimalFormat = new DecimalFormat("##0.0");
        String str;

        // Returns only the number; getSizeUnit uses the same 1024³ threshold to supply the
        // matching unit. For example 3145728 → "3.0" (MB) and 2147483648 → "2.0" (GB).
        if (num < 1.073741824E9D) {
            str = localDecimalFormat.format(num / 1048576.0D);
        } else {
            str = localDecimalFormat.format(num / 1.073741824E9D);
        }

        return str;
    }

    /**
     * 插入一个多媒体文件到系统媒体数据库
     * @param context context
     * @param path 媒体文件路径
     * @param nFromType 媒体文件所在分组
     * @return 插入结果
     */
    public static boolean insertMediaStore(Context context, String path, int nFromType) {
        if (context == null) {
            return false;
        }

        File f = new File(path);
        // Only an existing file of type 0 (image) or 2 (video) is inserted; anything else returns
        // false. Column names are the raw MediaStore column strings.
        if (f.exists()) {
            try {
                if (nFromType == 0) {
                    String fileName = FileManagerUtil.getFileName(path);
                    String mimeType = MimeTypesTools.getMimeType(context, fileName);
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    int orientation = MediaStoreUtil.getExifOrientation(path);
                    ContentValues contentValues = new ContentValues(7);
                    contentValues.put("title", fileName);
                    contentValues.put("_display_name", f.getName());
                    // MediaStore expects seconds, so the millisecond lastModified is divided by
                    // 1000.
                    contentValues.put("date_modified", f.lastModified() / 1000);
                    contentValues.put("mime_type", mimeType);
                    // Images carry their EXIF orientation so the gallery shows them upright;
                    // videos instead get a duration below.
                    contentValues.put("orientation", orientation);
                    contentValues.put("_data", path);
                    contentValues.put("_size", f.length());
                    context.getContentResolver().insert(uri, contentValues);
                    return true;
                } else if (2 == nFromType) {
                    String fileName = FileManagerUtil.getFileName(path);
                    String mimeType = MimeTypesTools.getMimeType(context, fileName);
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    ContentValues contentValues = new ContentValues(7);
                    contentValues.put("title", fileName);
                    contentValues.put("_display_name", f.getName());
                    contentValues.put("date_modified", f.lastModified() / 1000);
                    contentValues.put("mime_type", mimeType);
                    contentValues.put("_data", path);
                    contentValues.put("_size", f.length());
                    long duration = getVideoDuration(path);
                    // A zero duration means it could not be read, so the column is left unset
                    // rather than stored as 0.
                    if (0 != duration) {
                        contentValues.put("duration", duration);
                    }
                    context.getContentResolver().insert(uri, contentValues);
                    return true;
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }
        return false;
    }

    /**
     * 拿到视频文件的时长
     */
    static long getVideoDuration(String path) {

        long duration = 0;

        // A missing file gives 0 without creating a retriever.
        if (!FileManagerUtil.isFileExists(path)) {
            return duration;
        }

        // MediaMetadataRetriever is used only from API 10 upward; older devices always get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // The duration comes back as a millisecond string. If it is absent, Long.valueOf
                // throws NumberFormatException, which is caught, and the result falls back to 0.
                return Long.valueOf(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
            } finally {
                // release() has its own try so a failure while releasing cannot replace the value
                // already being returned.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
        return duration;
    }

    /**
     * 往手机桌面添加快捷图标
     */
    public static void addLauncherShortcut(Context context) {

        // The shortcut launches JumpActivity with a marker extra, so launches from the shortcut
        // can be told apart from normal starts.
        Intent shortcut = new Intent("android.intent.action.MAIN");
        shortcut.addCategory("android.intent.category.LAUNCHER");
        shortcut.putExtra("_is_from_qlink_shortcut", true);
        shortcut.setClassName(context, JumpActivity.class.getName());

        Intent addShortcutIntent = new Intent();
        shortcut.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(2131697561));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), 2131168679, options);
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        // An OutOfMemoryError leaves the bitmap null, and the shortcut is then sent without an
        // icon rather than failing.
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), 2131168679, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap != null) {

            int width = DisplayUtils.getLauncherIconSize(context);
            // Icons of a different width are resized to a square of the launcher icon size;
            // MobileIssueSettings chooses direct scaling or the adapter's resize.
            if (bitmap.getWidth() != width) {
                if (MobileIssueSettings.scaleShortcutIconDirectly) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, width, false);
                } else {
                    bitmap = KapalaiAdapterUtil.getInstance().resizeBitmap(bitmap, width);
                }
            }
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        }

        // "duplicate" false asks the launcher not to add a second copy if a matching shortcut
        // exists.
        addShortcutIntent.putExtra("duplicate", false);
        addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendOrderedBroadcast(addShortcutIntent, null);
    }


    public static boolean addShortcuts(Context context, String[] gImagePaths) {
        return ShortcutUtils.addShortcuts(context, gImagePaths);
    }

    /**
     *删除快捷图标
     **/
    public static void removeLauncherShortcut(Context context) {
        // Rebuilds the same component, category, marker extra, flags and name as
        // addLauncherShortcut so the launcher can match the shortcut it should remove.
        Intent shortCutIntent = new Intent("android.intent.action.MAIN");
        shortCutIntent.setClassName(context, JumpActivity.class.getName());
        shortCutIntent.addCategory("android.intent.category.LAUNCHER");
        shortCutIntent.putExtra("_is_from_qlink_shortcut", true);
        shortCutIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Intent intentExtra = new Intent();
        intentExtra.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
        intentExtra.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(2131697561));
        intentExtra.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, 2131168679));
        intentExtra.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendOrderedBroadcast(intentExtra, null);
    }


    public static String encodeUinKey(long peerId) {
        // XOR with two fixed constants; decodeUinKey applies the same two, so
        // decodeUinKey(encodeUinKey(x)) == x, because XOR is its own inverse and order does not
        // matter.
        return String.valueOf(peerId ^ 0x160b996aL ^ 0x557889cL);
    }

    public static long decodeUinKey(String peerIdEx) {
        long peerId = 0;

        // Null or non-numeric input decodes to 0, which callers cannot tell apart from an encoded
        // id of 0.
        if (peerIdEx == null) {
            return peerId;
        }
        try {
            peerId = Long.valueOf(peerIdEx) ^ 0x557889cL ^ 0x160b996aL;
        } catch (Exception e) {

        }

        return peerId;
    }



    /**
     * 判断手机是否在震动模式
     * @param context
     * @return 当前手机处于震动模式，返回true，否则返回false
     */

    public static boolean isVibrateMode(Context context) {
        boolean modeOn = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager the answer is false.
        if (am != null) {
            modeOn = am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        }
        return modeOn;
    }

    /**
     * 判断手机是否静音
     * @param context
     * @return 当前手机处于静音，返回true，否则返回false
     */
    public static boolean isVolumeMuted(Context context) {
        boolean isMuted = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Checks only the ring stream volume, independent of the ringer mode; a ring volume of
            // 0 counts as muted even in normal mode.
            isMuted = am.getStreamVolume(AudioManager.STREAM_RING) == 0;
        }
        return isMuted;
    }





    /***
     * 判断手机是否为静音模式
     * @param context
     * @return 当前手机处于静音模式则返回true,否则返回false
     */
    public static boolean isSilentRinger(Context context) {
        // Starts from normal mode, so a missing AudioManager or a caught exception reports not
        // silent.
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (audioManager != null) {
                ringerMode = audioManager.getRingerMode();
            }
        } catch (NullPointerException e) {
        }
        return ringerMode == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * 错误码映射
     */
    public static int mapErrorCode(int errorCode) {

        // Codes already in the target set pass through unchanged, and known 1xx codes map into it;
        // anything else becomes -1. For example 105 → 18, 122 → 0 and 999 → -1. Results 19 and 20
        // are not pass-through cases, so mapping them a second time gives -1.
        switch (errorCode) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 17:
            case 18:
                break;
            case 100:
                errorCode = -1;
                break;
            case 102:
                errorCode = 16;
                break;
            case 103:
                errorCode = 1;
                break;
            case 104:
            case 105:
                errorCode = 18;
                break;
            case 107:
                errorCode = 18;
                break;
            case 108:
                errorCode = 20;

                break;
            case 111:
            case 112:
                errorCode = 2;
                break;
            case 116:
                errorCode = 3;
                break;
            case 117:
                errorCode = 17;
                break;
            case 122:
                errorCode = 0;
                break;
            case 123:
                errorCode = 19;
                break;
            case 124:
                errorCode = 18;
                break;
            default:
                errorCode = -1;
                break;

        }
        return errorCode;
    }



    public static String getSizeUnit(long size)
    {
        // Uses the same 1024³ boundary as formatSizeInMb, so the two stay consistent only while
        // both thresholds match.
        if (size < 1.073741824E9D)
        {
            return "MB";
        }
        return "GB";
    }

    public static void showForceUpgradeDialog(QlinkAppInterface app, int msgId)
    {
        // Shows the same dialog as the reminder, then also calls stopWork on the object from
        // getLoyalObs(); the reminder variant does not stop it.
        showUpgradeDialog(app, msgId);
        app.getLoyalObs().stopWork();
    }

    public static void showUpgradeRemindDialog(QlinkAppInterface app, int msgId)
    {
        showUpgradeDialog(app, msgId);
    }

    private static void showUpgradeDialog(QlinkAppInterface app, int msgId)
    {
        Intent intent = new Intent(app.getApp().getApplicationContext(), QlinkDialogWrapper.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not an Activity. The message is resolved from msgId before it is placed in the
        // extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contentText", app.getApp().getString(msgId));
        intent.putExtra("strrBtnTextl", app.getApp().getString(android.R.string.ok));
        app.getApp().startActivity(intent);
    }
}
