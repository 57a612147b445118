/* Stand-in for the host's Application (the manifest's application class); it loads the plug-in's runtime on first use and tells it when the app goes to the background and back (not part of the plug-in). */
package com.tencent.common.app;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.qphone.base.util.BaseApplication;

public class BaseApplicationImpl extends BaseApplication {

    /**
     * The plug-in's runtime class, loaded by name as the host's plug-in loader does.
     */
    public static final String RUNTIME_CLASS = "com.tencent.qlink.app.QlinkAppInterface";
    /**
     * The account the runtime is created for.
     */
    public static String account = "10000";

    private AppInterface runtime;
    private int startedActivities;

    /**
     * Creates the plug-in's runtime for the account and runs its onCreate on first call.
     */
    public synchronized AppInterface getRuntime() {
        if (runtime == null) {
            try {
                runtime = (AppInterface) Class.forName(RUNTIME_CLASS)
                        .getConstructor(BaseApplicationImpl.class, String.class)
                        .newInstance(this, account);
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + RUNTIME_CLASS, e);
            }
            runtime.onCreate(null);
        }
        return runtime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0 && runtime != null) {
                    runtime.isBackground_Stop = false;
                    runtime.onRunningForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (runtime != null) {
                    runtime.isBackground_Pause = false;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (runtime != null) {
                    runtime.isBackground_Pause = true;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0 && runtime != null) {
                    runtime.isBackground_Stop = true;
                    runtime.onRunningBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private PhoneWifiManager wifiManager;

    /**
     * The phone's Wi-Fi radio (with its hotspot) for WIFI_SERVICE; other services as usual.
     */
    @Override
    public Object getSystemService(String name) {
        if (WIFI_SERVICE.equals(name)) {
            synchronized (this) {
                if (wifiManager == null) {
                    wifiManager = new PhoneWifiManager(this);
                }
                return wifiManager;
            }
        }
        return super.getSystemService(name);
    }
}
