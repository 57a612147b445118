/*
 * Checks QlinkContactMgr through a recording processor proxy. Discovered users expire when they
 * are not seen again, while put contacts stay. A sync against a scan reports the users gone and
 * the new ones to the processor as onUsersGone and onUsersCome calls, each carrying a set of uins.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.qlink.engine.QlinkLogicEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QlinkContactMgrTest {
    private final ProcessorCalls calls = new ProcessorCalls();
    private final QlinkContactMgr contacts = new QlinkContactMgr(calls.processor);
    private final int ip = QlinkNetworkUtil.ipToInt("127.0.0.2");

    @Test
    public void discoveredUsersExpireWhenNotSeenAgain() throws Exception {
        int timeout = QlinkLogicEngine.CONNECT_TIMEOUT_MS;
        // Expiry follows this static timeout, so it is shortened to 100 ms and restored in finally
        // to keep other tests on the default.
        QlinkLogicEngine.CONNECT_TIMEOUT_MS = 100;
        try {
            contacts.putContact(1L, ip, (short) 9001, "connected", (short) 9000);
            contacts.addDiscoveredContact(2L, ip, (short) 9001, "found", (short) 9000);
            // A wait of 0 means onUsersCome must already be recorded when addDiscoveredContact
            // returns.
            assertEquals(Collections.singleton(2L), calls.await("onUsersCome", 0)[0]);
            Object[] gone;
            // Expiry passes may report an empty gone set before uin 2 times out, so empty reports
            // are skipped. A null after 5 s ends the loop, and the next line then fails.
            do {
                gone = calls.await("onUsersGone", 5000);
            } while (gone != null && ((Set<?>) gone[0]).isEmpty());
            assertEquals(Collections.singleton(2L), gone[0]);
            assertFalse(contacts.containsContact(2L));
            // Uin 1 was put rather than discovered, so it outlives the timeout.
            assertTrue(contacts.containsContact(1L));
        } finally {
            QlinkLogicEngine.CONNECT_TIMEOUT_MS = timeout;
            contacts.clear();
        }
    }

    @Test
    public void syncReportsUsersGoneAndNew() throws Exception {
        contacts.putContact(1L, ip, (short) 9001, "a", (short) 9000);
        contacts.putContact(2L, ip, (short) 9001, "b", (short) 9000);
        Map<Long, String> scanned = new HashMap<>();
        scanned.put(2L, "QQ_bb_2");
        scanned.put(3L, "QQ_cc_3");
        // With 1 and 2 known and 2 and 3 scanned, 1 is reported gone and 3 new, while 2 is kept,
        // which leaves a count of 2. The new contact's name is its scanned value.
        contacts.syncContacts(scanned);
        assertEquals(Collections.singleton(1L), calls.await("onUsersGone", 0)[0]);
        assertEquals(Collections.singleton(3L), calls.await("onUsersCome", 0)[0]);
        assertEquals("QQ_cc_3", contacts.getName(3L));
        assertEquals(2, contacts.getCount());
    }
}
