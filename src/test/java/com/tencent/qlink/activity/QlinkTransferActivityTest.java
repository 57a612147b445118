/*
 * Robolectric tests of the transfer page on the real app runtime, with the engine's processor
 * replaced by Proc so that nothing reaches the network. Tests feed the page through the
 * processor's message store and engine notifications, then read the list header, rows, dialogs and
 * started intents. open() writes the shared work state before building the activity, because the
 * page reads it at start. Send-file hand-offs and stops can arrive off the test thread, so they
 * are polled with waitFor.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.adapter.QlinkTransferFilesAdapter;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkMessageStore;
import com.tencent.qlink.core.QlinkNormalSendProcessor;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkDialogWrapper;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkAgentActivity;
import cooperation.qlink.QlinkStandardDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The transfer page on the real runtime, its engine fed through a processor's message store. */
@RunWith(RobolectricTestRunner.class)
public class QlinkTransferActivityTest {
    /**
     * Resource ids for the views the tests look up, named by the view each locates.
     */
    static final String PEER = "20001";
    static final int LIST = 0x7f080b3e, STOP = 0x7f082071, ADD = 0x7f0806e1, SEND_FILES = 0x7f081ee3;
    static final int TRANSFERRING = 0x7f08232b, CONN_STATE = 0x7f08232d, COUNT = 0x7f081edb, SPEED = 0x7f08166a;
    /**
     * DIGIT0 is the first of four consecutive digit ids; the send test reads DIGIT0 to DIGIT0 + 3.
     */
    static final int DIGIT0 = 0x7f081095, ACTION = 0x7f0810ac, PROGRESS = 0x7f080a36;
    static final int ROW_STATUS = 0x7f080b46, ROW_PATH = 0x7f080b3b, ROW_SIZE = 0x7f080b47, ROW_PROGRESS = 0x7f080b24;

    /** A processor of a live session: nothing on the network; what the engine hands it is kept. */
    static class Proc extends QlinkNormalSendProcessor {
        /**
         * Guarded by its own lock, because waitFor reads it on the test thread while the page may
         * add to it elsewhere.
         */
        final List<QlAndQQInterface.SendFileInfos> sent = new ArrayList<>();
        /**
         * Volatile so the polling thread sees the write made by stop().
         */
        volatile boolean stopped;
        /**
         * The processor starts in state 5 instead of the base class's initial state.
         */
        Proc(QlinkLogicEngine e) { super(e); state = 5; }
        /**
         * Exposes the processor's message store so tests can add messages and update their status.
         */
        QlinkMessageStore store() { return getMessageStore(); }
        @Override public void onSendFileInfos(QlAndQQInterface.SendFileInfos s) { synchronized (sent) { sent.add(s); } }
        @Override public void stop() { stopped = true; }
        @Override public void reset() { }
    }

    QlinkAppInterface app;
    QlinkLoyalObs obs;
    Proc proc;

    @Before
    public void setUp() throws Exception {
        app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
        obs = app.getLoyalObs();
        proc = new Proc(app.getLogicEngine());
        // The private processor field is swapped by reflection in setUp, before any page is
        // opened.
        Field f = QlinkLogicEngine.class.getDeclaredField("processor");
        f.setAccessible(true);
        f.set(app.getLogicEngine(), proc);
    }

