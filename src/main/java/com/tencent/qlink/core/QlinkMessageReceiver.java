/*
 * Runs the receiving side of a batch file transfer. handleBatchSend registers one QlinkMessage per
 * incoming file in the store, then asks the JNI proxy to download each file and, if there is one,
 * its thumbnail. Download callbacks come back keyed by request id: thumbnail requests use the file
 * id plus ID_OFFSET and are recorded in thumbIds so each callback can tell them apart.
 * lastBytesMap keeps the last byte count per id, so the store's running total moves by deltas. A
 * finished file is renamed from its temp path to a unique final name. Running out of space marks
 * every pending message and sends a summary of the temp files once.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.qlink.core.QlinkMessage.NBFileSendInfo;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QlinkMessageReceiver {

    private static final String TAG = "QlinkMessageReceiver";
    //缩略图请求ID相对文件ID的偏移
    private static int ID_OFFSET = 100;
    //已发起下载的缩略图请求ID
    private Set<Long> thumbIds = new HashSet<Long>();
    //当前已经下载的字节
    private Map<Long, Long> lastBytesMap = new HashMap<Long, Long>();
    //本地空间不足
    private boolean noSpaceFlag = false;
    //文件ID对应的临时文件路径
    private Map<Long, String> tmpFileMap = new HashMap<Long, String>();


    private QlinkJniProxy jniProxy;
    private QlinkMessageStore messageStore;
    private QlinkLogicProcessor logicProcessor;

    public QlinkMessageReceiver(QlinkLogicProcessor logicProcessor, QlinkMessageStore messageStore,QlinkJniProxy jniProxy) {
        this.logicProcessor = logicProcessor;
        this.jniProxy = jniProxy;
        this.messageStore = messageStore;
    }

    public String replaceFromIp(String orgString, int ip) {
        if (null != orgString && 0 != ip) {
            // 将url中的{fromip}换成ip地址
            return orgString.replace("{fromip}", QlinkNetworkUtil.intToIp(ip));
        }
        return orgString;
    }
    /**
     * 解析文件列表，开启下载
     *
     * @param fileInfoList
     */
    public void handleBatchSend(int fromIp, short fromPort, long fromUin, ArrayList<NBFileSendInfo> fileInfoList) {
        ArrayList<NBFileSendInfo> validInfo = new ArrayList<>();
        String savePath;
        String tmpSavePath;

        String thumbLocalPath;
        ArrayList<QlinkMessage> qlinkMessageList = new ArrayList<QlinkMessage>();
        // The store is only filled after this loop, so one already-known file id drops the whole
        // batch before any message is added or any download starts.
        for (NBFileSendInfo info : fileInfoList) {
            //如果消息已经存在，直接丢弃整包
            if (messageStore.getMessage(info.getFileId()) != null) {
                return;
            }
            String filePath = QlinkUtil.getFileNameOf(info.getFileName());
            if (filePath == null || filePath.length() == 0) {
                filePath = "unkonwname";
            }
            //保存提取出的文件名,显示使用
            info.setFilePath(filePath);
            // The message id is the file id, and fromUin is stored as the message peerUin.
            QlinkMessage newMsg = new QlinkMessage(info.getFileId(), fromUin, info, logicProcessor.getSessionType());
            qlinkMessageList.add(newMsg);
            validInfo.add(info);
        }
        messageStore.addMessages(qlinkMessageList);

        for (NBFileSendInfo recvFileInfo : validInfo) {
            long sumSize = FMSettings.getInstance().getFreeSpace();
            long fileSize = recvFileInfo.getFileSize();
            // 判断存储空间是否不足
            if (fileSize > sumSize || noSpaceFlag) {
                QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + recvFileInfo.getFileId() + "]:is nospace, freeSpace:" + sumSize + " downSpace:" + fileSize + " mHappenNoSpace:" + noSpaceFlag);
                messageStore.updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
                if (!noSpaceFlag) {
                    noSpaceFlag = true;
                    logicProcessor.notifyTmpFiles(buildTmpFileBundle());
                }
                break;
            }
            // 请求下载文件
            tmpSavePath = QlinkUtil.getTempPathFor(recvFileInfo.getFilePath());

            synchronized (this.tmpFileMap) {
                this.tmpFileMap.put(recvFileInfo.getFileId(), tmpSavePath);
            }
            savePath = QlinkUtil.getTempPathFor(recvFileInfo.getFilePath());
            // The boolean result of downloadFile is not checked, so a rejected request leaves the
            // message in its initial state.
            downloadFile(replaceFromIp((recvFileInfo.getFileUrl()), fromIp), savePath, recvFileInfo.getFileMd5(), recvFileInfo.getFileId());
            // 请求下载缩略图
            String thumbUrl = recvFileInfo.getThumbUrl();
            if (thumbUrl != null && thumbUrl.length() > 0) {
                thumbLocalPath = QlinkUtil.getThumbnailPath(BaseApplication.getContext(), recvFileInfo.getFilePath());
                fetchThumb(replaceFromIp(thumbUrl, fromIp), thumbLocalPath, recvFileInfo.getThumbMd5(), recvFileInfo.getFileId());
            }
        }

        return;
    }

    private void fetchThumb(String thumbUrl, String thumbLocalPath, String thumbUrlMd5, long id) {
        long thumbId = id + ID_OFFSET;
        // The same thumbnail id is passed for both id arguments. A rejected request is only
        // logged, and later callbacks for it are then treated as a normal file.
        boolean ok = jniProxy.fetchPortrait(thumbUrl, thumbLocalPath, thumbUrlMd5, thumbId, thumbId);
        if (!ok) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] getThumb failed.");
        } else {
            // 记录缩略图请求ID，回调时据此区分
            thumbIds.add(thumbId);
        }
    }

    private boolean downloadFile(String originUrl, String savePath, String fileMd5, long id) {
        QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] recvFile.  filePath:" + savePath + " fileMd5:" + fileMd5 + " url:" + originUrl);
        // The file id is passed for both id arguments; callbacks report it back as their id
        // parameter.
        boolean ret = jniProxy.recvFile(originUrl, savePath, fileMd5, id, id);
        if (!ret) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] recvFile failed. filePath:" + savePath + " fileMd5:" + fileMd5 + " url:" + originUrl);
        }
        return ret;

    }

    /**
     * 是否为缩略图请求ID
     *
     * @param id
     * @return
     */
    public boolean isThumbId(long id) {
        return thumbIds.contains(id);
    }

    /**
     * 取消
     *
     * @param id
     */
    public void cancelMessage(long id) {
        // Unknown ids are ignored. Only the stored status changes; the JNI proxy is not called
        // here.
        QlinkMessage om = messageStore.getMessage(id);
        if (om == null)
            return;
        messageStore.updateSendStatus(id, QlinkMessage.Status.STATUS_CANCELED);

    }

    public void cancelAll() {
        // This uses the same store call that marks pending messages as failed, here with the
        // canceled state.
        messageStore.updatePendingStatus(QlinkMessage.Status.STATUS_CANCELED);
    }

    public void onRecvStart(String filePath, long serverFileId, long fileSizeInfo, long id) {
        // 缩略图请求不更新消息状态
        if (isThumbId(id)) {
            return;
        }
        // Resetting the count to 0 makes the first progress report add its full byte count to the
        // store's total. onTransferStarted is paired with onTransferStopped in onRecvDone.
        lastBytesMap.put(id, 0L);
        messageStore.onTransferStarted();
        messageStore.updateSendStatus(id , QlinkMessage.Status.STATUS_RECEIVING);
    }

    public void onRecvProgress(String filePath, long recvSize, long totalSize, int fileIndex, long lTotalTransfered, int uploadFlow, int downloadFlow, long id) {
        // 缩略图请求不更新进度
        if (isThumbId(id)) {
            return;
        }
        long sumSize = messageStore.getSumSize();
        //如果当前文件的下载进度在进度列表中，就需要更新
        if (lastBytesMap.containsKey(id)) {
            long lastBytes = lastBytesMap.get(id);
            sumSize -= lastBytes;
        }
        // Example: a total of 1000, a last count of 200 and recvSize 350 give 1000 - 200 + 350
        // = 1150, and 350 is stored as the new last count.
        sumSize += recvSize;
        lastBytesMap.put(id, recvSize);
        messageStore.setSumSize(sumSize);
        messageStore.setAveSpeed(uploadFlow + downloadFlow);
        // 把当前进度换算成百分比
        int progresss = (int) (recvSize * 100 / totalSize);
        messageStore.setMessageProgress(id, progresss);
    }

    public void onRecvDone(boolean resultSuc, int errCode, String errMsg, String filePath, int downloadFlow, int uploadFlow, long id) {
        if (isThumbId(id)) {
            thumbIds.remove(id);
            //此处下载的是缩略图，直接更新view
            QlinkMessage qlinkMessage = messageStore.getMessage(id - ID_OFFSET);
            if (null != qlinkMessage) {
                //直接更新缩略图名
                qlinkMessage.getFileInfo().setThumbName(filePath);
                logicProcessor.onMessagesUpdated(false,null);
            }
            return;
        }

        QlinkMessage qlinkMessage = messageStore.getMessage(id);
        if (qlinkMessage == null) {
            return;
        }
        // The last partial count is swapped for the full file size, so the total ends at exactly
        // that size whatever the last report said. For example, a last count of 650 on a 700-byte
        // file adds a net 50.
        long sumSize = messageStore.getSumSize();
        if (lastBytesMap.containsKey(id)) {
            //如果当前文件的下载进度在进度列表中，就需要更新
            sumSize -= lastBytesMap.get(id);
            lastBytesMap.remove(id);
        }
        sumSize += qlinkMessage.getFileInfo().getFileSize();
        lastBytesMap.remove(id);
        messageStore.onTransferStopped();
        messageStore.setSumSize(sumSize);
        messageStore.setAveSpeed(downloadFlow + uploadFlow);
        if (resultSuc) {
            //如果已经取消了，直接return
            if (QlinkMessage.Status.STATUS_RECV_CANCELLED == qlinkMessage.getState()
                    || QlinkMessage.Status.STATUS_CANCELED == qlinkMessage.getState()) {
                QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] recvFile suc. but user cancel before");
                // Returning here keeps the canceled state and leaves the tmpFileMap entry in
                // place.
                return;
            }
            // A failed move turns a successful download into the failure path below, so the
            // message is marked failed.
            resultSuc = moveRecvFile(qlinkMessage, filePath);
        }
        if (resultSuc) {
            // 移动成功后，移除掉
            synchronized (tmpFileMap) {
                tmpFileMap.remove(id);
            }

            //完成后设置状态为成功,更新view
            messageStore.updateSendStatus(id, QlinkMessage.Status.STATUS_SUCCESS);
            QlinkMessageStore.reportToQQ(qlinkMessage, false);
        } else {
            messageStore.updateSendStatus(id, QlinkMessage.Status.STATUS_FAILED);
            // An errCode of 4, or a no-space condition seen earlier, marks every pending message
            // as well; the temp-file bundle is sent only the first time.
            if (4 == errCode || noSpaceFlag) {
                QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] onRecvDone, is nospace,  mHappenNoSpace:" + noSpaceFlag);
                messageStore.updatePendingStatus(QlinkMessage.Status.STATUS_FAILED);
                if (!noSpaceFlag) {
                    noSpaceFlag = true;
                    logicProcessor.notifyTmpFiles(buildTmpFileBundle());
                }
            }
        }
    }

    private static boolean moveRecvFile(QlinkMessage itemInfo, String tempPath) {
        long id = itemInfo.getMsgId();
        // A null path or a missing temp file returns false without touching the message.
        if (null == tempPath) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] onRecvDone. but temp path is null");
            return false;
        }

        File targetTempFile = new File(tempPath);
        if (!FileUtils.fileExists(tempPath)) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] onRecvDone. but temp file is not exist. path:" + tempPath);
            return false;
        }

        String targetFileName = QlinkUtil.getSavePathFor(itemInfo.getFileInfo().getFilePath());
        File targetFile = new File(targetFileName);
        // If the target name already exists, makeUniqueFilePath supplies another path, so an
        // existing file is never overwritten by the rename.
        if (FileUtils.fileExists(targetFileName)) {

            String reCreateFilePath = QlinkUtil.makeUniqueFilePath(targetFileName);
            QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] onRecvDone. is exsited. reCreateFilePath path:" + targetFileName + "-> path:" + reCreateFilePath);
            targetFileName = reCreateFilePath;
            targetFile = new File(targetFileName);
        }
        if (!FileUtils.renameFile(targetTempFile, targetFile)) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.levelLow,"[" + id + "] onRecvDone. rename path:" + tempPath + "-> path:" + targetFileName + " failed.");
            return false;
        }
        // After a move, fileName holds the full target path and filePath holds only the name taken
        // from that path.
        itemInfo.getFileInfo().setFileName(targetFileName);
        itemInfo.getFileInfo().setFilePath(FileManagerUtil.getFileNameFromPath(targetFileName));
        return true;
    }

    private Bundle buildTmpFileBundle(){
        // 统计临时文件占用的空间
        Bundle bundle = new Bundle();
        ArrayList<String> tmpFilePath = new ArrayList<String>();
        long tmpFileSize = 0;
        // Files of size 0 or less are skipped. Example: temp files of 300 and 0 bytes give a list
        // of one path and a size of 300.
        for (String file : tmpFileMap.values()) {
            long fileSize = FileUtil.getFileSize(file);
            if (fileSize > 0) {
                tmpFileSize += fileSize;
                tmpFilePath.add(file);
            }
        }
        bundle.putStringArrayList("tmpfile_list", tmpFilePath);
        bundle.putLong("tmpfile_size", tmpFileSize);
        return bundle;
    }
}
