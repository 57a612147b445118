/*
 * Checks QlinkAppInterface's process-level behaviour under Robolectric. It covers the exit timer
 * that start arms and keep locks cancel and re-arm, background and foreground notices to
 * QlinkLoyalObs observers, the dialog shown after a failed connect, and the login, logout and exit
 * broadcasts that stop the processor or end the process. Each test starts from
 * HostCalls.newProcess and the runtime it builds, and reads host-reported event ids through
 * HostCalls.events, whose expected lists grow cumulatively from the start. Process deaths are read
 * from ShadowProcess, and queued work is run by idling the main looper, the engine and the
 * sub-thread looper.
 */
package com.tencent.qlink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.text.format.Time;

import com.tencent.mobileqq.app.ThreadManager;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.service.HostCalls;
import com.tencent.qphone.base.util.MD5;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkStandardDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QlinkAppInterfaceTest {
    private QlinkAppInterface app;

    @Before
    public void setUp() throws Exception {
        HostCalls.newProcess();
        // Cleared so that a kill recorded by an earlier test cannot make wasKilled true here.
        ShadowProcess.clearKilledProcesses();
        app = HostCalls.runtime();
    }

    @After
    public void tearDown() {
        // Leaves a lock held, and an acquire cancels the exit timer (the 21 traced in
        // keepLocksCancelAndReArmTheExitTimer), so the timer is not left running after the test.
        app.getLiveManager().createLock("test").acquire();
    }

    @Test
    public void startArmsExitTimerThenSaysStarted() throws Exception {
        // Start reports 20 and then 22, in that order.
        assertEquals(Arrays.asList(20, 22), HostCalls.events(2));
    }

    @Test
    public void keepLocksCancelAndReArmTheExitTimer() throws Exception {
        HostCalls.events(2);
        QlinkLiveManager.KeepLock lock = app.getLiveManager().createLock("screen");
        lock.acquire();
        // The second acquire on a reference-counted lock adds a second hold, so the first release
        // leaves one hold and only the cancel, 21, follows the start events.
        lock.acquire();
        lock.release();
        assertEquals(Arrays.asList(20, 22, 21), HostCalls.events(3));
        // The last release drops the count to zero and re-arms the timer, which appends 20.
        lock.release();
        assertEquals(Arrays.asList(20, 22, 21, 20), HostCalls.events(4));
    }

    @Test
    public void backgroundAndForegroundReachTheScreens() {
        final List<String> seen = new ArrayList<>();
        app.getLoyalObs().addObserver(new QlinkLoyalObs.Cb() {
            @Override
            protected void onBackground() {
                seen.add("background");
            }

            @Override
            protected void onForeground() {
                seen.add("foreground");
            }
        });
        // Each switch must reach the observer once and in order, while isInBackground follows each
        // switch.
        app.onRunningBackground();
        assertTrue(app.isInBackground());
        app.onRunningForeground();
        assertFalse(app.isInBackground());
        assertEquals(Arrays.asList("background", "foreground"), seen);
    }

    @Test
    public void aFailedConnectOutsideThePagesStopsAndShowsTheSendFailure() throws Exception {
        new HostCalls().recordProcessor(app.getLogicEngine());
        // A work state is set on the observer before the failure, and the failure handling is
        // expected to leave its mState at 1.
        app.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 21, "20000", "Peer", 1, 0, false));
        app.getLogicEngine().notifyConnectFailed(5);
        // The dialog start is posted to the main looper, so the looper is drained before the
        // started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QlinkStandardDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog is expected with text type 9 and its send variant, param_send true.
        assertEquals(9, dialog.getIntExtra("str_type", 0));
        assertTrue(dialog.getBooleanExtra("param_send", false));
        assertEquals(1, app.getLoyalObs().getWorkState().mState);
    }

    @Test
    public void loginStopsTheProcessorAndLogoutEndsTheProcess() throws Exception {
        HostCalls host = new HostCalls();
        host.recordProcessor(app.getLogicEngine());
        // The login broadcast is handled on the main looper and its stop runs on the engine, so
        // both are drained before the recorded processor calls are checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mqq.intent.action.LOGIN"), "com.qidianpre.permission");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        HostCalls.idleEngine();
        assertTrue(host.processorCalls.contains("stop"));
        assertEquals(0, app.getLogicEngine().getProcessorState());
        // Login stops the processor but must leave the process alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mqq.intent.action.LOGOUT"), "com.qidianpre.permission");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The kill after logout is expected only once the sub-thread looper's clock has moved on
        // by a second.
        shadowOf(ThreadManager.getSubThreadHandler().getLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aVerifiedExitBroadcastForThisProcessEndsIt() {
        ArrayList<String> procs = new ArrayList<>(Arrays.asList(app.getApplication().getCurrentProcessName()));
        Time t = new Time();
        t.setToNow();
        // The verify source joins the action, the current year, month (Time counts months from 0,
        // hence the +1), day, hour and minute, then the process list in ArrayList's bracketed
        // toString form. The extra is the MD5 of MD5(s) followed by s.
        String s = "com.tencent.process.exit" + t.year + (t.month + 1) + t.monthDay + t.hour + t.minute + procs;
        Intent exit = new Intent("com.tencent.process.exit").putStringArrayListExtra("procNameList", procs)
                .putExtra("verify", MD5.toMD5(MD5.toMD5(s) + s));
        RuntimeEnvironment.getApplication().sendBroadcast(exit, "com.qidianpre.permission");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(ThreadManager.getSubThreadHandler().getLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