    /**
     * The working flag is true for every state except 1, and MODE_SEND maps to _MODE_ 1 while any
     * other mode maps to 0. Window focus is given by hand, then the looper is idled so work
     * started on focus has run before the test reads the page.
     */
    ActivityController<QlinkTransferActivity> open(int state, int mode, boolean fromSearch) {
        obs.setWorkState(new QlAndQQInterface.WorkState(state != 1, state, PEER, "Bob", mode, 0, false));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QlinkTransferActivity.class)
                .putExtra("_MODE_", mode == QlinkLoyalObs.MODE_SEND ? 1 : 0).putExtra("_UIN_", PEER)
                .putExtra("_FROM_SEARCH_PAGE_", fromSearch);
        ActivityController<QlinkTransferActivity> c = Robolectric.buildActivity(QlinkTransferActivity.class, i).setup();
        c.get().onWindowFocusChanged(true);
        idle();
        return c;
    }

    /**
     * Runs only tasks already due on the main looper; later delayed tasks stay queued.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The file name is set to the full path, and every message comes from uin 1. State and
     * progress are set after construction.
     */
    static QlinkMessage msg(long id, String path, long size, int state, int progress) {
        QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
        info.setFilePath(path);
        info.setFileName(path);
        info.setFileSize(size);
        QlinkMessage m = new QlinkMessage(id, 1L, info, 0);
        m.setState(state);
        m.setProgress(progress);
        return m;
    }

    /**
     * The list has a header view, so its adapter is a HeaderViewListAdapter and the file adapter
     * sits wrapped inside.
     */
    static HeaderViewListAdapter list(QlinkTransferActivity a) {
        return (HeaderViewListAdapter) ((ListView) a.findViewById(LIST)).getAdapter();
    }

    /**
     * Position 0 of the wrapping adapter is the header.
     */
    static View header(QlinkTransferActivity a) { return list(a).getView(0, null, null); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static boolean shown(View root, int id) { return root.findViewById(id).getVisibility() == View.VISIBLE; }

    /** The message of the dialog on top, or null when none is showing. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb, null);
        return sb.toString();
    }

    /**
     * Depth-first over the tree, checking a TextView before its children. With find set, the first
     * TextView whose text equals it is returned. With sb set, every text met is appended. Passing
     * null for sb only searches, and the method returns null when nothing matches.
     */
    static View collect(View v, StringBuilder sb, String find) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (find != null && find.equals(t)) return v;
            if (sb != null) sb.append(t).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = collect(((ViewGroup) v).getChildAt(i), sb, find);
                if (r != null) return r;
            }
        }
        return null;
    }

    static void click(Dialog d, String button) {
        // Throws NullPointerException if no TextView has the button text, which fails the test;
        // idling then runs the click's posted work.
        collect(d.getWindow().getDecorView(), null, button).performClick();
        idle();
    }

    String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    @Test
    public void sendPageShowsEachFileTotalsAndStates_andStopAsksThenStops() {
        // State 22 in send mode shows the connection state in the header, not the transfer panel.
        QlinkTransferActivity a = open(22, QlinkLoyalObs.MODE_SEND, false).get();
        View h = header(a);
        assertTrue(shown(h, CONN_STATE));
        assertFalse(shown(h, TRANSFERRING));

        QlinkMessageStore store = proc.store();
        // Sum 5 MiB and average speed 1 MiB; the header shows the speed through formatSizeInMb.
        store.setSumSize(5L << 20);
        store.onTransferStarted();
        store.setAveSpeed(1 << 20);
        // a.txt is 1 MiB at state 112 with 42% done; b.txt is 9 MiB at state 101.
        store.addMessages(new ArrayList<>(Arrays.asList(msg(1, "/sdcard/a.txt", 1L << 20, 112, 42),
                msg(2, "/sdcard/b.txt", 9L << 20, 101, 0))));
        idle();

        QlinkTransferFilesAdapter ad = (QlinkTransferFilesAdapter) list(a).getWrappedAdapter();
        assertEquals(2, ad.getCount());
        // The second message added sits at position 0 and the first at position 1.
        View row = ad.getView(1, null, null);
        assertEquals("/sdcard/a.txt", text(row, ROW_PATH));
        assertEquals(QlinkUtil.formatFileSize(1L << 20), text(row, ROW_SIZE));
        assertEquals("42%", text(row, ROW_STATUS));
        assertEquals(str(0x7f0f1ff7), text(ad.getView(0, null, null), ROW_STATUS));
        assertTrue(shown(h, TRANSFERRING));
        assertFalse(shown(h, CONN_STATE));
        // Neither message is done, so the count is (0/2).
        assertEquals("(0/2)", text(h, COUNT));
        assertEquals(QlinkUtil.formatSizeInMb(1 << 20), text(h, SPEED));
        assertEquals(50, ((android.widget.ProgressBar) h.findViewById(PROGRESS)).getProgress());
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) digits.append(h.findViewById(DIGIT0 + i).getContentDescription());
        assertEquals("5.00", digits.toString());
        assertEquals(str(0x7f0f1fce), text(h, ACTION));
        // Moving message 1 to state 103 counts it as done, giving (1/2).
        store.updateSendStatus(1, 103);
        idle();
        assertEquals("(1/2)", text(h, COUNT));

        // While the stop question is open the button shows another label; confirming sets state 1
        // and a third label.
        a.findViewById(STOP).performClick();
        assertEquals(str(0x7f0f2045), text(a.getWindow().getDecorView(), STOP));
        assertTrue(dialogText().contains(str(0x7f0f1f96)));
        click(ShadowDialog.getLatestDialog(), str(0x7f0f1f90));
        assertEquals(1, obs.getWorkState().mState);
        assertEquals(str(0x7f0f1f82), text(a.getWindow().getDecorView(), STOP));
        // The processor's stop can come after the click returns, so it is polled.
        waitFor(() -> proc.stopped);
    }

    interface Cond { boolean ok(); }

    /**
     * Busy-waits in 10 ms steps until the condition holds, failing with "timed out" after five
     * seconds by nanoTime. An interrupt becomes an AssertionError.
     */
    static void waitFor(Cond c) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!c.ok()) {
            assertTrue("timed out", System.nanoTime() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Test
    public void addFilesWhileConnected_sendsThePickedFilesAfterTheWrapperConfirms() {
        QlinkTransferActivity a = open(22, QlinkLoyalObs.MODE_SEND, false).get();
        // While connected, Add sets the select-file-over flag and opens no dialog.
        a.findViewById(ADD).performClick();
        assertTrue(obs.isSelectFileOver());
        assertNull(dialogText());

        Bundle picked = new Bundle();
        // Picked files come back as a bundle through the state holder, with page index 3 and the
        // paths.
        picked.putInt("_PgIndex_", 3);
        picked.putStringArrayList("string_filepaths", new ArrayList<>(Arrays.asList("/sdcard/c.txt")));
        obs.notifyBundle(picked);
        idle();
        Intent wrapper = shadowOf(a).getNextStartedActivity();
        assertEquals(QlinkDialogWrapper.class.getName(), wrapper.getComponent().getClassName());
        // Robolectric does not launch started activities, so the wrapper is built from the intent
        // to show its confirm dialog.
        Robolectric.buildActivity(QlinkDialogWrapper.class, wrapper).setup();
        click(ShadowDialog.getLatestDialog(), str(0x7f0f202b));
        waitFor(() -> { synchronized (proc.sent) { return proc.sent.size() == 1; } });
        assertEquals(PEER, proc.sent.get(0).strUin);
        assertEquals("/sdcard/c.txt", proc.sent.get(0).infos.get(0).filePath);
    }

    @Test
    public void receivedFileOpens_andPickedFilesGoToANewSendOnceIdle() {
        // State 23 in receive mode.
        QlinkTransferActivity a = open(23, QlinkLoyalObs.MODE_RECEIVE, false).get();
        // A message at state 103 with 100% done shows the finished status.
        proc.store().addMessages(new ArrayList<>(Arrays.asList(msg(7, "/sdcard/r.txt", 10, 103, 100))));
        idle();
        QlinkTransferFilesAdapter ad = (QlinkTransferFilesAdapter) list(a).getWrappedAdapter();
        View row = ad.getView(0, null, null);
        assertEquals(str(0x7f0f1fcc), text(row, ROW_STATUS));
        // Tapping a finished row opens the agent activity with the message id 7 as its session id.
        row.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(QlinkAgentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7L, open.getLongExtra("param.sessionid", 0));

        a.findViewById(SEND_FILES).performClick();
        Intent data = new Intent().putStringArrayListExtra("string_filepaths", new ArrayList<>(Arrays.asList("/sdcard/s.txt")));
        // Request code 106 with result 666 delivers the picked paths to the page.
        a.onActivityResult(106, 666, data);
        // After one second, with no transfer running, the picks open a new send page with
        // string_from 12, and the page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(QlinkSendDefaultActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(12, send.getIntExtra("string_from", 0));
        assertEquals(Arrays.asList("/sdcard/s.txt"), send.getStringArrayListExtra("string_filepaths"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickedFilesWhileReceivingAskFirst_andTheQuestionComesBackAfterBack() {
        QlinkTransferActivity a = open(23, QlinkLoyalObs.MODE_RECEIVE, false).get();
        // A message at state 112 with 5% done keeps a receive running.
        proc.store().addMessages(new ArrayList<>(Arrays.asList(msg(8, "/sdcard/r.txt", 10, 112, 5))));
        idle();
        Intent data = new Intent().putStringArrayListExtra("string_filepaths", new ArrayList<>(Arrays.asList("/sdcard/s.txt")));
        // Two passes: each time the picks raise a question naming the peer, and cancelling it does
        // not stop the next pass from asking.
        for (int i = 0; i < 2; i++) {
            a.onActivityResult(106, 666, data);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue("asked again", d != null && d.isShowing());
            assertTrue(dialogText().contains("Bob"));
            d.cancel();
            idle();
            // Resetting the dialog shadows makes the next pass's latest dialog its own.
            ShadowDialog.reset();
        }
        // Cancelling both questions started nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void disconnectBusyAndFailedEachShowTheirDialog() {
        // States 33 and 32 each show their own dialog as soon as the page opens; each page is
        // destroyed before the next opens.
        ActivityController<QlinkTransferActivity> c = open(33, QlinkLoyalObs.MODE_SEND, false);
        assertTrue(dialogText().contains(str(0x7f0f202d)));
        c.pause().stop().destroy();
        c = open(32, QlinkLoyalObs.MODE_SEND, true);
        assertTrue(dialogText().contains(str(0x7f0f1f81)));
        c.pause().stop().destroy();

        c = open(22, QlinkLoyalObs.MODE_SEND, false);
        // A disconnect for this peer's uin shows the disconnect dialog.
        app.getLogicEngine().notifyDisconnected(Long.parseLong(PEER));
        idle();
        assertTrue(dialogText().contains(str(0x7f0f1fde)));
        c.pause().stop().destroy();

        QlinkTransferActivity a = open(22, QlinkLoyalObs.MODE_SEND, false).get();
        // A busy peer shows its dialog, whose confirm button goes home.
        app.getLogicEngine().notifyPeerBusy();
        idle();
        assertTrue(dialogText().contains(str(0x7f0f1fef)));
        click(ShadowDialog.getLatestDialog(), str(0x7f0f1f90));
        assertEquals(QlinkDefaultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeGuideAndAlbumTipShowAtMostTheirCounts() {
        // Both counts persist in shared preferences across the four opens in this loop.
        QlinkSharedPref pref = QlinkSharedPref.getInstance();
        obs.setInQlinkPage(true);
        for (int i = 0; i < 4; i++) {
            int guides = pref.getRecvStoreGuideCount(), tips = pref.getSaveToAlbumCount();
            obs.setNeedPromptSavaToAlbum(true);
            ActivityController<QlinkTransferActivity> c = open(23, QlinkLoyalObs.MODE_RECEIVE, false);
            proc.store().addMessages(new ArrayList<>(Arrays.asList(msg(10 + i, "/sdcard/p" + i + ".jpg", 10, 112, 0))));
            idle();
            // An image message in progress raises the album tip count, capped at 3; starting from
            // 0 the passes give 1, 2, 3, 3.
            assertEquals(Math.min(tips + 1, 3), pref.getSaveToAlbumCount());
            proc.store().updateSendStatus(10 + i, 103);
            idle();
            // Finishing the message raises the store-guide count, also capped at 3; its dialog
            // shows only while the count before the pass was under 3.
            assertEquals(Math.min(guides + 1, 3), pref.getRecvStoreGuideCount());
            assertEquals(guides < 3, ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.reset();
            c.pause().stop().destroy();
        }
    }

    @Test
    public void leavingOffersToAddTheNewPeerOnce() {
        for (int i = 0; i < 2; i++) {
            // State 31 in receive mode, left through onBackEvent.
            QlinkTransferActivity a = open(31, QlinkLoyalObs.MODE_RECEIVE, false).get();
            a.onBackEvent();
            Intent next = shadowOf(a).getNextStartedActivity();
            // Only the first pass starts the standard dialog with the peer as _ADD_UIN_; both
            // passes finish the page.
            assertEquals(i == 0, next != null && QlinkStandardDialogActivity.class.getName().equals(next.getComponent().getClassName()));
            if (i == 0) assertEquals(PEER, next.getStringExtra("_ADD_UIN_"));
            assertTrue(a.isFinishing());
        }
    }
}
