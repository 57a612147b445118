package com.tencent.qlink.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A QlinkLogicProcessor that records the calls a helper makes on it (name + arguments). */
public final class ProcessorCalls implements InvocationHandler {
    final List<Object[]> calls = new ArrayList<>();
    final QlinkLogicProcessor processor = (QlinkLogicProcessor) Proxy.newProxyInstance(
            QlinkLogicProcessor.class.getClassLoader(), new Class<?>[]{QlinkLogicProcessor.class}, this);

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) {
        if (m.getDeclaringClass() == Object.class) {
            return m.getName().equals("equals") ? proxy == args[0]
                    : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "processor";
        }
        synchronized (calls) {
            calls.add(new Object[]{m.getName(), args == null ? new Object[0] : args});
            calls.notifyAll();
        }
        Class<?> r = m.getReturnType();
        if (m.getName().equals("getSessionType")) return 27;
        if (r == boolean.class) return false;
        if (r == long.class) return 0L;
        if (r == int.class) return 0;
        if (r == short.class) return (short) 0;
        return null;
    }

    /** Arguments of the first call named {@code name} not taken yet, waiting up to {@code ms}; null if none. */
    Object[] await(String name, long ms) throws InterruptedException {
        return take(calls, name, ms);
    }

    /** Takes the arguments of the first {name, args} record named {@code name} from {@code calls}, waiting up to {@code ms}; null if none. */
    public static Object[] take(List<Object[]> calls, String name, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (calls) {
            while (true) {
                for (Object[] c : calls) {
                    if (name.equals(c[0])) {
                        calls.remove(c);
                        return (Object[]) c[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                calls.wait(left);
            }
        }
    }
}
