/*
 * Checks which methods ServiceCmdDispatcher registers and how dispatch behaves. Handlers offers
 * one method of each kind: public and named, empty-named, package-private, throwing, and
 * unannotated. The expected call list shows that only public methods with a non-empty commandName
 * run. A null argument does not reach a handler, and a throwing handler neither escapes dispatch
 * nor stops later commands.
 */
package com.tencent.qlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceCmdDispatcherTest {

    public static class Handlers {
        /**
         * Records every handler entry in order; the final assertion compares the whole list.
         */
        final List<String> calls = new ArrayList<>();

        @ServiceCmd(commandName = "cmd.a")
        public void a(Object data) {
            calls.add("a " + data);
        }

        @ServiceCmd(commandName = "")
        public void unnamed(Object data) {
            calls.add("unnamed");
        }

        @ServiceCmd(commandName = "cmd.hidden")
        void hidden(Object data) {
            calls.add("hidden");
        }

        @ServiceCmd(commandName = "cmd.fails")
        public void fails(Object data) {
            calls.add("fails");
            throw new IllegalStateException("handler fault");
        }

        public void notAnnotated(Object data) {
            calls.add("notAnnotated");
        }
    }

    @Test
    public void onlyPublicNamedHandlersRunAndTheirFaultsStayInside() {
        Handlers h = new Handlers();
        ServiceCmdDispatcher dispatcher = new ServiceCmdDispatcher();
        dispatcher.registerHandlers(h, Handlers.class);
        // A void handler is expected to make dispatch return null.
        assertNull(dispatcher.dispatch("cmd.a", "x"));
        // Expected not to reach a(): "a null" is absent from the final list.
        dispatcher.dispatch("cmd.a", null);
        dispatcher.dispatch("", "x");
        dispatcher.dispatch("cmd.hidden", "x");
        dispatcher.dispatch("notAnnotated", "x");
        // Had the exception escaped, the test would fail here, and the "a y" call after it would
        // never run.
        dispatcher.dispatch("cmd.fails", "x");
        dispatcher.dispatch("cmd.a", "y");
        assertEquals(Arrays.asList("a x", "fails", "a y"), h.calls);
    }
}
