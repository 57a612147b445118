/*
 * Gives every processor a shared base: lazily created collaborators, common state fields, empty
 * defaults for most callbacks, and the avatar exchange over the peer link. Each collaborator is
 * built on first use and then reused, so the sender, receiver and protocol processor share one
 * message store and one JNI proxy. Avatar transfers are marked by putting the uin used as transfer
 * id into avatarUins, and the progress and done callbacks check that set so those ids bypass the
 * message sender and receiver. getHeadCachePath and findHeadFile derive the same hashed file name,
 * one for fetched peer avatars and one for locating the user's own.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mobileqq.app.AppConstants;
import com.tencent.mobileqq.util.Utils;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.external.QlinkJniNotifier;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.MD5;

import cooperation.qlink.QlAndQQInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses override only the callbacks they act on; the rest stay as the empty defaults below.
 */
public abstract class QlinkBaseProcessor implements QlinkLogicProcessor{

    private static final String TAG = "QlinkBaseProcessor";
    /**
     * Collaborator fields, each null until its getter first runs; every collaborator except the
     * JNI proxy is constructed with this processor.
     */
    private QlinkNetworkMgr networkMgr;
    private QlinkContactMgr contactMgr;
    private QlinkMessageSender messageSender;
    private QlinkMessageReceiver messageReceiver;
    private QlinkProtocolProcessor protocolProcessor;
    private QlinkMessageStore messageStore;
    private QlinkJniNotifier jniNotifier;
    private QlinkJniProxy jniProxy;

    //记本地端口
    private short localPort = 0;
    //记远端端口
    private short remotePort = 0;
    //标识连接配对
    protected int pairKey = 0;

    /**
     * Numeric link state written by subclasses; this class only returns it from getState.
     */
    protected int state;
    protected int randomKey = 0;
    protected int errCode;
    /**
     * Ids of transfers to skip; the progress callbacks ignore these ids, and only onSendDone
     * removes an entry.
     */
    protected Set<Long> avatarUins = new HashSet<Long>();//用于记录头像的uin
    protected QlinkLogicEngine engine;
    /**
     * Keeps the engine used for notifications, account lookups and saving or restoring network
     * info; no collaborator is built here.
     */
    protected QlinkBaseProcessor(QlinkLogicEngine engine) {
        this.engine = engine;
    }

    protected QlinkNetworkMgr getNetworkMgr() {
        if(null == networkMgr) {
            networkMgr = new QlinkNetworkMgr(this);
        }
        return networkMgr;
    }

    protected QlinkContactMgr getContactMgr() {
        if(null == contactMgr) {
            contactMgr = new QlinkContactMgr(this);
        }
        return contactMgr;
    }

    protected QlinkMessageSender getMessageSender() {
        if(null == messageSender) {
            // Pulls in the message store, protocol processor and JNI proxy through their getters,
            // so a first call here also builds those and later users share the same instances.
            messageSender = new QlinkMessageSender(this, getMessageStore(), getProtocolProcessor(), getJniProxy());
        }
        return messageSender;
    }

    protected QlinkMessageReceiver getMessageReceiver() {
        if(null == messageReceiver) {
            messageReceiver = new QlinkMessageReceiver(this, getMessageStore(), getJniProxy());
        }
        return messageReceiver;
    }

    protected QlinkProtocolProcessor getProtocolProcessor() {
        if(null == protocolProcessor) {
            protocolProcessor = new QlinkProtocolProcessor(this, getJniProxy());
        }
        return protocolProcessor;
    }

    protected QlinkMessageStore getMessageStore() {
        if (null == messageStore) {
            messageStore = new QlinkMessageStore(this);
        }
        return messageStore;
    }

    protected QlinkJniNotifier getJniNotifier() {
        if(null == jniNotifier) {
            jniNotifier = new QlinkJniNotifier(this);
        }
        return jniNotifier;
    }

    protected QlinkJniProxy getJniProxy() {
        if(null == jniProxy) {
            // Built from the application context rather than from this processor; native events
            // come back through the separate notifier from getJniNotifier.
            jniProxy = new QlinkJniProxy(BaseApplication.getContext());
        }
        return jniProxy;
    }

