/* Stand-in for the host's chat-screen helper (not part of the plug-in). */
package com.tencent.mobileqq.activity.aio;

import android.content.Intent;

public class AIOUtils {

    /**
     * Marks the intent to open the chat screen; the flags say how it opens.
     */
    public static Intent setOpenAIOIntent(Intent intent, int[] flags) {
        intent.putExtra("open_chatfragment", true);
        intent.putExtra("open_chatfragment_flags", flags);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
