/*
 * Declares the contract for the transfer logic layer: start, stop and reset; login, connection and
 * raw-packet events; callbacks for the commands a peer sends and for the transport's transfers;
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
    final static int APP_TYPE_IOS = 29;
    final static int APP_TYPE_ANDROID = 27;

    void start();

    void stop();

    void onSendResult(boolean isSendOK, String message, int type);

    void onStringIntEvent(String type, int status);

    void onFileRequest(int fromIp, int fromPort, String url, long requestId);

    void onRawPacket(int fromIp, short fromPort, int cmd, byte[] data, long cookie);

    void onRecvExitCmd(int fromIp, short fromPort, long peerUin, int reason);

    void onRecvDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin, String nick, int pairKey, long cookie);

    void onRecvScanContactInfo(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort,
                                int pairKey, int appType, long cookie);

    void onRecvConnectContactInfo(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort,
                              int pairKey, long cookie);

    void onRecvFileSyncCmd(int fromIp, short fromPort, long peerUin, long sessionId, int op, int errCode);

    void onRecvAutoDiscoverInfo(int fromIp, short fromPort, long peerUin, String nick, int pairKey, int mode, int appType, long cookie);

    void onRecvDisposeUserCmd(int fromIp, short fromPort, long peerUin, String nick, int mode, int status, int pairKey, long cookie);

    void onRecvNearbyFileInfo(int fromIp, short fromPort, long peerUin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList, long cookie);

    void onRecvScanContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort,
                               int pairKey, long cookie);

    void onRecvAutoDiscoverInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, int pairKey, long cookie);

    void onRecvConnectContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort,
                            int pairKey, long cookie);

    void setSsid(String ssid);

    void setRemotePort(short remotePort);

    void connect(long peerUin);

    void onPeerName(long advanceId, String name);

    void onContactMapUpdate(Map<Long, String> uinToSsidMap);

    void onUsersCome(Set<Long> uins);

    void cancelAllFiles();

    void setLocalPort(short localPort);

    void setPairKey(int pairKey);

    void onSendFileInfos(QlAndQQInterface.SendFileInfos sendFileInfos);

    /**
     * QlinkMessageReceiver calls this at most once per receiver instance, the first time free
     * space runs out. The Bundle holds "tmpfile_list", the paths of non-empty temp files, and
     * "tmpfile_size", their summed byte count.
     */
    void notifyTmpFiles(Bundle bundle);

    void onUsersGone(Set<Long> uins);

    void onConnectFailed(int errCode);

    int getState();

    void onDisconnected(int reason);

    boolean isSend();

    void setApCipherKey(String apCipherKey);

    void reset();

    void cancelFile(long msgId);

    void stopForNext(long peerUin);

    String getAccountString();

    void onFlagChanged(boolean flagChanged);

    void restart();

    void onConnectSuccess(int peerIp);

    int getPendingCount();

    int getCompletedCount();

    void onStatusChanged(int currStatus);

    List<QlinkMessage> getMessages();

    void onRecvProgress(String filePath, long recvSize, long totalSize, int fileIndex, long lTotalTransfered,
                                  int uploadFlow, int downloadFlow, long id);

    void onSendProgress(String url, long sentSize, long totalSize, int aveSpeedCur, long aveSpeedTotal, int aveSpeedMin, int aveSpeedMax, long transferId);

    void onRecvStart(String filePath, long serverFileId, long fileSizeInfo, long id);

    /**
     * QlinkMessageReceiver calls this with (false, null) after a thumbnail finishes downloading,
     * so implementations must accept a null result list.
     */
    void onMessagesUpdated(boolean hasPending, ArrayList<QlinkMessage> result);

    String getPeerNick(long uin);

    String getHeadPath(long uin);

    short getLocalPort();

    int getAveSpeed();

    /**
     * QlinkMessageReceiver reads this once for each incoming file and copies it into the new
     * QlinkMessage, so a later change does not alter messages that already exist.
     */
    int getSessionType();

    short getRemotePort();

    long getSumSize();

    void onSendDone(boolean success, int errCode, String path, int aveSpeedCur, int aveSpeedTotal, long transferId);

    void onRecvDone(boolean success, int errCode, String errMsg, String filePath, int downloadFlow, int uploadFlow, long id);

    void onSendData(boolean success, long cookie);

    int getLoopProgress();

    int getRandomKey();

    int getPeerAppType(String uin);

    String getSsid(long peerUin);

    long getSelfUin();

    void startSendFiles(long uin, String scanInfo);

    void recordNetworkInfo();

}