    @Override
    public void onRawPacket(int fromIp, short fromPort, int cmd, byte[] data, long cookie) {
        // Every raw packet is handed to the protocol processor for dispatch by command.
        getProtocolProcessor().dispatchC2cData(fromIp, fromPort, cmd, data, cookie);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void onSendData(boolean isSuccess, long cookie) {
        // Only failed sends are logged; a successful send is ignored.
        if (!isSuccess) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.NORMAL, "onSendData seq[" + cookie + "] failed");

        }
    }

    @Override
    public void onStatusChanged(int currStatus) {

    }

    @Override
    public String getSsid(long peerUin) {
        return null;
    }

    @Override
    public int getPeerAppType(String uin) {
        return 0;
    }

    @Override
    public void onUsersGone(Set<Long> peerSet) {

    }

    @Override
    public void onUsersCome(Set<Long> peerSet) {

    }

    @Override
    public void onContactMapUpdate(Map<Long, String> uinToSsidMap) {

    }

    @Override
    public void onFlagChanged(boolean flagChanged) {

    }

    @Override
    public void onSendResult(boolean isSendOK, String message, int type) {

    }

    @Override
    public void setApCipherKey(String apCipherKey) {
    }

    @Override
    public void onConnectSuccess(int peerIp) {

    }

    @Override
    public void setSsid(String ssid) {

    }

    @Override
    public long getSelfUin() {
        return engine.getAppInterface().getLongAccountUin();
    }

    @Override
    public String getAccountString() {
        final QlinkAppInterface app = engine.getAppInterface();
        // Resolves the account's nick name; subclasses send this string with their discover
        // packets.
        return app.resolveNickName(app.getAccount());
    }

    @Override
    public String getPeerNick(long uin) {
        return getContactMgr().getNick(uin);
    }

    @Override
    public String getHeadPath(long uin) {
        // A remark stored for the uin is treated as a known avatar path and returned at once.
        String path = getContactMgr().getRemark(uin);
        if(path != null) {
            return path;
        }
        // Otherwise the hashed cache file is checked; if it exists it is saved as the remark so
        // later calls return early, else path stays null.
        String cachePath = getHeadCachePath(BaseApplication.getContext(), String.valueOf(uin));
        if(new File(cachePath).exists()) {
            getContactMgr().setRemark(uin, cachePath);
            path = cachePath;
        }
        // Without a peer IP, or with a zero value from getAppType, which serves here as the peer's
        // web port, no fetch happens and path, possibly null, is returned.
        int peerIp = getContactMgr().getIp(uin);
        if(peerIp == 0) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.NORMAL, "getHeadPath but peerIp is 0");
            return path;
        }
        short peerWebPort = getContactMgr().getAppType(uin);
        if(peerWebPort == 0) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.NORMAL, "getHeadPath but peerWebPort is 0");
            return path;
        }
        // & 0xffff reads the short as unsigned: port 40000 is held as -25536 and prints as 40000
        // again.
        String url = "http://" + QlinkNetworkUtil.intToIp(peerIp) + ":" + (peerWebPort & 0xffff) + "/?t=avatar";
		// The uin is marked before the fetch, so transfer callbacks that carry it as id skip the
		// message receiver.
		avatarUins.add(uin);
        // The fetch key is the hex MD5 of the cache path; if the digest is null the method returns
        // here with the uin still marked.
        byte[] key = QlinkNetworkUtil.md5Digest(cachePath);
        if (key == null) return path;
        String keyStr = QlinkUtil.bytesToHex(key);
        // Both ids passed are the uin and the destination is the cache path. A failed start is
        // only logged, and the method returns the path found before the fetch.
        if(!getJniProxy().fetchPortrait(url, cachePath, keyStr, uin, uin)) {
        	QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.NORMAL, "[" + uin + "] getHeadPath failed.");
        }
        return path;
    }

    @Override
    public short getLocalPort() {
        return localPort;
    }

    @Override
    public void setLocalPort(short localPort) {
        this.localPort = localPort;
    }

    @Override
    public short getRemotePort() {
        return remotePort;
    }

    @Override
    public void setRemotePort(short remotePort) {
        this.remotePort = remotePort;
    }

    @Override
    public long getSumSize() {
        // All transfer statistics come from the lazily built message store.
        return getMessageStore().getSumSize();
    }

    @Override
    public int getAveSpeed() {
        return getMessageStore().getAveSpeed();
    }

    @Override
    public int getPendingCount() {
        return getMessageStore().getPendingCount();
    }

    @Override
    public int getCompletedCount() {
        return getMessageStore().getCompletedCount();
    }

    @Override
    public int getLoopProgress() {
        return getMessageStore().getLoopProgress();
    }

    @Override
    public void cancelFile(long msgId) {

    }

    @Override
    public List<QlinkMessage> getMessages() {
        return getMessageStore().getMessages();
    }

    @Override
    public void onMessagesUpdated(boolean isSend, ArrayList<QlinkMessage> mMessages) {
        // Forwards the updated message list to the engine together with its direction flag.
        engine.notifyMessages(isSend, mMessages);
    }

    @Override
    public void onStringIntEvent(String type, int status) {

    }

    @Override
    public void notifyTmpFiles(Bundle extra) {

    }

    @Override
    public void onSendFileInfos(QlAndQQInterface.SendFileInfos sendfileinfos) {

    }

    @Override
    public void onRecvStart(String filePath, long serverFileId, long fileSizeInfo, long id) {
		// Like every transfer callback here, checks the transfer id, its last argument, against
		// the avatar set.
		if(avatarUins.contains(id)) {
			return;
		}
        getMessageReceiver().onRecvStart(filePath, serverFileId, fileSizeInfo, id);
    }

    @Override
    public void onRecvProgress(String filePath, long recvSize, long totalSize, int fileIndex,
                                    long lTotalTransfered, int uploadFlow, int downloadFlow, long id) {
		if(avatarUins.contains(id)) {
			return;
		}
        getMessageReceiver().onRecvProgress(filePath, recvSize, totalSize, fileIndex, lTotalTransfered, uploadFlow, downloadFlow, id);
    }

    public static String getHeadCachePath(Context context, String uin) {
        // Creates the qlinkhead directory under the storage path when it does not exist yet.
        File file = new File(Utils.getStoragePath(context) + "qlinkhead/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Chained MD5: h1 = md5(uin), h2 = md5(h1 + uin), h3 = md5(h2 + uin), and the file is
        // h3.png. findHeadFile uses the same chain, so both give the same name for a given uin.
        String tempStr = MD5.toMD5(uin);
        tempStr = MD5.toMD5(tempStr + uin);
        tempStr = MD5.toMD5(tempStr + uin);
        String path = file.getAbsolutePath() + File.separator +  tempStr + ".png";
        return path;
    }

    private String findHeadFile(String uin) {
        String tempStr = MD5.toMD5(uin);
        tempStr = MD5.toMD5(tempStr + uin);
        tempStr = MD5.toMD5(tempStr + uin);
        // Tries the HD head directory first, then the SSO HD directory, and returns null if
        // neither holds the file.
        String path = AppConstants.PATH_HEAD_HD + tempStr + ".png";
        if(new File(path).exists()) {
            return path;
        }
        path = AppConstants.PATH_SSO_HEAD_HD + tempStr + ".png";
        if(new File(path).exists()) {
            return path;
        }
        return null;
    }

    @Override
    public void onFileRequest(int fromIp, int fromPort, String url, long requestId) {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.NORMAL, "onFileRequest: fromIp[" + fromIp
                + "] fromPort[" + fromPort + "], url[" + url + "], requestId [" + requestId + "]");

        // An avatar request is served from the user's own head image with selfUin as transfer id,
        // which is added to avatarUins so the matching progress and done callbacks skip the
        // sender. Without a head file the request is refused; any other URL goes to the message
        // sender.
        if (url.contains("t=avatar")) {
            final long selfUin = getSelfUin();
            avatarUins.add(selfUin);
            String path = findHeadFile(String.valueOf(selfUin));
            if(path != null) {
                getJniProxy().acceptFile(requestId, selfUin, path, selfUin);
            } else {
                getJniProxy().refuseFile(requestId, selfUin, "no exist");
            }
        } else {
            getMessageSender().onFileRequest(url, requestId);
        }
    }

    @Override
    public void onSendProgress(String url, long sentSize, long totalSize, int aveSpeedCur,
                                long aveSpeedTotal, int aveSpeedMin, int aveSpeedMax, long transferId) {
		if(avatarUins.contains(transferId)) {
			return;
		}
        getMessageSender().onSendProgress(url, sentSize, totalSize, aveSpeedCur, aveSpeedTotal, aveSpeedMin, aveSpeedMax, transferId);
    }

    @Override
    public void onSendDone(boolean result, int errCode, String path, int aveSpeedCur, int aveSpeedTotal, long transferId) {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.NORMAL, "onSendDone: successed[" + result
                        + "] uErrCode[" + errCode + "], path[" + path + "], sessionId [" + transferId + "]");
		// Finishing an avatar send removes its id, so a later transfer with that id reaches the
		// message sender again.
		if(avatarUins.contains(transferId)) {
			avatarUins.remove(transferId);
			return;
		}
        getMessageSender().onSendFinished(result, errCode, path, aveSpeedCur, aveSpeedTotal, transferId);
    }

    @Override
    public void onRecvDone(boolean success, int errCode, String errMsg, String filePath, int downloadFlow, int uploadFlow, long id) {

    }

    @Override
    public void setPairKey(int pairKey) {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.NORMAL, "setPairKey: " + pairKey);
        this.pairKey = pairKey;
    }

    @Override
    public void reset() {
        // Stops the network manager before asking the engine to restore the network info saved by
        // recordNetworkInfo.
        getNetworkMgr().stop();
        engine.restoreCurNetworkInfo();
    }

    @Override
    public void onRecvAutoDiscoverInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, int pairKey, long cookie) {

    }

    @Override
    public void onRecvScanContactInfo(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort, int pairKey, int appType, long cookie) {

    }

    @Override
    public void onRecvScanContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort, int pairKey, long cookie) {

    }

    @Override
    public void onRecvConnectContactInfo(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort, int pairKey, long cookie) {

    }

    @Override
    public void onRecvConnectContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, short webPort, int pairKey, long cookie) {

    }

    @Override
    public void onRecvFileSyncCmd(int fromIp, short fromPort, long peerUin, long sessionId, int op, int errCode) {

    }

    @Override
    public void onRecvExitCmd(int fromIp, short fromPort, long peerUin, int reason) {

    }

    @Override
    public void onRecvAutoDiscoverInfo(int fromIp, short fromPort, long peerUin, String nick, int pairKey, int mode, int appType, long cookie) {

    }

    @Override
    public void onRecvDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin, String nick, int pairKey, long cookie) {

    }

    @Override
    public void onRecvDisposeUserCmd(int fromIp, short fromPort, long peerUin, String nick, int mode, int status, int pairKey, long cookie) {

    }

    @Override
    public void onRecvNearbyFileInfo(int fromIp, short fromPort, long peerUin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfoList, long cookie) {

    }

    @Override
    public void stopForNext(long peerUin) {

    }

    @Override
    public int getRandomKey() {
        return randomKey;
    }

    @Override
    public void connect(long peerUin) {

    }

    @Override
    public void onPeerName(long peerUin, String name) {

    }

    @Override
    public void restart() {

    }

    @Override
    public void onDisconnected(int reason) {

    }

    @Override
    public void cancelAllFiles() {

    }

    @Override
    public void onConnectFailed(int errCode) {

    }

    @Override
    public void startSendFiles(long uin, String scanInfo) {

    }

    @Override
    public void recordNetworkInfo() {
        // Pairs with reset(), which restores what is stored here.
        engine.storeCurNetworkInfo();
    }

}
