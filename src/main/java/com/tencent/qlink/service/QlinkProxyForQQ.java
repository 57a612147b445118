/*
 * Forwards events from the Qlink side to the QQ host over a plugin interface. Each Ql2QQ method
 * packs its arguments into a Bundle and passes an integer event id to dispatchEvent, which
 * notifies the single registered observer with an {Integer, Bundle} array. The observer moves live
 * events to the main thread and sends each one through PluginInterface.transfer as "qlink.notify".
 * Until the plugin interface has loaded, calls are queued and one load is started; the queue is
 * replayed once the load listener receives an interface, or discarded if it receives null.
 * setContext must run before the first event, since loading uses the context.
 */
package com.tencent.qlink.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QlinkProxyForQQ extends Observable implements QlAndQQInterface.Ql2QQ {
    private static final String TAG = "QlinkProxyForQQ";
    /**
     * Created lazily by getInstance, so all callers in the process share one queue and one plugin
     * state.
     */
    private static QlinkProxyForQQ instance;
    private Context context;
    private PluginInterface pluginInterface = null;
    /**
     * True from startQQService until the load listener fires, so calls arriving meanwhile are
     * queued without starting another load.
     */
    private boolean serviceStarting = false;

    /**
     * Holds {Integer, Bundle} arrays that arrived before the plugin interface existed, in arrival
     * order; it is concurrent because one thread adds while the drain thread polls.
     */
    private ConcurrentLinkedQueue<Object> pendingCalls = new ConcurrentLinkedQueue<Object>();

    private PluginInterfaceHelper.OnPluginInterfaceLoadedListener pluginLoadedListener = new PluginInterfaceHelper.OnPluginInterfaceLoadedListener() {
        @Override
        public void onPluginInterfaceLoaded(PluginInterface plugin) {
            // Reset first, so the next call after a failed load starts a new load attempt.
            serviceStarting = false;
            if (plugin != null) {
                pluginInterface = plugin;
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "onPluginInterfaceLoaded called, QQService connected");
                // The interface is set before draining, so replayed calls go straight to transfer
                // instead of being queued again.
                drainPendingCalls();
            } else {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "onPluginInterfaceLoaded called, but Interface is null");
                // Without an interface the queued calls cannot be delivered, so they are dropped.
                pendingCalls.clear();
            }
        }
    };

    private QlinkEventObserver eventObserver = new QlinkEventObserver();


    private QlinkProxyForQQ() {
        addObserver(eventObserver);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static synchronized QlinkProxyForQQ getInstance() {
        if (null == instance) {
            instance = new QlinkProxyForQQ();
        }
        return instance;
    }

    @Override
    public void reportPerformance(String uin, String key, boolean success, long flow, long cost,
                                  HashMap<String, String> ext) {
        QlAndQQInterface.ReportPerformanceInfo info = new QlAndQQInterface.ReportPerformanceInfo(uin, key, success, flow, cost, ext);
        QlAndQQInterface.ReportInfo reportInfo = new QlAndQQInterface.ReportInfo();
        reportInfo.data = info;

        Bundle bundle = new Bundle();
        bundle.putSerializable(QlAndQQInterface.KEY_DATA, reportInfo);
        dispatchEvent(19, bundle);
    }

    @Override
    public void notifyEvent20() {
        dispatchEvent(20, null);
    }

    @Override
    public void notifyEvent21() {
        dispatchEvent(21, null);
    }

    @Override
    public void reportAction(String action, int count) {
        Bundle bundle = new Bundle();
        // The action name has its own key and the count goes under KEY_DATA; for example,
        // reportAction(name, 3) sends event 18 with action_name=name and KEY_DATA=3.
        bundle.putString("action_name", action);
        bundle.putInt(QlAndQQInterface.KEY_DATA, count);
        dispatchEvent(18, bundle);
    }

    @Override
    public void insertFmFile(QlAndQQInterface.InsertFMFileInfo info) {
        // The local observer learns of the successful transfer before the host is notified with
        // event 15.
        QlinkAppInterface.instance.getLoyalObs().onFileTransferSuccess(info);
        Bundle bundle = new Bundle();
        bundle.putSerializable(QlAndQQInterface.KEY_DATA, info);
        dispatchEvent(15, bundle);
    }

    @Override
    public void notifyEvent16(int findCount) {
        Bundle bundle = new Bundle();
        bundle.putInt(QlAndQQInterface.KEY_DATA, findCount);
        dispatchEvent(16, bundle);
    }

    @Override
    public void getUserInfo(String manageUid) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: getUserInfo of " + manageUid);
        Bundle bundle = new Bundle();
        bundle.putString(QlAndQQInterface.KEY_DATA, manageUid);
        dispatchEvent(17, bundle);
    }

    @Override
    public void notifyQlinkStart() {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL, "nofityQlinkStart ");
        dispatchEvent(22, null);
    }

    @Override
    public void notifyEvent23(Bundle bundle) {
        Bundle bd = new Bundle();
        // The caller's bundle is nested under KEY_DATA rather than merged, so its keys cannot
        // collide with the Event key that dispatchCall adds.
        bd.putBundle(QlAndQQInterface.KEY_DATA, bundle);
        dispatchEvent(23, bd);
    }

    @Override
    public void notifyEvent24(Bundle bundle) {
        Bundle bd = new Bundle();
        bd.putBundle(QlAndQQInterface.KEY_DATA, bundle);
        dispatchEvent(24, bd);
    }

    @Override
    public void notifyEvent25(int cmd) {
        Bundle bd = new Bundle();
        bd.putInt(QlAndQQInterface.KEY_DATA, cmd);
        dispatchEvent(25, bd);
    }

    /**
     * setChanged is required. Without it Observable.notifyObservers does nothing and the event is
     * silently lost. Synchronized so that another thread's event cannot clear the flag in between.
     */
    private synchronized void dispatchEvent( int event, Bundle data) {
        setChanged();
        notifyObservers(new Object[] {Integer.valueOf(event), data});
    }

    private void startQQService() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "startQQService...");
        // Set before the asynchronous request so that dispatchCall does not request again while it
        // waits for the listener.
        serviceStarting = true;
        PluginInterfaceHelper.getPluginInterface(context, pluginLoadedListener);
    }

    private void enqueueCall(Object call) {
        pendingCalls.add(call);
    }

    /**
     * Replays on a new named thread, so replayed transfers run off the main looper. The loop ends
     * when the queue is empty; a call added during draining is still sent if it arrives before
     * then.
     */
    private void drainPendingCalls() {
        Thread t = new Thread() {
            @Override
            public void run() {
                while (!pendingCalls.isEmpty()) {
                    Object call = pendingCalls.poll();
                    if (call != null) {
                        eventObserver.dispatchCall(call);
                    }
                }
            }
        };
        t.setName("QlinkQQCacheCallThread");
        t.start();
    }

    /**
     * The proxy's only observer; it runs dispatchCall for live events on the main thread.
     */
    class QlinkEventObserver implements Observer {

        @Override
        public final void update(Observable observable, final Object arg) {
            Looper mainLooper = Looper.getMainLooper();
            if (Thread.currentThread() != mainLooper.getThread()) {
                Handler mainHandler = new Handler(mainLooper);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchCall(arg);
                    }
                });
            } else {
                dispatchCall(arg);
            }
        }

        public final void dispatchCall(Object arg) {

            // Until the plugin interface is loaded, calls are queued and replayed later
            if (pluginInterface == null) {
                // Only a call made while no load is running starts one; later calls just join the
                // queue.
                if (!serviceStarting) {
                    startQQService();
                }
                enqueueCall(arg);
                return;
            }

            if (arg == null) {
                return;
            }

            // dispatchEvent builds this two-element shape: index 0 is the event id and index 1 the
            // bundle, which may be null.
            Object[] obs = (Object[]) arg;

            int event = (Integer) obs[0];
            Bundle data = (Bundle) obs[1];

            if (QlinkAppUtil.Log.isEnabled()) {
                QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL, "call QQ method:" + event);
            }

            if (null == pluginInterface) {
                QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.LEVEL, "dispatchCall: but mPluginInterface is null event:" + event);
                return;
            }
            // putAll runs after putInt, so a payload key named Event would replace the id.
            Bundle bundle = new Bundle();
            bundle.putInt("Event", event);
            if (null != data) {
                bundle.putAll(data);
            }
            // A failed transfer is printed and the event is not retried.
            try {
                pluginInterface.transfer("qlink.notify", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
