package com.tencent.qlink.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * What the host stand-in kept: the plug-in's "qlink.notify" transfers, and the calls that reached
 * the engine's processor (a recorder put in its place). Each test starts as a new process: a new
 * event proxy whose interface to the host is not loaded yet.
 */
public final class HostCalls {
    public final List<String> processorCalls = new ArrayList<>();

    public static void newProcess() throws Exception {
        Field f = QlinkProxyForQQ.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        PluginInterface.transfers.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.qidianpre.permission");
    }

    /** The host creating the plug-in's runtime (onCreate included). */
    public static QlinkAppInterface runtime() {
        return (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
    }

    /** Puts a recorder in place of the engine's processor; int getters answer 3. */
    public void recordProcessor(QlinkLogicEngine engine) throws Exception {
        Field f = QlinkLogicEngine.class.getDeclaredField("processor");
        f.setAccessible(true);
        f.set(engine, Proxy.newProxyInstance(QlinkLogicProcessor.class.getClassLoader(),
                new Class<?>[]{QlinkLogicProcessor.class}, (p, m, args) -> {
                    synchronized (processorCalls) {
                        processorCalls.add(m.getName());
                    }
                    Class<?> r = m.getReturnType();
                    return r == int.class ? (Object) 3 : r == long.class ? (Object) 0L
                            : r == boolean.class ? (Object) false : r == short.class ? (Object) (short) 0 : null;
                }));
    }

    /** Runs the engine thread's queued work. */
    public static void idleEngine() {
        shadowOf(QlinkLogicEngine.getHandler().getLooper()).idle();
    }

    /** The transfers so far, after letting the host load its interface and the queue drain (up to 5 s for n of them). */
    public static List<Bundle> await(int n) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (PluginInterface.transfers.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Bundle> out = new ArrayList<>();
        synchronized (PluginInterface.transfers) {
            for (Object[] call : PluginInterface.transfers) {
                if ("qlink.notify".equals(call[0])) {
                    out.add((Bundle) call[1]);
                }
            }
        }
        return out;
    }

    /** The event ids of {@link #await(int)}. */
    public static List<Integer> events(int n) throws InterruptedException {
        List<Integer> ids = new ArrayList<>();
        for (Bundle b : await(n)) {
            ids.add(b.getInt("Event"));
        }
        return ids;
    }
}
