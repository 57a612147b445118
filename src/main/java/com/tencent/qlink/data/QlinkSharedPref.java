/*
 * Keeps a set of counters and flags in private SharedPreferences files and caches each in an int
 * field of one lazily created instance. Each cached field starts at -1, meaning not read yet. The
 * first getter or update call loads it from storage, using 0 when the key is absent or the read
 * throws; after that the field is what callers see and what writes are built from. The four
 * shortcut values share one file and load together, while the three misc counters share another
 * file but load one by one. Friend-add records are read and written straight from their own file
 * with no cache.
 */
package com.tencent.qlink.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.tencent.qphone.base.util.BaseApplication;

/**
 * 基于SharedPreference的存储实现
 */
public class QlinkSharedPref {

    /**
     * Created on first getInstance call and never replaced, so the cached fields live for the
     * whole process and are not re-read once loaded.
     */
    private static QlinkSharedPref instance;

    private static final String SHORTCUT_PREF = "_shortcut_pref";

    private static final String SAVE_ALBUM_PREF = "_SAVE_ALBUM_FLAG_";

    /**
     * Type codes passed to saveShortcutFlag to pick which key is written; any other value makes it
     * write nothing.
     */
    private static final int ASK_TYPE = 1;
    private static final int TRANS_TYPE = 2;
    private static final int ADDED_TYPE = 3;
    private static final int NOT_TIPS_TYPE = 4;

    private static final String MISC_DATA_PREF = "_MISC_DATA_PREF_";

    private static final String ADD_FRIEND_PREF = "_ADDFREND_DATA_PREF_";

    /**
     * -1 is the not-loaded sentinel; after any load attempt these hold 0 or the stored value.
     */
    private int askCount = -1;
    private int addedShortcut = -1;
    private int transCount = -1;
    private int notTipsShortcut = -1;
    private int saveToAlbumCount = -1;
    private int recvStoreGuideCount = -1;
    private int defaultRecvGuideCount = -1;
    private int tipsUseQrCount = -1;

    private QlinkSharedPref() {

    }

    /**
     * 获取单例
     */
    public static synchronized QlinkSharedPref getInstance() {
        // The method is synchronized, so concurrent first calls still yield a single instance.
        if (null == instance) {
            instance = new QlinkSharedPref();
        }
        return instance;
    }

