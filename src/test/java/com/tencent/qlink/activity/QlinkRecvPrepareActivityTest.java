/*
 * Robolectric tests of the receive-prepare page, opened with the extras the receive page sends.
 * The device extra selects the processor: 1 builds the iOS receiver, which creates the hotspot,
 * and 0 builds the Android receiver. Tests drive the page with engine notifications, looper time
 * and the back key, then check the engine calls the spy records, the started intents and the
 * dialogs. Deadline tests advance the main looper by exact seconds to pin each timeout.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.example.qlink.R;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkRecvFromAndroidProcessor;
import com.tencent.qlink.core.QlinkRecvFromIosProcessor;
import com.tencent.qlink.widget.QlinkRecvIosGuideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QlinkRecvPrepareActivityTest {
    /**
     * JUnit builds a new test instance for every test method, so each test has its own spy and
     * recorded calls.
     */
    private final EngineSpy spy = new EngineSpy();
    private QlinkRecvPrepareActivity page;

    /** Opens receive-prepare as the receive page does; returns the processor class the engine was given. */
    private Class<?> open(int device, boolean fromStart) throws Exception {
        // _FROM_QLINK_START_ is the only extra that varies besides the device; the joiner test
        // checks that it is carried on to the transfer page.
        Intent intent = new Intent(spy.app.getApp(), QlinkRecvPrepareActivity.class)
                .putExtra("_DEVICE_", device).putExtra("_PEER_UIN_", "222").putExtra("_PEER_NICK_", "Bob")
                .putExtra("_SSID_", "QQ_Mi_xyz").putExtra("_PAIR_KEY_", 1234).putExtra("_FROM_QLINK_START_", fromStart);
        final ActivityController<QlinkRecvPrepareActivity> c = Robolectric.buildActivity(QlinkRecvPrepareActivity.class, intent);
        Class<?> made = spy.swap(() -> c.setup());
        page = c.get();
        return made;
    }

    /**
     * Searches only the most recent dialog, so a lookup after a newer dialog opens cannot find
     * text in an older one.
     */
    private static View inLatestDialog(String text) {
        return EngineSpy.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void hostCreatesTheHotspotAndShowsItsNameToTheIphone() throws Exception {
        // The pair key and SSID are given to the processor before it starts.
        assertEquals(QlinkRecvFromIosProcessor.class, open(1, false));
        assertTrue(spy.called("setPairKey[1234]"));
        assertTrue(spy.called("setSsid[QQ_Mi_xyz]"));
        assertTrue(spy.called("start[]"));

        // A successful Wi-Fi result with the hotspot name shows that name in the sub-tip label.
        spy.engine.notifyWifiResult(true, "QQ_Mi_xyz", 0);
        TextView ssid = page.findViewById(R.id.sub_tip_label);
        assertEquals("QQ_Mi_xyz", ssid.getText().toString());
        assertEquals(View.VISIBLE, ssid.getVisibility());

        // The guide dialog for the iPhone appears after one second of looper time and repeats the
        // hotspot name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof QlinkRecvIosGuideDialog && guide.isShowing());
        assertNotNull(inLatestDialog("QQ_Mi_xyz"));
    }

    @Test
    public void startsReplacedBeforeTheEngineRanThemAreSkipped() throws Exception {
        // Three starts run back to back inside one swap before the engine runs any of them.
        spy.swap(() -> {
            spy.engine.startForSend(1, "old");
            spy.engine.startForAutoDiscover();
            spy.engine.startForRecvFromIos(1234, "QQ_Mi_xyz");
        });
        assertTrue(spy.called("setSsid[QQ_Mi_xyz]"));
        // The first recorded call is the iOS setup, so nothing from the replaced send or
        // auto-discover starts reached the spy.
        assertEquals("setPairKey[1234]", spy.calls.get(0));
    }

    @Test
    public void joinerOpensTheTransferPageOnTheFirstFiles() throws Exception {
        // Device 0 gives the Android receiver.
        assertEquals(QlinkRecvFromAndroidProcessor.class, open(0, true));
        QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
        info.setFilePath("/sdcard/a.txt");
        spy.messages.add(new QlinkMessage(1, 222L, info, 0));
        spy.engine.notifyMessages(true, new ArrayList<>(spy.messages));

        Intent i = shadowOf(page).getNextStartedActivity();
        assertEquals(QlinkTransferActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("222", i.getStringExtra("_UIN_"));
        assertTrue(i.getBooleanExtra("_FROM_QLINK_START_", false));
        // A default of true makes the check fail if the extra is missing, so the extra must be
        // present and false.
        assertFalse(i.getBooleanExtra("_RECV_MEDIAFILE_", true));
        assertTrue(page.isFinishing());
        // Even 100 seconds after the hand-off no stop is recorded, so the connect deadline no
        // longer fires once the transfer page opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(spy.calls.contains("stop[]"));
    }

    @Test
    public void connectingTimesOutToItsDialog() throws Exception {
        open(1, false);
        // The iOS deadline is exactly 180 seconds: nothing stops at 179, and the next second stops
        // the session and shows the timeout dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertFalse(spy.calls.contains("stop[]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(spy.called("stop[]"));
        assertNotNull(inLatestDialog(page.getString(R.string.qlink_connect_timeout)));

        open(0, false);
        // The Android receiver's deadline is 90 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(spy.called("stop[]"));
        // The dialog's receive-again button returns to the receive page.
        inLatestDialog(page.getString(R.string.qlink_recv_again)).performClick();
        assertEquals(QlinkRecvDefaultActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A failure before the deadline stops the timer, so its dialog stays.
        open(0, false);
        spy.engine.notifyConnectFailed(5);
        Dialog error = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // The same dialog is still the latest after 90 seconds, so no timeout dialog replaced the
        // failure dialog.
        assertSame(error, ShadowDialog.getLatestDialog());
        assertTrue(error.isShowing());
    }

    @Test
    public void backAsksBeforeItStopsTheSession() throws Exception {
        open(0, true);
        // While the session is connecting, back only asks and nothing stops until the confirm
        // button is pressed.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(spy.calls.contains("stop[]"));
        inLatestDialog(page.getString(R.string.btn_confirm)).performClick();
        assertTrue(spy.called("stop[]"));
        assertEquals(QlinkDefaultActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        open(0, false);
        // After a connect failure, back stops the session and finishes the page directly.
        spy.engine.notifyConnectFailed(5);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(spy.called("stop[]"));
        assertTrue(page.isFinishing());
    }
}
