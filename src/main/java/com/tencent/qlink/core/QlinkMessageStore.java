/*
 * Holds a session's file messages, in order and indexed by id, together with the counters that
 * summarise them. Messages move through states until they reach a final one (canceled, failed,
 * receive-cancelled or success), after which updateSendStatus no longer changes them. Each first
 * move into a final state lowers pendingCount and may close the current loop. sumSize, the
 * transfer count and the loop fields are fed by the sender's callbacks and read back as average
 * speed and loop progress, and changes are announced through onMessagesUpdated.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QlinkMessageStore {
	private static final String logTag = "QlinkMessageStore";

	QlinkMessageStore(QlinkLogicProcessor logicProcessor) {
		this.logicProcessor = logicProcessor;
	}

	/**
	 * Only messages not yet final count as pending and add their size to loopTotalSize. A repeated
	 * id replaces the map entry but appears twice in the list.
	 */
	public void addMessages(ArrayList<QlinkMessage> msgList) {
		for (QlinkMessage msg : msgList) {
			this.messages.add(msg);
			this.messageById.put(msg.getMsgId(), msg);
			if (!isFinalStatus(msg.getState())) { // 添加非结束状态消息
				pendingCount++;
				this.loopTotalSize += msg.getFileInfo().getFileSize();
			}
		}
		this.logicProcessor.onMessagesUpdated(true, msgList);
	}

	/**
	 * Builds a file record from the message's peer, id, path, thumbnail name and session type and
	 * passes it to QlinkProxyForQQ, with isReceive forwarded as given.
	 */
	public static void reportToQQ(QlinkMessage msg, boolean isReceive) {
		QlAndQQInterface.InsertFMFileInfo mediaInfo =
				new QlAndQQInterface.InsertFMFileInfo(String.valueOf(msg.getPeerUin()), isReceive,
						msg.getMsgId(), msg.getFileInfo().getFilePath(), msg.getFileInfo().getThumbName(), msg.getSessionType());
		QlinkProxyForQQ.getInstance().insertFmFile(mediaInfo);
	}

	/**
	 * Returns the live list itself, so callers see later additions and state changes.
	 */
	public List<QlinkMessage> getMessages() {
		return messages;
	}

	public QlinkMessage getMessage(long id) {
		return messageById.get(id);
	}

	/**
	 * Unknown ids and messages already in a final state are ignored. A first final status reports
	 * the transfer, lowers pendingCount, checks for the end of the loop and counts successes.
	 * Non-final statuses only set the state, and listeners are notified in both cases.
	 */
	public void updateSendStatus(long id, int sendStatus) {
		QlinkMessage msg = getMessage(id);
		if (msg == null) {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL,
					"[" + id + "] onSendProgress. can not find msg");
			return;
		}

		if (isFinalStatus(msg.getState())) return;

		if (isFinalStatus(sendStatus)) {
            QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL,
                    "reportFileTransfer, selfUin[" + logicProcessor.getSelfUin() + ", peerUin[" + msg.getPeerUin()+"], isSend[" + logicProcessor.isSend() +
                    "], endStatus[" + sendStatus+"], filename[" + msg.getFileInfo().getFileName() + "], filesize[" + msg.getFileInfo().getFileSize() + "], md5[" + msg.getFileInfo().getFileMd5() + "]");
			QlinkLogicEngine.reportQlinkFileTransfer(String.valueOf(logicProcessor.getSelfUin()), String.valueOf(msg.getPeerUin()), logicProcessor.getSessionType(), logicProcessor.isSend(),
					sendStatus, msg.getFileInfo().getFileName(), msg.getFileInfo().getFileSize(), msg.getFileInfo().getFileMd5());
            pendingCount--;
            checkLoopEnd();
            if(QlinkMessage.Status.STATUS_SUCCESS == sendStatus) {
                completedCount++;
            }
		}
		msg.setState(sendStatus);

        logicProcessor.onMessagesUpdated(false, null);
	}

    /**
     * Applies the status to every message in one of the five active states. Counters move only
     * when the new status is final, because every matched state is non-final. Listeners are
     * notified once at the end.
     */
    public void updatePendingStatus(int sendStatus) {
        if(this.messages.size() == 0) return;
        for(QlinkMessage msg : this.messages) {
            if(QlinkMessage.Status.STATUS_RECEIVING == msg.getState() ||
                    QlinkMessage.Status.STATUS_UPLOADING == msg.getState() ||
                    QlinkMessage.Status.STATUS_INIT == msg.getState() ||
                    QlinkMessage.Status.STATUS_PENDING == msg.getState() ||
                    QlinkMessage.Status.STATUS_SENDING == msg.getState()) {
                if(isFinalStatus(sendStatus) && !isFinalStatus(msg.getState())) {
                    pendingCount--;
                    checkLoopEnd();
                    if(QlinkMessage.Status.STATUS_SUCCESS == sendStatus) {
                        completedCount++;
                    }
                }
                msg.setState(sendStatus);
            }

        }
        logicProcessor.onMessagesUpdated(false, null);
    }

    /**
     * Tags canceled, failed and receive-cancelled messages with the code, leaving successes
     * untouched; no update notification is sent.
     */
    public void updateEndedErrorCode(int errorCode) {
        if(messages.size() == 0) return;
        for(QlinkMessage msg : messages) {
            if(QlinkMessage.Status.STATUS_CANCELED == msg.getState() ||
                    QlinkMessage.Status.STATUS_FAILED == msg.getState() ||
                    QlinkMessage.Status.STATUS_RECV_CANCELLED == msg.getState()) {
                msg.setErrorCode(errorCode);
            }
        }
    }

	public void setMessageProgress(long msgId, int progress) {
        QlinkMessage msg = getMessage(msgId);
        if (msg == null) {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.LEVEL,
                    "[" + msgId + "] onSendProgress. can not find msg");
            return;
        }
        msg.setProgress(progress);
        logicProcessor.onMessagesUpdated(false, null);
	}

	public long getSumSize() {
		return sumSize;
	}

	public void setSumSize(long sumSize) {
		this.sumSize = sumSize;
	}

	/**
	 * While any transfer is running, returns the last speed the sender set. Otherwise it derives
	 * bytes per second from the byte sum and the active time: 5,000,000 bytes over 2500 ms gives
	 * 2,000,000.
	 */
	public int getAveSpeed() {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL,
                "getAveSpeed : mTransferCount["+transferCount+"], mAveSpeed["+aveSpeed+"]");
        if (transferCount != 0) {
            return aveSpeed;
        }
        if (0 == transferTotalTime) {
            return 0;
        }
        return (int)(sumSize * 1000 / (long)transferTotalTime);
	}

    public int getTransferSeconds() {
        return (int)(transferTotalTime / 1000);
    }

	public void setAveSpeed(int aveSpeed) {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL, "setAveSpeed : speed["+aveSpeed+"]");
		this.aveSpeed = aveSpeed;
	}

    public int getPendingCount() {
        return pendingCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * Overlapping transfers are timed as one interval. The clock starts when the count goes from 0
     * to 1 and the time is added when it returns to 0, so two overlapping transfers spanning 4
     * seconds add 4000 ms.
     */
    public void onTransferStarted() {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL, "transferStarted : mTransferCount["+transferCount+"]");
        if (transferCount == 0) {
            transferStartTime = System.currentTimeMillis();
        }
        transferCount++;
    }

    public void onTransferStopped() {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL, "transferStoped : mTransferCount["+transferCount+"]");
        // A stop without a matching start is ignored, which keeps the count from going negative.
        if (transferCount == 0) return;
        transferCount--;

        if (transferCount == 0) {
            transferTotalTime += (System.currentTimeMillis() - transferStartTime);
        }
    }

    /**
     * Bytes sent since the loop began divided by bytes queued in it: a baseline of 1000, a sum of
     * 1600 and a total of 2400 give 25. A loop with no queued bytes reports 100.
     */
    public int getLoopProgress() {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL,
                "getLoopProgress : mLoopTotalSize["+loopTotalSize+"], mSumSize["+sumSize
                +"], mLoopTransferedSize["+loopTransferredSize+"], mLoopTotalSize["+loopTotalSize+"]");
        if(loopTotalSize == 0) return 100;

        return (int)( (sumSize - loopTransferredSize) * 100 / loopTotalSize);
    }


    /**
     * When nothing is pending, the loop closes: its total is cleared and the current sum becomes
     * the baseline, so the next loop's progress counts from zero.
     */
    private void checkLoopEnd() {
        QlinkAppUtil.Log.debug(logTag, QlinkAppUtil.Log.LEVEL,
                "checkLoopEnd : mLoopTransferedSize["+transferCount+"], mSumSize["+sumSize+"]");
        if(pendingCount == 0) {
            loopTotalSize = 0;
            loopTransferredSize = sumSize;
        }
    }

    private boolean isFinalStatus(int status) {
        return QlinkMessage.Status.STATUS_CANCELED == status ||
                QlinkMessage.Status.STATUS_FAILED == status ||
                QlinkMessage.Status.STATUS_RECV_CANCELLED == status ||
                QlinkMessage.Status.STATUS_SUCCESS == status;
    }

	private List<QlinkMessage> messages = new LinkedList<>();
	private Map<Long, QlinkMessage> messageById = new HashMap<>();
    private int pendingCount = 0;
    private int completedCount = 0;
	private long sumSize = 0;
	private int aveSpeed = 0;

    /**
     * Number of transfers in progress, the start of the current active interval, and the
     * accumulated active time in milliseconds used by getAveSpeed and getTransferSeconds.
     */
    int transferCount = 0;
    long transferStartTime = 0;
    long transferTotalTime = 0;

    /**
     * Bytes queued in the current loop and the value of sumSize when that loop began.
     */
    private long loopTotalSize = 0;
    private long loopTransferredSize = 0;
	private QlinkLogicProcessor logicProcessor;

}
