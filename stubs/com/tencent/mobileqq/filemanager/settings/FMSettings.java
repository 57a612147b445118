/* Stand-in for the host's file-manager settings: the folders for received and temporary files and their free space (not part of the plug-in). */
package com.tencent.mobileqq.filemanager.settings;

import android.app.Activity;
import android.content.Context;

import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.util.ArrayList;

public class FMSettings {

    public static final int ERROR_MOVE_FAILED = 1;

    private static FMSettings instance;

    public static synchronized FMSettings getInstance() {
        if (instance == null) {
            instance = new FMSettings();
        }
        return instance;
    }

    private static String dir(File base, String name) {
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    private static File baseDir() {
        Context context = BaseApplication.getContext();
        File base = context.getExternalFilesDir(null);
        return base != null ? base : context.getFilesDir();
    }

    /**
     * The folder for received files, ending in a separator; made when missing.
     */
    public String getSaveDir() {
        return dir(baseDir(), "FileRecv");
    }

    /**
     * The folder on the second storage, or the save folder when there is only one storage.
     */
    public String getSecondaryDir() {
        File[] dirs = BaseApplication.getContext().getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 1 && dirs[1] != null) {
            return dir(dirs[1], "FileRecv");
        }
        return getSaveDir();
    }

    /**
     * The folder for files still being received, ending in a separator; made when missing.
     */
    public String getTempDir() {
        return dir(new File(baseDir(), "FileRecv"), ".tmp");
    }

    /**
     * Free bytes where the save folder lies.
     */
    public long getFreeSpace() {
        return new File(getSaveDir()).getUsableSpace();
    }

    /**
     * Moves the files into the save folder, telling the callback of each file moved and of the end;
     * when the free space is under needBytes nothing moves.
     */
    public void moveFiles(long needBytes, ArrayList<String> paths, Activity activity,
                          FMSettingInterface.MoveFileCallback callback) {
        long free = getFreeSpace();
        if (needBytes > free) {
            callback.onNotEnoughSpace(needBytes, free);
            return;
        }
        String saveDir = getSaveDir();
        for (String path : paths) {
            File src = new File(path);
            File dst = new File(saveDir + src.getName());
            if (!src.renameTo(dst)) {
                callback.onFailed(ERROR_MOVE_FAILED);
                return;
            }
            callback.onMoved(src.getPath(), dst.getPath());
        }
        callback.onFinished();
    }
}
