/* Stand-in for the host's skin (theme) switcher of an Activity; the stand-in has one skin, so there is nothing to switch (not part of the plug-in). */
package com.tencent.theme;

import android.app.Activity;

public class SkinnableActivityProcesser {

    public interface Callback {
    }

    public SkinnableActivityProcesser(Activity activity, Callback callback) {
    }

    public void destory() {
    }
}
