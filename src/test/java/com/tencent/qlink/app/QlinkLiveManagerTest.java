/*
 * Checks QlinkLiveManager's exit timer against its keep locks. A cancel is reported only when a
 * timer is running, and the timer re-arms only once no lock is held. A lock that is not
 * reference-counted counts as one hold however often it is acquired.
 */
package com.tencent.qlink.app;

import static org.junit.Assert.assertEquals;

import com.tencent.qlink.service.HostCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QlinkLiveManagerTest {
    private QlinkLiveManager manager;
    private QlinkLiveManager.KeepLock keep;

    @Before
    public void setUp() throws Exception {
        HostCalls.newProcess();
        QlinkAppInterface app = HostCalls.runtime();
        // Consumes the two events from the runtime's own start, then a second newProcess lets the
        // expected lists begin with this separate manager's events.
        HostCalls.events(2);
        HostCalls.newProcess();
        manager = new QlinkLiveManager(app);
        keep = manager.createLock("keep");
    }

    @After
    public void tearDown() {
        // Leaves the keep lock held at the end so that the exit timer is cancelled rather than
        // left running.
        keep.acquire();
    }

    @Test
    public void onlyCancellingARunningTimerIsReported() throws Exception {
        QlinkLiveManager.KeepLock a = manager.createLock("a");
        a.acquire();
        a.release();
        a.release();
        // Nothing was started, so the acquire has no running timer to cancel and reports nothing;
        // the first event is the arm, 20, from the release.
        assertEquals(Collections.singletonList(20), HostCalls.events(1));
    }

    @Test
    public void theTimerIsReArmedOnlyWhenTheLastLockGoes() throws Exception {
        QlinkLiveManager.KeepLock once = manager.createLock("once");
        once.setRefCounted(false);
        // start arms (20) and keep's acquire cancels (21). once, which is not reference-counted,
        // is freed by its single release despite two acquires. The timer re-arms (20) only when
        // keep, the last holder, releases.
        manager.start();
        keep.acquire();
        once.acquire();
        once.acquire();
        once.release();
        keep.release();
        assertEquals(Arrays.asList(20, 21, 20), HostCalls.events(3));
    }
}
