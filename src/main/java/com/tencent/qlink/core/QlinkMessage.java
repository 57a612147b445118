/*
 * Holds the state of one transferred file as a message: its id, the peer's uin, send details,
 * progress, state and error code, plus nested constant tables for states and error codes.
 * NBFileSendInfo wraps two NBFileInfo records, one for the main file and one for its thumbnail,
 * and its accessors read and write straight through to them. QlinkMessageReceiver creates one
 * QlinkMessage per incoming file and then moves its state through these Status codes as download
 * callbacks arrive.
 */
package com.tencent.qlink.core;

public class QlinkMessage {

    /**
     * The numbers are not in sequence, and the shown code compares states only by equality, so
     * their order carries no meaning and a new state only needs a distinct value.
     */
    public static class Status {
        public static final int STATUS_INIT = 104;//初始化
        public static final int STATUS_PENDING = 101;//待发
        public static final int STATUS_SENDING = 105;//已发
        public static final int STATUS_SUCCESS = 103;//发送成功
        //stop by user
        public static final int STATUS_CANCELED = 116; //已取消
        /**
         * The receiver checks this together with STATUS_CANCELED, so a download that finishes
         * after cancellation does not overwrite the canceled state.
         */
        public static final int STATUS_RECV_CANCELLED = 123; //已取消，接收端使用
        public static final int STATUS_UPLOADING = 111;  // the peer is fetching the file
        public static final int STATUS_RECEIVING = 112;  // 正在下载
        public static final int STATUS_FAILED = 122;  // failed, out of space or otherwise
    }
    public static class ErrCode {
        public static final int ERROR = -1;
        public static final int OK = 0;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * The receiver uses this as the key into the store and its tracking maps, and adds 100 to it
     * to form the matching thumbnail request id.
     */
    private long msgId;

    private long peerUin;
    private NBFileSendInfo fileInfo;
    private int progress;
    private int state;
    private int sessionType;
    private int errorCode;

    /**
     * peerUin is the other phone's uin, the sender's on receiving. errorCode is left at Java's
     * default 0, which equals ErrCode.OK.
     */
    public QlinkMessage(long msgId, long peerUin, NBFileSendInfo fileInfo, int sessionType) {
        this.msgId = msgId;
        this.peerUin = peerUin;
        this.fileInfo = fileInfo;
        this.progress = 0;
        this.state = Status.STATUS_INIT;
        this.sessionType = sessionType;
    }


    public long getPeerUin() {
        return peerUin;
    }

    public void setPeerUin(long peerUin) {
        this.peerUin = peerUin;
    }

    public NBFileSendInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(NBFileSendInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * A plain package-private holder whose fields start as null or 0, so a fresh record returns
     * null strings and a size of 0.
     */
    public static class NBFileInfo {
        String md5;
        long size;
        String fileName;
        String filePath;
        String url;
    }
    public static class NBFileSendInfo {

        long fileId;
        public long getFileId() {
            return fileId;
        }

        public void setFileId(long fileId) {
            this.fileId = fileId;
        }

        /**
         * Both records are created eagerly, so every setter writes through without a null check;
         * the thumbnail record is reached only through its name, url and md5 accessors.
         */
        NBFileInfo mainInfo = new NBFileInfo();
        NBFileInfo thumbInfo = new NBFileInfo();

        public long getFileSize() {
            return mainInfo.size;
        }

        public void setFileSize(long fileSize) {
            this.mainInfo.size = fileSize;
        }

        public String getFileName() {
            return mainInfo.fileName;
        }

        public void setFileName(String fileName) {
            this.mainInfo.fileName = fileName;
        }

        public String getFilePath() {
            return mainInfo.filePath;
        }

        public void setFilePath(String filePath) {
            this.mainInfo.filePath = filePath;
        }

        public String getFileMd5() {
            return mainInfo.md5;
        }

        public void setFileMd5(String fileMd5) {
            this.mainInfo.md5 = fileMd5;
        }

        public String getFileUrl() {
            return mainInfo.url;
        }

        public void setFileUrl(String fileUrl) {
            this.mainInfo.url = fileUrl;
        }

        public String getThumbName(){
            return thumbInfo.fileName;
        }

        public void setThumbName(String thumbName){
            this.thumbInfo.fileName = thumbName;
        }

        public String getThumbUrl() {
            return thumbInfo.url;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbInfo.url = thumbUrl;
        }

        public String getThumbMd5() {
            return thumbInfo.md5;
        }

        public void setThumbMd5(String thumbMd5) {
            this.thumbInfo.md5 = thumbMd5;
        }
    }

}
