/*
 * Maps command strings to annotated handler methods and invokes the matching one with the
 * command's payload.
 */
package com.tencent.qlink.service;

import android.os.Message;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ServiceCmdDispatcher {

    private HashMap<String, CommandEntry> entries = new HashMap<String, CommandEntry>();

    // Maps each @ServiceCmd-annotated public method of the class to its command name
    public void registerHandlers(Object classInstance, Class<?> classDefinition) {
        // getMethods returns only public methods, inherited ones included, so a non-public
        // annotated method is never registered.
        for (Method m : classDefinition.getMethods()) {
            if (m.isAnnotationPresent(ServiceCmd.class)) {
                m.setAccessible(true);
                ServiceCmd annotation = m.getAnnotation(ServiceCmd.class);
                CommandEntry entry = new CommandEntry();
                entry.target = classInstance;
                entry.method = m;
                // An empty command name leaves the method unregistered; a repeated name keeps
                // whichever method the loop reaches last.
                if (annotation != null && !TextUtils.isEmpty(annotation.commandName())) {
                    entries.put(annotation.commandName(), entry);
                }
            }
        }
    }

    /**
     * Returns null on every path. Null data is dropped before lookup, an unknown command does
     * nothing, and the payload is passed as the method's single argument.
     */
    public Message dispatch(String cmd, Object data) {

        if (null == data) {
            return null;
        }

        CommandEntry entry = entries.get(cmd);
        if (entry != null) {
            if (entry.method != null) {
                try {
                    entry.method.invoke(entry.target, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void clear() {
        if (entries != null) {
            entries.clear();
            entries = null;
        }
    }

    class CommandEntry {
        public Object target;
        public Method method;
    }
}
