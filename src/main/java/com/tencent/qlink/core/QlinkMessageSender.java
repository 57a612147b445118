/*
 * Queues outgoing files as messages, advertises them to a peer, and serves the peer's later
 * download requests. sendFilesInternal turns each file into a message, stores it in the shared
 * message store, and passes the list to sendFileMessages. On a background handler thread,
 * sendFileMessages computes each file's MD5, thumbnail and encrypted URLs, then sends the file
 * descriptions to the peer in batches. When the peer asks for one of those URLs, onFileRequest
 * decodes it back to a message id and asks the native proxy to accept the transfer. The progress,
 * status and finish callbacks then update sizes, speed and state in the store, while thumbnail
 * transfers run under a separate id that those callbacks skip.
 */
package com.tencent.qlink.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.Base64Util;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.Cryptor;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 大文件发送 */
public class QlinkMessageSender {
	private static final String logTag = "QlinkMessageSender";

	public QlinkMessageSender(QlinkLogicProcessor logicProcessor, QlinkMessageStore messageStore,
							  QlinkProtocolProcessor protocolProcessor, QlinkJniProxy jniProxy) {
		this.logicProcessor = logicProcessor;
		this.protocolProcessor = protocolProcessor;
		this.messageStore = messageStore;
		this.jniProxy = jniProxy;

        // Runnables posted by sendFileMessages run one at a time on this thread in posting order,
        // so the MD5 and thumbnail work stays off the caller's thread.
        sendThread = new HandlerThread("QlinkSendMsgThread");
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper());
	}

	/**
	 * The decimal message id is encrypted with cryptKey, Base64-encoded and placed after "/?"
	 * behind the local port, and the host part is left as the literal {fromip} text; decodeUrl
	 * reverses exactly these steps.
	 */
	public static String buildFileUrl(long messageId, short netBusServerPort) {
		String url = null;
		Cryptor cryptor = new Cryptor();
		String msgId = String.valueOf(messageId);

		byte[] encryptBytes = cryptor.encrypt(msgId.getBytes(), cryptKey.getBytes());
		url = "http://{fromip}:" + netBusServerPort + "/?" + Base64Util.encodeToString(encryptBytes, 0);
		return url;
	}

	/**
	 * Same as buildFileUrl except the payload is "id#t=thumb", e.g. message 42 encrypts
	 * "42#t=thumb", which decodeUrl recognises as a thumbnail request.
	 */
	public static String buildThumbUrl(long messageId, short netBusServerPort) {
		String url = null;
		Cryptor cryptor = new Cryptor();
		String msgId = String.valueOf(messageId);
		msgId += "#t=thumb";
		byte[] encryptBytes = cryptor.encrypt(msgId.getBytes(), cryptKey.getBytes());
		url = "http://{fromip}:" + netBusServerPort + "/?" + Base64Util.encodeToString(encryptBytes, 0);
		return url;
	}

	/**
	 * Takes everything after the first "/?", Base64-decodes and decrypts it with cryptKey, then
	 * parses the message id. It returns null when the marker is missing or decoding or decrypting
	 * yields null, while a non-numeric id makes Long.valueOf throw NumberFormatException.
	 */
	private static DecodedUrl decodeUrl(String url) {
		if (null == url) {
			QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL, "decodeUrl failed. url = null");
			return null;
		}

		int iUrlLen = url.length();
		int iFindWenPos = url.indexOf("/?");
		if (iFindWenPos < 0) {
			QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "decodeUrl failed. format error. not find ?");
			return null;
		}
		String urlData = url.substring(iFindWenPos + 2, iUrlLen);

		if (null == urlData) {
			QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "decodeUrl failed. no urlData");
			return null;
		}
		byte[] base64Bytes = Base64Util.decode(urlData, 0);

		if (null == base64Bytes) {
			QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "decodeUrl failed. base64 decode err");
			return null;
		}
		Cryptor cryptor = new Cryptor();
		byte[] decryptBytes = cryptor.decrypt(base64Bytes, cryptKey.getBytes());
		if (null == decryptBytes) {
			QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "decodeUrl failed. decrypt err");
			return null;
		}
		urlData = new String(decryptBytes);

		DecodedUrl info = new DecodedUrl();
		// 解码后数据"msgId#t=thumb"
		String thumb = "t=thumb";
		int iUrlDataLen = urlData.length();
		if (urlData.contains(thumb)) {
			// For "42#t=thumb" the '#' is at index 2, so idxStartThumb is 3 and substring(0, 2)
			// yields "42".
			int idxStartThumb = urlData.indexOf('#') + 1;
			if (idxStartThumb < 0) {
				QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "decode thrumbUrl failed. format error");
				return null;
			}

			String msgId = urlData.substring(0, idxStartThumb - 1);
			info.msgId = Long.valueOf(msgId);
			info.thumb = true;
		} else {
			String msgId = urlData.substring(0, iUrlDataLen);
			info.msgId = Long.valueOf(msgId);
			info.thumb = false;
		}
		return info;
	}

	/**
	 * Hashes the file, creates and hashes a thumbnail and builds both URLs in one step, returning
	 * null only when the file's MD5 cannot be read. Without a thumbnail the thumb MD5 stays unset
	 * and the thumb name is null, but the thumb URL is still built.
	 */
	private QlinkMessage.NBFileSendInfo generateFileSendInfo(long msgId, String filePath, long fileSize) {
		byte[] fileMDBytes = FileManagerUtil.getMd5(filePath);
		if (null == fileMDBytes) {
			QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "[" + msgId + "] generateFileSendInfo. can not get md5");
			return null;
		}
		String fileMD5 = QlinkUtil.bytesToHex(fileMDBytes);
		String fileUrl = buildFileUrl(msgId, logicProcessor.getLocalPort());

		// 生成缩略图
		String thumbPath = QlinkUtil.createThumbnail(BaseApplication.getContext(), filePath);
		byte[] thumbBytes = null;
		if (null != thumbPath) {
			thumbBytes = FileManagerUtil.getMd5(thumbPath);
		}
		String thumbMD5 = null;
		if (thumbBytes != null) {
			thumbMD5 = QlinkUtil.bytesToHex(thumbBytes);
		}

		// 生成url
		String thumbUrl = buildThumbUrl(msgId, logicProcessor.getLocalPort());
		QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();

		info.setFileId(msgId);
		info.setFilePath(filePath);
		info.setFileName(QlinkUtil.getFileNameOf(filePath));
		info.setFileSize(fileSize);
		info.setFileMd5(fileMD5);
		info.setFileUrl(fileUrl);
		if (thumbMD5 != null) {
			info.setThumbMd5(thumbMD5);
		}
		info.setThumbName(thumbPath);
		info.setThumbUrl(thumbUrl);

		QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL,
				"[" + msgId + "] generateFileInfo. url:" + fileUrl + " thumbUrl:" + thumbUrl);
		return info;
	}

	/**
	 * Passes peerIP 0, so the files are stored as pending messages and sendFileMessages returns
	 * false without sending; they go out when sendCacheFiles supplies a peer address.
	 */
	public boolean sendFiles(long contactId, QlAndQQInterface.SendFileInfos fileInfos) {
		return sendFilesInternal(contactId, 0, (short) 0, fileInfos, false);
	}

	/**
	 * Every stored message is reset to STATUS_INIT and offered again, whatever its earlier state;
	 * messages that already have an MD5 skip the hashing step in sendFileMessages.
	 */
	public void sendCacheFiles(int peerIP, short peerPort){
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL, "sendCacheFiles. peerIp:" + peerIP +
				 " peerPort:" + peerPort);
        List<QlinkMessage> pendingMsgs = new LinkedList<QlinkMessage>();
        List<QlinkMessage> list = this.messageStore.getMessages();
        for(QlinkMessage msg : list) {
            if(null != msg) {
                msg.setState(QlinkMessage.Status.STATUS_INIT);
                pendingMsgs.add(msg);
            }
        }
		sendFileMessages(peerIP, peerPort, pendingMsgs);
	}

	public boolean sendFilesToPeer(long contactId, int peerIP, short peerPort, QlAndQQInterface.SendFileInfos fileInfos) {
		return sendFilesInternal(contactId, peerIP, peerPort, fileInfos, true);
	}

	/**
	 * Unknown ids are ignored here, and updateSendStatus also leaves a message alone if it is
	 * already in a final state.
	 */
	public void cancelMessage(long msgId) {
        if (this.messageStore.getMessage(msgId) == null) return;
		this.messageStore.updateSendStatus(msgId, QlinkMessage.Status.STATUS_CANCELED);
	}

	public void cancelAllMessages() {
		this.messageStore.updatePendingStatus(QlinkMessage.Status.STATUS_CANCELED);
	}

	/**
	 * A thumbnail request is accepted under msgId + thumbIdOffset (message 42 uses 142). That id
	 * is added to pendingThumbIds before acceptFile, so progress and finish callbacks for it are
	 * skipped, and it is removed again if acceptFile fails. A file request moves the message to
	 * uploading and starts the store's transfer timer on success, or marks it failed.
	 */
	public void onFileRequest(String url, long contactId) {
		DecodedUrl info = decodeUrl(url);
		if (null == info) {
			QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "onFileRequest. decode url failed url:" + url);
			return;
		}

		QlinkMessage msg = this.messageStore.getMessage(info.msgId);
		if (msg == null) {
			jniProxy.refuseFile(contactId, info.msgId, "not find msg");
			return;
		}

		if (info.thumb) {
			long thumbMsgId = info.msgId + thumbIdOffset;
			pendingThumbIds.add(thumbMsgId);
			if (!jniProxy.acceptFile(contactId, thumbMsgId, msg.getFileInfo().getThumbName(), thumbMsgId)) {
				pendingThumbIds.remove(thumbMsgId);
			}
		} else {
			boolean bSuccess = jniProxy.acceptFile(contactId, info.msgId, msg.getFileInfo().getFilePath(), info.msgId);
			if (bSuccess) {
                this.messageStore.updateSendStatus(info.msgId, QlinkMessage.Status.STATUS_UPLOADING);
                this.messageStore.onTransferStarted();
			} else {
				this.messageStore.updateSendStatus(info.msgId, QlinkMessage.Status.STATUS_FAILED);
			}
		}
	}

	/**
	 * thumbId is the transfer id given to acceptFile, which is the message id for files.
	 * progressMap holds the bytes last reported per id, so the store's sum grows only by the
	 * difference: 300 bytes earlier and 500 now adds 200. Percent progress for 500 of 2000 is 25,
	 * and the stored speed is min plus max.
	 */
	public void onSendProgress(String url, long sentSize, long totalSize, int aveSpeedCur, long aveSpeedTotal, int aveSpeedMin,
							   int aveSpeedMax, long thumbId) {
		if (pendingThumbIds.contains(thumbId)) {
			return;
		}

		long sumSize = this.messageStore.getSumSize();
		if (progressMap.containsKey(thumbId)) {
			sumSize -= progressMap.get(thumbId);
		}
		sumSize += sentSize;
		progressMap.put(thumbId, sentSize);
		this.messageStore.setSumSize(sumSize);
        this.messageStore.setAveSpeed(aveSpeedMin + aveSpeedMax);

		// An empty file counts as complete. sentSize * 100 can overflow for sizes near
		// Long.MAX_VALUE / 100.
		int progress = totalSize == 0 ? 100 : (int) ((sentSize * 100) / totalSize);
		this.messageStore.setMessageProgress(thumbId, progress);
	}

	public void onSendStatus(long msgId, int sendStatus, int reason) {
        if (this.messageStore.getMessage(msgId) == null) return;
		// A status of 1 means success and any other value means failure; reason is not used.
		if (1 == sendStatus) {
            this.messageStore.updateSendStatus(msgId, QlinkMessage.Status.STATUS_SUCCESS);
		} else {
            this.messageStore.updateSendStatus(msgId, QlinkMessage.Status.STATUS_FAILED);
		}
	}

	/**
	 * A thumbnail finish only clears its pendingThumbIds entry. For a file, the partial count in
	 * progressMap is swapped for the full size, so a 2000-byte file that reported 500 adds 1500
	 * more, and the transfer timer is stopped. Success moves the message to STATUS_SENDING and
	 * reports it via reportToQQ; in this class STATUS_SUCCESS itself is set only by onSendStatus.
	 */
	public void onSendFinished(boolean bSuccess, int error, String errMsg, int aveSpeedCur, int aveSpeedTotal,
							   long thumbId) {
		if (pendingThumbIds.contains(thumbId)) { // 缩略图消息
			pendingThumbIds.remove(thumbId);
			return;
		}
		QlinkMessage msg = this.messageStore.getMessage(thumbId);
		if (msg == null) return;

		long sumSize = this.messageStore.getSumSize();
		if (progressMap.containsKey(thumbId)) {
			sumSize -= progressMap.get(thumbId);
			progressMap.remove(thumbId);
		}

		sumSize += msg.getFileInfo().getFileSize(); // 增加当前发送文件的大小
        this.messageStore.onTransferStopped();

		this.messageStore.setSumSize(sumSize);
        this.messageStore.setAveSpeed(aveSpeedCur + aveSpeedTotal);

		if (bSuccess) {
            this.messageStore.updateSendStatus(thumbId, QlinkMessage.Status.STATUS_SENDING);
            QlinkMessageStore.reportToQQ(msg, true);
		} else {
            this.messageStore.updateSendStatus(thumbId, QlinkMessage.Status.STATUS_FAILED);
		}
	}

	/**
	 * Returns false for null or empty input. Each file becomes a message keyed by its session id
	 * and is marked pending when not connected. Messages go into the store in groups of up to ten,
	 * so 23 files give addMessages calls of 10, 10 and 3, each firing one update notification, and
	 * then the full list is handed to sendFileMessages.
	 */
	public boolean sendFilesInternal(long contactId, int peerIP, short peerPort,
									 QlAndQQInterface.SendFileInfos fileInfos, boolean bConnected) {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL,
				"sendFiles peerUin:" + contactId + " peerIp:" + peerIP + " peerPort:" + peerPort
						+ " bConnected:" + bConnected);
		if (null == fileInfos || null == fileInfos.infos) {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "sendFiles param error");
			return false;
		}
		int sumCount = fileInfos.infos.size();
		if (sumCount <= 0) {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "sendFiles. no any file");
			return false;
		}

		ArrayList<QlinkMessage> management_msgList = new ArrayList<QlinkMessage>();
		ArrayList<QlinkMessage> tempMsgList = new ArrayList<QlinkMessage>(10);
		for (QlAndQQInterface.SendFileInfo fileInfo : fileInfos.infos) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL,
					"[" + fileInfo.sessionid + "] sendFiles -> contact:" + contactId + " filePath:"
							+ fileInfo.filePath + " fileSize:" + fileInfo.fileSize);

            QlinkMessage.NBFileSendInfo fileSendInfo = new QlinkMessage.NBFileSendInfo();
            fileSendInfo.setFileId(fileInfo.sessionid);
            fileSendInfo.setFilePath(fileInfo.filePath);
            fileSendInfo.setFileName(QlinkUtil.getFileNameOf(fileInfo.filePath));
            fileSendInfo.setFileSize(fileInfo.fileSize);
            QlinkMessage msg = new QlinkMessage(fileInfo.sessionid, contactId, fileSendInfo, logicProcessor.getSessionType());

            if (!bConnected) {
                msg.setState(QlinkMessage.Status.STATUS_PENDING);
            }
            tempMsgList.add(msg);
            management_msgList.add(msg);
			// 每满10条存入一次
			if (tempMsgList.size() >= 10) {
                this.messageStore.addMessages(tempMsgList);
				tempMsgList = new ArrayList<QlinkMessage>(10);
			}
		}

		if (tempMsgList.size() > 0) {
            this.messageStore.addMessages(tempMsgList);
		}

		return sendFileMessages(peerIP, peerPort, management_msgList);
	}

	/**
	 * Returns false without posting when the list is empty or peerIP is 0; otherwise the result is
	 * only whether the Runnable was queued, not whether anything reached the peer.
	 */
	private boolean sendFileMessages(int peerIP, short peerPort, List<QlinkMessage> msgList) {
		if (msgList == null || msgList.size() == 0){
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "sendFileMsgSync. no any msg");
		    return false;
        }
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL, "sendFileMsgSync  peerIp:" + peerIP + " peerPort:" + peerPort +
                " msgsize:" + msgList.size());
        if(peerIP == 0) return false;

		return sendHandler.post(new Runnable() {
			@Override
			public void run() {
				final int MAX_BATCH_COUNT = 5;
				// A batch is flushed when five descriptions have collected or more than 5000 ms
				// have passed since the last flush, so twelve quickly prepared messages go out as
				// 5, 5 and a final 2. Each flush uses the peer id of the latest message read, and
				// extraId stays 0.
				ArrayList<QlinkMessage.NBFileSendInfo> batch = new ArrayList<QlinkMessage.NBFileSendInfo>(MAX_BATCH_COUNT);
				long ts = System.currentTimeMillis();
				long remoteUin = 0;
				long extraId = 0;

				for (final QlinkMessage msg : msgList) {
					if (msg == null) continue;
					QlinkMessage.NBFileSendInfo fileSendInfo = msg.getFileInfo();
					remoteUin = msg.getPeerUin();
					// Only messages without an MD5 get the slow work, MD5, thumbnail and URLs, so
					// a resent message is not hashed again. A message whose MD5 cannot be read is
					// marked failed and never sent.
					if (fileSendInfo.getFileMd5() == null) {
						long s1 = System.currentTimeMillis();
						String filePath = fileSendInfo.getFilePath();
						long msgId = msg.getMsgId();

						byte[] fileMDBytes = FileManagerUtil.getMd5(filePath);
						if (null == fileMDBytes) {
							QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL, "[" + msgId + "] generateFileSendInfo. can not get md5");
							// A message whose MD5 cannot be read is marked failed here and left
							// out of every batch.
							messageStore.updateSendStatus(msgId, QlinkMessage.Status.STATUS_FAILED);
							continue;
						}
						String fileMD5 = QlinkUtil.bytesToHex(fileMDBytes);
						fileSendInfo.setFileMd5(fileMD5);

						String fileUrl = QlinkMessageSender.buildFileUrl(msgId, logicProcessor.getLocalPort());
						fileSendInfo.setFileUrl(fileUrl);

						// 生成缩略图
						String thumbPath = QlinkUtil.createThumbnail(BaseApplication.getContext(), filePath);
						byte[] thumbBytes = null;
						if (null != thumbPath) {
							thumbBytes = FileManagerUtil.getMd5(thumbPath);
						}
						String thumbMD5 = null;
						if (thumbBytes != null) {
							thumbMD5 = QlinkUtil.bytesToHex(thumbBytes);
						}
						if (thumbMD5 != null) {
							fileSendInfo.setThumbMd5(thumbMD5);
						}
						fileSendInfo.setThumbName(thumbPath);

						// 生成url
						String thumbUrl = QlinkMessageSender.buildThumbUrl(msgId, logicProcessor.getLocalPort());
						fileSendInfo.setThumbUrl(thumbUrl);
						long s2 = System.currentTimeMillis();

						QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL,
								"[" + msgId + "] generateFileInfo. url:" + fileUrl + " thumbUrl:" + thumbUrl
										+ " taketime:" + (s2 - s1) + "(ms)");
					}

					// 发送
					long ts1 = System.currentTimeMillis();
					batch.add(fileSendInfo);
					if (batch.size() >= MAX_BATCH_COUNT || (ts1 - ts) > 5000) {
						QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.LEVEL, "sendFileMsg...." + batch.size());
						protocolProcessor.sendNearbyInfoRespSecretly(peerIP, peerPort, remoteUin, batch, extraId);
						batch.clear();
						ts = ts1;
					}
				}
				if (batch.size() > 0) {
					protocolProcessor.sendNearbyInfoRespSecretly(peerIP, peerPort, remoteUin, batch, extraId);
				}
			}
		});
	}


	/**
	 * Key shared by the URL builders and decodeUrl; both sides must use the same value, or
	 * advertised URLs no longer decode to their message ids.
	 */
	private static String cryptKey = "CRYPT_KEY_PLACEHOLDER";
	/**
	 * Added to a message id to give its thumbnail transfer a distinct id, e.g. 42 becomes 142.
	 */
	private static int thumbIdOffset = 100;
	private QlinkLogicProcessor logicProcessor;
	private QlinkProtocolProcessor protocolProcessor;

	/**
	 * Thumbnail transfer ids that have been accepted and have not finished yet; onSendProgress
	 * returns early for them, and onSendFinished only removes them.
	 */
	private Set<Long> pendingThumbIds = new HashSet<Long>();
	/**
	 * Bytes last reported for each file transfer id, so repeated progress reports add only their
	 * increase to the store's sum; an entry is removed when its transfer finishes.
	 */
	private Map<Long, Long> progressMap = new HashMap<Long, Long>();

	private QlinkMessageStore messageStore;
	private QlinkJniProxy jniProxy;

	private HandlerThread sendThread;
	private Handler sendHandler;



	/**
	 * Result of decodeUrl: the message id and whether the thumbnail or the file itself was
	 * requested. The private constructor keeps creation inside the enclosing class.
	 */
	static class DecodedUrl {
		public long msgId;
		public boolean thumb;

		private DecodedUrl() {}
	}

}
