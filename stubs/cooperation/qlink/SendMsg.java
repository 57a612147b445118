/* Stand-in for the host's message from the host to the plug-in's service: a command and its data (not part of the plug-in). */
package cooperation.qlink;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SendMsg implements Parcelable {

    private String cmd;
    public Bundle bundle = new Bundle();

    public SendMsg(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cmd);
        dest.writeBundle(bundle);
    }

    public static final Creator<SendMsg> CREATOR = new Creator<SendMsg>() {
        @Override
        public SendMsg createFromParcel(Parcel source) {
            SendMsg msg = new SendMsg(source.readString());
            msg.bundle = source.readBundle(SendMsg.class.getClassLoader());
            return msg;
        }

        @Override
        public SendMsg[] newArray(int size) {
            return new SendMsg[size];
        }
    };
}
