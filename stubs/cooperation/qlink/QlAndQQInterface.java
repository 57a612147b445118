/* Stand-in for the host's side of the plug-in interface: the data sent between the host and the plug-in (not part of the plug-in). */
package cooperation.qlink;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class QlAndQQInterface {

    public static final String KEY_DATA = "key_data";

    public static class SendFileInfo implements Serializable {
        public long sessionid;
        public String filePath;
        public long fileSize;
    }

    public static class SendFileInfos implements Serializable {
        public String strUin;
        public ArrayList<SendFileInfo> infos = new ArrayList<SendFileInfo>();
    }

    public static class UserInfo implements Serializable {
        public String uin;
        public String nick;
        public boolean isFriend;
    }

    public static class WorkState implements Serializable {
        public boolean mWorking;
        public int mState;
        public String mPeerUin;
        public String mPeerNick;
        public int mMode;
        public int mTransferingCount;
        public boolean mForIphone;

        public WorkState(boolean working, int state, String peerUin, String peerNick, int mode, int transferingCount, boolean forIphone) {
            mWorking = working;
            mState = state;
            mPeerUin = peerUin;
            mPeerNick = peerNick;
            mMode = mode;
            mTransferingCount = transferingCount;
            mForIphone = forIphone;
        }
    }

    public static class DailogClickInfo implements Serializable {
        public int type;
    }

    public static class InsertFMFileInfo implements Serializable {
        public String peerUin;
        public boolean bSend;
        public long sessionId;
        public String filePath;
        public String thumbPath;
        public int fileType;

        public InsertFMFileInfo(String peerUin, boolean bSend, long sessionId, String filePath, String thumbPath, int fileType) {
            this.peerUin = peerUin;
            this.bSend = bSend;
            this.sessionId = sessionId;
            this.filePath = filePath;
            this.thumbPath = thumbPath;
            this.fileType = fileType;
        }
    }

    public static class ReportPerformanceInfo implements Serializable {
        public String uin;
        public String key;
        public boolean success;
        public long flow;
        public long cost;
        public HashMap<String, String> ext;

        public ReportPerformanceInfo(String uin, String key, boolean success, long flow, long cost, HashMap<String, String> ext) {
            this.uin = uin;
            this.key = key;
            this.success = success;
            this.flow = flow;
            this.cost = cost;
            this.ext = ext;
        }
    }

    public static class ReportInfo implements Serializable {
        public Serializable data;
    }

    public interface Ql2QQ {
        void reportPerformance(String uin, String key, boolean success, long flow, long cost, HashMap<String, String> ext);

        void notifyEvent20();

        void notifyEvent21();

        void reportAction(String action, int count);

        void insertFmFile(InsertFMFileInfo info);

        void notifyEvent16(int findCount);

        void getUserInfo(String uin);

        void notifyQlinkStart();

        void notifyEvent23(Bundle bundle);

        void notifyEvent24(Bundle bundle);

        void notifyEvent25(int cmd);
    }
}
