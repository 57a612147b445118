package com.tencent.qlink.activity;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngine;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the engine's processor for the screen tests: each processor a screen makes the engine create
 * is swapped for this recorder before the engine thread runs it, so no radio or socket work starts.
 */
final class EngineSpy implements InvocationHandler {
    final QlinkAppInterface app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
    final QlinkLogicEngine engine = app.getLogicEngine();
    final List<String> calls = new ArrayList<>();
    final List<QlinkMessage> messages = new ArrayList<>();
    private final QlinkLogicProcessor proxy = (QlinkLogicProcessor) Proxy.newProxyInstance(
            QlinkLogicProcessor.class.getClassLoader(), new Class<?>[]{QlinkLogicProcessor.class}, this);

    /** Runs {@code action} with the engine thread held, then puts the recorder in place of the processor it made; returns that processor's class. */
    Class<?> swap(Runnable action) throws Exception {
        synchronized (this) {
            calls.clear();
        }
        shadowOf(QlinkLogicEngine.getHandler().getLooper()).pause();
        try {
            action.run();
            Field f = QlinkLogicEngine.class.getDeclaredField("processor");
            f.setAccessible(true);
            Object made = f.get(engine);
            f.set(engine, proxy);
            return made == null ? null : made.getClass();
        } finally {
            shadowOf(QlinkLogicEngine.getHandler().getLooper()).unPause();
        }
    }

    @Override
    public synchronized Object invoke(Object p, Method m, Object[] args) {
        if (m.getDeclaringClass() == Object.class) {
            return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 1 : "spy";
        }
        calls.add(m.getName() + (args == null ? "[]" : Arrays.toString(args)));
        notifyAll();
        if (m.getName().equals("getMessages")) return messages;
        Class<?> r = m.getReturnType();
        return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : r == int.class ? (Object) 0
                : r == short.class ? (Object) (short) 0 : null;
    }

    /** The view under {@code root} showing {@code text} (e.g. a dialog's message or button), or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Waits up to 2 s for the engine thread to make the call, e.g. "connect[111]". */
    synchronized boolean called(String call) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (!calls.contains(call) && System.currentTimeMillis() < end) {
            wait(100);
        }
        return calls.contains(call);
    }
}
