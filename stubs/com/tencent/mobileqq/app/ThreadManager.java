/* Stand-in for the host's thread pool: a shared background thread with a Handler (not part of the plug-in). */
package com.tencent.mobileqq.app;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadManager {

    private static Handler subThreadHandler;

    public static synchronized Handler getSubThreadHandler() {
        if (subThreadHandler == null) {
            HandlerThread thread = new HandlerThread("QQ_SUB");
            thread.start();
            subThreadHandler = new Handler(thread.getLooper());
        }
        return subThreadHandler;
    }
}