    /**
     * 从SharedPreference加载更新保存图片到相册的次数
     */
    private void loadSaveToAlbumCount() {
        if (-1 == saveToAlbumCount) {
            // Set to 0 before the read so that if it throws, the field stops being -1 and later
            // calls do not retry the load.
            saveToAlbumCount = 0;
            try {
                saveToAlbumCount = BaseApplication.getContext().getSharedPreferences(SAVE_ALBUM_PREF, Activity.MODE_PRIVATE).
                        getInt("_SAVETOALBUM_COUNT_", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新保存图片到相册的次数
     */
    public void increaseSaveToAlbumCount() {
        // Loading first makes the increment continue from the stored value, e.g. a stored 4
        // becomes 5 in the field and on disk.
        loadSaveToAlbumCount();
        // The cache is bumped before the write, so if the write throws, memory stays one ahead of
        // storage.
        saveToAlbumCount++;
        try {
            SharedPreferences sp = BaseApplication.getContext().
                    getSharedPreferences(SAVE_ALBUM_PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("_SAVETOALBUM_COUNT_", saveToAlbumCount);
            // Below API 9 only the synchronous commit exists; from API 9 on, apply updates memory
            // at once and writes to disk in the background.
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取保存图片到相册的次数
     */
    public int getSaveToAlbumCount() {
        loadSaveToAlbumCount();
        return saveToAlbumCount;
    }

    /**
     * 按类型写入快捷方式相关的配置项，未知类型不写入
     */
    private void saveShortcutFlag(int type, int flag) {
        try {
            SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(SHORTCUT_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Each type code maps to its own key in the shortcut file, and the flag value is
            // stored as given.
            switch (type) {
                case ASK_TYPE:
                    editor.putInt("_ASKCOUNT_", flag);
                    break;
                case TRANS_TYPE:
                    editor.putInt("_TRANS_COUNT_", flag);
                    break;
                case ADDED_TYPE:
                    editor.putInt("_ADDED_SHORTCUT_", flag);
                    break;
                case NOT_TIPS_TYPE:
                    editor.putInt("_NOT_TIPS_CREATE_SHORTCUT_", flag);
                    break;
                default:
                    // Returns before commit or apply, so the editor is dropped and nothing is
                    // stored.
                    return;
            }
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 从SharedPreference加载所有与快捷方式相关的配置项到内部变量
     */
    private void loadShortcutFlags() {
        // Fills all four shortcut fields in one pass, so whichever accessor first finds its own
        // field at -1 also fills the others, and they skip their own load later.
        try {
            SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(SHORTCUT_PREF, Context.MODE_PRIVATE);
            askCount = sp.getInt("_ASKCOUNT_", 0);
            transCount = sp.getInt("_TRANS_COUNT_", 0);
            addedShortcut = sp.getInt("_ADDED_SHORTCUT_", 0);
            notTipsShortcut = sp.getInt("_NOT_TIPS_CREATE_SHORTCUT_", 0);
        } catch (Exception e) {
            // On failure all four fields drop to 0 so none keeps the -1 sentinel and triggers
            // another load.
            askCount = 0;
            transCount = 0;
            addedShortcut = 0;
            notTipsShortcut = 0;
            e.printStackTrace();
        }
    }

    /**
     * 标记快捷方式提示语的询问次数
     */
    public void increaseAskCount() {
        if (-1 == askCount) {
            loadShortcutFlags();
        }
        // Pre-increment stores the new value, e.g. a cached 2 becomes 3 both in the field and in
        // storage.
        saveShortcutFlag(ASK_TYPE, ++askCount);
    }

    /**
     * 获取已询问过需要创建快捷方式的次数
     */
    public int getAskCount() {
        if (-1 == askCount) {
            loadShortcutFlags();
        }
        return askCount;
    }

    /**
     * 增加传输次数，最多记到2次
     */
    public void increaseTransCount() {
        if (-1 == transCount) {
            loadShortcutFlags();
        }
        // Caps the count at 2: 0 goes to 1, 1 goes to 2, and from 2 on nothing changes or is
        // written.
        if (transCount > 1) {
            return;
        }
        saveShortcutFlag(TRANS_TYPE, ++transCount);
    }

    /**
     * 获取传输次数
     */
    public int getTransCount() {
        if (-1 == transCount) {
            loadShortcutFlags();
        }
        return transCount;
    }

    /**
     * 设置快捷方式已添加的标志
     */
    public void setShortcutAdded(boolean added) {
        if (-1 == addedShortcut) {
            loadShortcutFlags();
        }
        // Skips the write when the stored state already matches the requested one.
        if (addedShortcut == (added ? 1 : 0)) {
            return;
        }
        // The field is updated first, so a later read sees the new state even if the write fails.
        addedShortcut = added ? 1 : 0;
        saveShortcutFlag(ADDED_TYPE, added ? 1 : 0);
    }


    /**
     * 是否已添加快捷方式
     */
    public boolean isShortcutAdded() {
        if (-1 == addedShortcut) {
            loadShortcutFlags();
        }
        // Only a stored 1 reads as true; 0 or any other int reads as false.
        return addedShortcut == 1;
    }

    /**
     * 设置不再提示创建快捷方式的标志
     */
    public void setNotTipsCreateShortcut(boolean notTipsCreateShortcut) {
        if (-1 == notTipsShortcut) {
            loadShortcutFlags();
        }
        // Same as setShortcutAdded: no write when the state is unchanged, otherwise the field and
        // then storage are set to 1 or 0.
        if (notTipsShortcut == (notTipsCreateShortcut ? 1 : 0)) {
            return;
        }
        notTipsShortcut = notTipsCreateShortcut ? 1 : 0;
        saveShortcutFlag(NOT_TIPS_TYPE, notTipsCreateShortcut ? 1 : 0);
    }

    /**
     * 是否不再提示创建快捷方式
     */
    public boolean isNotTipsCreateShortcut() {
        if (-1 == notTipsShortcut) {
            loadShortcutFlags();
        }
        return notTipsShortcut == 1;
    }

    /**
     * 从SharedPreference加载接收存储引导的次数
     */
    private void loadRecvStoreGuideCount() {
        // Same lazy-load pattern as the save-to-album count; this counter has its own key in the
        // misc file.
        if (-1 == recvStoreGuideCount) {
            recvStoreGuideCount = 0;
            try {
                recvStoreGuideCount = BaseApplication.getContext().getSharedPreferences(MISC_DATA_PREF, Activity.MODE_PRIVATE).
                        getInt("_RECV_STORE_GUIDE_", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Increases the receive-store guide count by one, starting from the stored value on first use,
     * and writes it back to the misc file.
     */
    public void increaseRecvStoreGuideCount() {
        loadRecvStoreGuideCount();
        recvStoreGuideCount++;
        try {
            SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(MISC_DATA_PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("_RECV_STORE_GUIDE_", recvStoreGuideCount);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取接收存储引导的次数
     */
    public int getRecvStoreGuideCount() {
        loadRecvStoreGuideCount();
        return recvStoreGuideCount;
    }

    /**
     * 从SharedPreference加载默认接收引导的次数
     */
    private void loadDefaultRecvGuideCount() {
        if (-1 == defaultRecvGuideCount) {
            defaultRecvGuideCount = 0;
            try {
                defaultRecvGuideCount = BaseApplication.getContext().getSharedPreferences(MISC_DATA_PREF, Activity.MODE_PRIVATE).
                        getInt("_DEFAULT_RECV_GUIDE_", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as increaseRecvStoreGuideCount but for the default-receive guide key; each misc counter
     * loads on its own and does not fill the others.
     */
    public void increaseDefaultRecvGuideCount() {
        loadDefaultRecvGuideCount();
        defaultRecvGuideCount++;
        try {
            SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(MISC_DATA_PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("_DEFAULT_RECV_GUIDE_", defaultRecvGuideCount);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取默认接收引导的次数
     */
    public int getDefaultRecvGuideCount() {
        loadDefaultRecvGuideCount();
        return defaultRecvGuideCount;
    }


    /**
     * 从SharedPreference中加载扫码提示的操作次数
     */
    private void loadTipsUseQrCount() {
        if (-1 == tipsUseQrCount) {
            tipsUseQrCount = 0;
            try {
                tipsUseQrCount = BaseApplication.getContext().getSharedPreferences(MISC_DATA_PREF, Activity.MODE_PRIVATE).
                        getInt("_TIPS_USE_QRCOUNT_", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Increases the QR tip count by one and stores it, after loading the stored value if this is
     * the first use.
     */
    public void increaseTipsUseQrCount() {
        loadTipsUseQrCount();
        tipsUseQrCount++;
        try {
            SharedPreferences sp = BaseApplication.getContext().
                    getSharedPreferences(MISC_DATA_PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("_TIPS_USE_QRCOUNT_", tipsUseQrCount);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取扫码提示的操作次数
     */
    public int getTipsUseQrCount() {
        loadTipsUseQrCount();
        return tipsUseQrCount;
    }

    /**
     * 记录已由本机用户加过对方
     */
    public void markFriendAddRecord(String myUin, String peerUin) {
        try {
            SharedPreferences sp = BaseApplication.getContext().
                    getSharedPreferences(ADD_FRIEND_PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The key is both ids joined by a hyphen, e.g. "100-200"; the pair is ordered, so
            // ("200","100") is a different record.
            editor.putBoolean("" + myUin + "-" + peerUin, true);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否已加过该好友
     */
    public boolean isFriendAddRecorded(String myUin, String peerUin) {
        // Starts false so a failed read reports no record.
        boolean ret = false;
        try {
            SharedPreferences sp = BaseApplication.getContext().
                    getSharedPreferences(ADD_FRIEND_PREF, Activity.MODE_PRIVATE);
            // A pair never marked has no key and reads as false.
            ret = sp.getBoolean("" + myUin + "-" + peerUin, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
