/* Stand-in for the host's add-friend screen, which the plug-in starts by intent; a plain, empty Activity (not part of the plug-in). */
package com.tencent.mobileqq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AddFriendLogicActivity extends Activity {

    /**
     * The intent that opens this screen for the given uin and nick.
     */
    public static Intent startAddFriend(Context context, int type, String uin, String extraUin, int sourceId,
                                        int subSourceId, String nick, String msg, String remark, String title,
                                        String extra) {
        Intent intent = new Intent(context, AddFriendLogicActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("uin", uin);
        intent.putExtra("source_id", sourceId);
        intent.putExtra("sub_source_id", subSourceId);
        intent.putExtra("nick_name", nick);
        intent.putExtra("title", title);
        return intent;
    }
}
