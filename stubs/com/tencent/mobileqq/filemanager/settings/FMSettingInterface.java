/* Stand-in for the host's file-manager settings callbacks (not part of the plug-in). */
package com.tencent.mobileqq.filemanager.settings;

public interface FMSettingInterface {

    interface MoveFileCallback {
        void onNotEnoughSpace(long applyBytes, long freeSpaceSize);

        void onMoved(String srcPath, String dstPath);

        void onFinished();

        void onFailed(int error);
    }
}
