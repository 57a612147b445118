/*
 * Robolectric tests of send-prepare against the real runtime, with the engine's processor swapped
 * for one that only records what it is asked to do. setUp installs that processor, then opens the
 * page for peer 20005 with one real file. The page connects to the peer; notifyConnected makes it
 * hand the files to the processor and open the transfer page. With no connect, 30 seconds of
 * looper time leads to the error dialog, whose resend button goes back to the send page.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkNormalSendProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

import cooperation.qlink.QlAndQQInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Send-prepare: the connection starts, and on connected the files go out; or it times out. */
@RunWith(RobolectricTestRunner.class)
public class QlinkSendPrepareActivityTest {
    /** The engine's processor: no network; it keeps what it is asked to connect to and send. */
    static class Proc extends QlinkNormalSendProcessor {
        /**
         * A blocking queue, so the test can poll with a timeout for calls made off the test
         * thread. It holds uins (Long) and SendFileInfos in arrival order.
         */
        final LinkedBlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        Proc(QlinkLogicEngine e) { super(e); }
        @Override public void connect(long uin) { calls.add(uin); }
        @Override public void onSendFileInfos(QlAndQQInterface.SendFileInfos s) { calls.add(s); }
        /**
         * The no-op stop and reset keep the session teardown away from any network.
         */
        @Override public void stop() { }
        @Override public void reset() { }
    }

    QlinkAppInterface app;
    Proc proc;
    ArrayList<String> files;
    QlinkSendPrepareActivity page;

    @Before
    public void setUp() throws Exception {
        app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
        proc = new Proc(app.getLogicEngine());
        // The engine's private processor field is replaced by reflection before the page is built,
        // so the page's connect reaches Proc.
        Field f = QlinkLogicEngine.class.getDeclaredField("processor");
        f.setAccessible(true);
        f.set(app.getLogicEngine(), proc);
        files = new ArrayList<>(Collections.singletonList(File.createTempFile("doc", ".txt").getPath()));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), QlinkSendPrepareActivity.class)
                .putExtra("_PEER_UIN_", "20005").putExtra("_PEER_NICK_", "nick").putExtra("string_from", 6)
                .putStringArrayListExtra("string_filepaths", files);
        page = Robolectric.buildActivity(QlinkSendPrepareActivity.class, start).setup().get();
    }

    @Test
    public void connectsThenSendsTheFilesAndOpensTheTransferPage() throws Exception {
        // poll waits up to 5 seconds and returns null on timeout; the boxed 20005L must equal the
        // Long the page passed.
        assertEquals(20005L, proc.calls.poll(5, TimeUnit.SECONDS));
        QlinkLoyalObs obs = app.getLoyalObs();
        // Connecting records state 21 and the peer uin in the shared work state.
        assertEquals(21, obs.getWorkState().mState);
        assertEquals("20005", obs.getWorkState().mPeerUin);

        // Once connected, the page hands the picked files to the processor.
        app.getLogicEngine().notifyConnected();
        QlAndQQInterface.SendFileInfos sent = (QlAndQQInterface.SendFileInfos) proc.calls.poll(5, TimeUnit.SECONDS);
        assertEquals("20005", sent.strUin);
        assertEquals(files.get(0), sent.infos.get(0).filePath);
        Intent trans = shadowOf(page).getNextStartedActivity();
        assertEquals(QlinkTransferActivity.class.getName(), trans.getComponent().getClassName());
        // The transfer page opens in mode 1 for the peer.
        assertEquals(1, trans.getIntExtra("_MODE_", 0));
        assertEquals("20005", trans.getStringExtra("_UIN_"));
        assertTrue(page.isFinishing());
        // A status event right after the hand-off leaves the started transfer alone.
        app.getLogicEngine().notifyConnectFailed(5);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedConnectIsLeftToThisPagesOwnDialog() {
        app.getLogicEngine().notifyConnectFailed(5);
        // Running posted tasks lets the failure dialog show before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The state holder opens no stand-alone failure dialog over this page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void timesOutToTheErrorDialogWhoseResendReopensTheSendPage() {
        // Thirty seconds of looper time with no connect reach the page's timeout.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Timing out resets the work state to state 1.
        assertEquals(1, app.getLoyalObs().getWorkState().mState);
        // The resend button is looked up by its string resource in the timeout dialog.
        assertTrue(QlinkProxyActivityTest.click(dialog.getWindow().getDecorView(), page.getString(0x7f0f1f92)));
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(QlinkSendDefaultActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(files, send.getStringArrayListExtra("string_filepaths"));
        assertTrue(page.isFinishing());
    }
}
