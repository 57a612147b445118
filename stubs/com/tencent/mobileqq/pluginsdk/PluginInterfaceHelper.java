/* Stand-in for the host's loader of the interface into the host (not part of the plug-in). */
package com.tencent.mobileqq.pluginsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PluginInterfaceHelper {

    public interface OnPluginInterfaceLoadedListener {
        void onPluginInterfaceLoaded(PluginInterface plugin);
    }

    /**
     * Hands the interface to the listener later on the main thread, as the host does once it has bound.
     */
    public static void getPluginInterface(Context context, final OnPluginInterfaceLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPluginInterfaceLoaded(new PluginInterface());
            }
        });
    }
}
