/*
 * Declares the contract for the transfer logic layer: start, stop and reset; login, connection and
 * raw-packet events; file-protocol callbacks carrying sub, apId, seq and session ids;
 * configuration setters; and queries about the current transfer. QlinkMessageReceiver relies on
 * three of these members. It reads getSessionType to stamp new messages, calls notifyTmpFiles when
 * storage runs out, and calls onMessagesUpdated to refresh views.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface QlinkLogicProcessor {
    /**
     * Interface fields are implicitly public static final, so these values are compile-time
     * constants shared by every implementation and caller.
     */
    final static int DEFAULT_MODE = 0;
    final static int MAX_ITEMS = 29;
    final static int MAX_RETRIES = 27;

    void start();

    void stop();

    void evRecvLogin(boolean result, String networkType, int error);

    void evRecvOnConnected(String fromIp, int fromPort);

    void notifyFileEvent(int eventType, int subType, String info, long id);

    void onRawPacket(int protocolVersion, short sourceId, int packetLength, byte[] data, long seq);

    void onFileRequest(int sub, short apId, long seq, int extSessionId);

    void onFileOffer(int sub, short apId, long seq, int extSessionId, String url, int fileCount, long totalSize);

    void onFileRecvStart(int sub, short apId, long seq, int extSessionId, String url, short fileCount,
                                int fileIndex, int currentFileSize, long serverFileId);

    void onFileRecvAck(int sub, short apId, long seq, int extSessionId, String url, short fileCount,
                              int fileIndex, long serverFileId);

    void onFileProgressReport(int sub, short apId, long seq, long serverFileId, int fileCount, int fileIndex);

    void onFileTransferResult(int sub, short apId, long seq, String md5, int result, int extSessionId, int error, long serverFileId);

    void onFileAbort(int sub, short apId, long seq, String url, int extSessionId, long fileSize);

    void onFileBatchSend(int sub, short apId, long seq, ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList, long timeoutMs);

    void onFileRecvDone(int sub, short apId, long seq, int extSessionId, String md5, short fileCount,
                               int fileIndex, long serverFileId);

    void onFileSendDone(int sub, short apId, long seq, String md5, int result, int extSessionId, int error, long serverFileId);

    void onFileChunk(int sub, short apId, long seq, int extSessionId, String url, short fileCount,
                            int fileIndex, long serverFileId);

    void setLocalName(String name);

    void setSubType(short type);

    void onUinChanged(long uin);

    void onPeerName(long advanceId, String name);

    void updateTmpFileMap(Map<Long, String> tmpFileMap);

    void updateCancelSet(Set<Long> cancelSet);

    void clearCache();

    void setPortType(short portType);

    void setLevel(int level);

    void onSendFileInfos(QlAndQQInterface.SendFileInfos sendFileInfos);

    /**
     * QlinkMessageReceiver calls this at most once per receiver instance, the first time free
     * space runs out. The Bundle holds "tmpfile_list", the paths of non-empty temp files, and
     * "tmpfile_size", their summed byte count.
     */
    void notifyTmpFiles(Bundle bundle);

    void setPendingSet(Set<Long> paused);

    void setTimeout(int timeOut);

    int getNetworkType();

    void setNetworkType(int networkType);

    boolean isConnected();

    void setServerIp(String ip);

    void reset();

    void removeMessage(long msgId);

    void removeById(long msgId);

    String getUserName();

    void setEnabled(boolean enabled);

    void flush();

    void setMode(int mode);

    int getQueueSize();

    int getRetryCount();

    void setQueueLimit(int limit);

    List<QlinkMessage> getMessages();

    void startFileTransfer(String filePath, long offset, long fileSize, int fileCnt, long serverFileId,
                                  int nbError, int seq, long sessionId);

    void startFileRecv(String url, long offset, long fileSize, int fileCnt, long serverFileId, int nbError, int ext, long timeoutMs);

    void startThumbDownload(String thumbUrl, long offset, long fileSize, long timeoutMs);

    /**
     * QlinkMessageReceiver calls this with (false, null) after a thumbnail finishes downloading,
     * so implementations must accept a null result list.
     */
    void onMessagesUpdated(boolean hasPending, ArrayList<QlinkMessage> result);

    String getFileName(long msgId);

    String getNameByUin(long uin);

    short getType();

    int getCount();

    long getTotalSize();

    /**
     * QlinkMessageReceiver reads this once for each incoming file and copies it into the new
     * QlinkMessage, so a later change does not alter messages that already exist.
     */
    int getSessionType();

    short getPort();

    long getOffset();

    void onFileUploadResult(boolean success, int sessionId, String url, int errorCode, int httpCode, long extra);

    void onFileDownloadResult(boolean success, int sessionId, String url, String localPath, int errorCode, int httpCode, long extra);

    void onFileCancelResult(boolean success, long fileId);

    int getErrorCode();

    int getStatus();

    int parsePort(String url);

    String getFilePath(long msgId);

}
