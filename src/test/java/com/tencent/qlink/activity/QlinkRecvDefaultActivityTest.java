/*
 * Robolectric tests of the receive page, each opening it through an EngineSpy and driving it with
 * engine notifications, scanned codes, the back key and Wi-Fi changes. Checks cover the views,
 * started intents, dialogs and the engine calls the spy records as strings such as "connect[111]".
 * setUp runs before every test, so each test starts with a new spy and an already-open page. Tests
 * that reopen the page assign the new one to the field, so the text and contact helpers then read
 * the new page.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qlink.core.QlinkAutoDiscoverProcessor;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;

import cooperation.qlink.QlinkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class QlinkRecvDefaultActivityTest {
    /**
     * Created before the page is opened, so the processor the page builds during setup goes
     * through this spy.
     */
    private EngineSpy spy;
    private QlinkRecvDefaultActivity page;

    @Before
    public void setUp() throws Exception {
        spy = new EngineSpy();
        page = open();
    }

    /** Opens the receive page; its search must start an auto-discover processor. */
    private QlinkRecvDefaultActivity open() throws Exception {
        // The whole create-start-resume sequence runs inside swap, so the processor class it
        // returns is the one the page's search set up.
        final ActivityController<QlinkRecvDefaultActivity> c = Robolectric.buildActivity(QlinkRecvDefaultActivity.class);
        assertEquals(QlinkAutoDiscoverProcessor.class, spy.swap(() -> c.setup()));
        // The spy keeps each call as its name plus bracketed arguments; "start[]" is a start with
        // none.
        assertTrue(spy.called("start[]"));
        return c.get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is absent.
     */
    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first shown view tagged with ContactData for the uin, checking
     * the node before its children. A contact inside a hidden panel is never returned, because
     * isShown() is false there. For a non-ViewGroup the loop condition fails at once, so leaves
     * end the recursion.
     */
    private View contactOf(View root, long uin) {
        if (root.isShown() && root.getTag() instanceof QlinkContactsRelativeLayout.ContactData
                && ((QlinkContactsRelativeLayout.ContactData) root.getTag()).getUin() == uin) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = contactOf(((ViewGroup) root).getChildAt(i), uin);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * The set drops repeated uins and keeps no order, so the engine sees each sender once.
     */
    private void addSenders(Long... uins) {
        spy.engine.notifyUsersFound(new HashSet<>(Arrays.asList(uins)));
    }

    @Test
    public void listsSendersConnectsFirstAndTappedOne() throws Exception {
        // The first sender found is connected to without any tap.
        addSenders(111L);
        assertTrue(spy.called("connect[111]"));
        // Sender 111 is repeated, so only 222 is new; the label counts that one other sender
        // beside the connected one.
        addSenders(111L, 222L);
        assertEquals("查看附近其他发送方(1人)", text(0x7f080b74));
        page.findViewById(0x7f080215).performClick();

        page.findViewById(0x7f080b74).performClick();
        // contactOf skips hidden views, so the list must be opened by the click above or this
        // lookup returns null and the click throws.
        contactOf(page.findViewById(0x7f080213), 222L).performClick();
        assertTrue(spy.called("connect[222]"));
        assertEquals("连接中...", text(0x7f08204d));

        // After switching to 222, sender 111 still appears in the list of other senders until it
        // is lost.
        page.findViewById(0x7f080b74).performClick();
        assertNotNull(contactOf(page.findViewById(0x7f080213), 111L));
        spy.engine.notifyUsersLost(new HashSet<>(Arrays.asList(111L)));
        assertNull(contactOf(page.findViewById(0x7f080213), 111L));
    }

    @Test
    public void firstFilesFromThePeerOpenTheTransferPage() {
        addSenders(111L);
        QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
        info.setFilePath("/sdcard/a.jpg");
        spy.messages.add(new QlinkMessage(1, 111L, info, 0));
        // A copy of the spy's list is passed, so the page cannot change the list the spy keeps.
        spy.engine.notifyMessages(true, new ArrayList<>(spy.messages));

        Intent i = shadowOf(page).getNextStartedActivity();
        assertEquals(QlinkTransferActivity.class.getName(), i.getComponent().getClassName());
        // The peer uin travels as a string extra, not a long.
        assertEquals("111", i.getStringExtra("_UIN_"));
        assertTrue(i.getBooleanExtra("_RECV_MEDIAFILE_", false));
        // The receive page finishes once it hands off to the transfer page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void scannedCodeGoesToReceivePrepareByDeviceTypeOrErrorDialog() throws Exception {
        // The code carries the encoded uin and nick and pair key 4321, and leaves "o=" open so
        // each case appends its own device type and fields.
        String code = "qqf2f://qf/?u=" + QlinkHelper.encodeUin("333") + "&n=" + QlinkHelper.encodeNick("Ann") + "&k=4321&o=";
        // With o=2 and a p= hotspot name, the prepare page gets device 0 and the scanned name
        // passed through unchanged.
        page.onScanSucceed(code + "2&p=QQ_Mi_abc");
        Intent i = shadowOf(page).getNextStartedActivity();
        assertEquals(QlinkRecvPrepareActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("_DEVICE_", -1));
        assertEquals("333", i.getStringExtra("_PEER_UIN_"));
        assertEquals("QQ_Mi_abc", i.getStringExtra("_SSID_"));
        assertEquals(4321, i.getIntExtra("_PAIR_KEY_", 0));
        // This path stops the search through stopForNext with the peer uin, not through a plain
        // stop.
        assertTrue(spy.called("stopForNext[333]"));

        // A fresh page is opened, because the previous one has already started the prepare page.
        page = open();
        page.onScanSucceed(code + "1");
        i = shadowOf(page).getNextStartedActivity();
        assertEquals(1, i.getIntExtra("_DEVICE_", -1));
        // With o=1 the page builds its own SSID from at most two model characters; a model "X"
        // gives "QQ_X_" plus the key, and Math.min keeps substring in range for short names.
        String model = android.os.Build.MODEL;
        assertEquals("QQ_" + model.substring(0, Math.min(2, model.length())) + "_" + QlinkUtil.encodeUinKey(10000L),
                i.getStringExtra("_SSID_"));
        assertTrue(spy.called("stop[]"));

        page = open();
        // A code not in the qqf2f form starts nothing; only the error dialog with that string
        // resource appears.
        page.onScanSucceed("http://example.invalid/x");
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNotNull(EngineSpy.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), page.getString(0x7f0f1fe7)));
    }

    @Test
    public void backAsksWhileConnectingAndLeavesWhenIdle() throws Exception {
        // Once a sender is found the page is connecting, so back only opens a question and starts
        // nothing.
        addSenders(111L);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNull(shadowOf(page).getNextStartedActivity());
        EngineSpy.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), page.getString(0x7f0f1f90)).performClick();
        assertEquals(QlinkDefaultActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(spy.called("stop[]"));

        // A fresh page with no sender is idle, so back goes home at once without a dialog.
        page = open();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(QlinkDefaultActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiOffShowsTheNoticeWhoseLinkTurnsItOn() throws Exception {
        WifiManager wifi = (WifiManager) page.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The sleeps let real time pass before and after Wi-Fi changes; the looper idle that
        // follows runs the UI updates posted meanwhile.
        Thread.sleep(1600);
        wifi.setWifiEnabled(false);
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(0x7f080a16).getVisibility());

        // The link in the notice turns Wi-Fi back on and then hides itself.
        page.findViewById(0x7f081d0f).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(View.INVISIBLE, page.findViewById(0x7f081d0f).getVisibility());

        // Wi-Fi already off when the page opens also shows the notice.
        wifi.setWifiEnabled(false);
        page = open();
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(0x7f080a16).getVisibility());
    }
}
