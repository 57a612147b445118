/*
 * Robolectric tests of QlinkProxyActivity, the entry that picks the next screen from the source
 * code in its bundle and the work state held by the app's QlinkLoyalObs. The open helper sets that
 * work state, puts the source and paths into the string_bundle extra and creates the activity, so
 * routing happens in onCreate. next then pops the started intent and checks its target class,
 * while text and click walk a dialog's view tree to read labels or press a button by its label.
 * QlinkLoyalObs is shared by all cases in a test, so each case sets its own state through open.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The host's entry: routing by source and work state, the QR scan result, and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class QlinkProxyActivityTest {
    QlinkAppInterface app;
    QlinkLoyalObs obs;
    final ArrayList<String> files = new ArrayList<>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.txt"));

    @Before
    public void setUp() {
        app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
        obs = app.getLoyalObs();
    }

    QlinkProxyActivity open(int from, int state, ArrayList<String> paths, Bundle data) {
        // The first argument is false only for state 1. The uin 20003 set here is what the
        // transfer page later receives as _UIN_.
        obs.setWorkState(new QlAndQQInterface.WorkState(state != 1, state, "20003", "peer", 1, 0, false));
        // open writes into the bundle it is given, which is why the scan cases pass clones.
        data.putInt("string_from", from);
        data.putStringArrayList("string_filepaths", paths);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QlinkProxyActivity.class).putExtra("string_bundle", data);
        return Robolectric.buildActivity(QlinkProxyActivity.class, intent).create().get();
    }

    static Intent next(QlinkProxyActivity entry, Class<?> page) {
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Concatenates the text of every TextView under v, depth first, each followed by "|", so a
     * contains check can find a label anywhere in a dialog.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void routesEachSourceAndWorkState() {
        QlinkProxyActivity entry = open(1, 1, null, new Bundle());
        assertTrue(next(entry, QlinkDefaultActivity.class).getBooleanExtra("_FIRST_ENTER_", false));
        assertTrue(entry.isFinishing());

        Intent send = next(open(7, 1, files, new Bundle()), QlinkSendDefaultActivity.class);
        assertEquals(files, send.getStringArrayListExtra("string_filepaths"));
        assertEquals(7, send.getIntExtra("string_from", 0));

        // State 22 sends even a share to the transfer page, in mode 1 with the peer taken from the
        // work state.
        Intent trans = next(open(9, 22, files, new Bundle()), QlinkTransferActivity.class);
        assertEquals(1, trans.getIntExtra("_MODE_", 0));
        assertEquals("20003", trans.getStringExtra("_UIN_"));

        // A share while the transfer page is open goes to that page.
        final Bundle[] handed = new Bundle[1];
        // The observer captures the bundle the entry hands to an open transfer page in place of
        // starting an activity.
        obs.addObserver(new QlinkLoyalObs.Cb() {
            @Override protected void onBundleChanged(Bundle data) { handed[0] = data; }
        });
        // Set only around this open, so the next case sees no transfer page and gets the dialog.
        obs.setInTransPage(true);
        entry = open(10, 23, files, new Bundle());
        obs.setInTransPage(false);
        assertEquals(3, handed[0].getInt("_PgIndex_"));
        assertEquals(files, handed[0].getStringArrayList("string_filepaths"));
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertTrue(entry.isFinishing());

        // A share from the system during a transfer asks first; confirming with no live peer resets
        // and opens the send page with the shared files.
        entry = open(10, 23, files, new Bundle());
        assertNull(shadowOf(entry).getNextStartedActivity());
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The button is found by its resource string, so the test follows the label rather than
        // the dialog layout.
        click(exit.getWindow().getDecorView(), entry.getString(0x7f0f202b));
        // State 1 shows the reset happened before the send page opened.
        assertEquals(1, obs.getWorkState().mState);
        assertEquals(files, next(entry, QlinkSendDefaultActivity.class).getStringArrayListExtra("string_filepaths"));
        assertTrue(entry.isFinishing());

        // A send that did not connect (21) is reset: home first, then the transfer page with the peer.
        entry = open(2, 21, null, new Bundle());
        Robolectric.buildActivity(QlinkTransferActivity.class, next(entry, QlinkTransferActivity.class)).create();
        next(entry, QlinkDefaultActivity.class);
        assertEquals(1, obs.getWorkState().mState);
    }

    /**
     * Presses the first TextView, depth first, whose text equals label, and returns whether a
     * click was performed.
     */
    static boolean click(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    @Test
    public void opensReceivePrepareForAScanOrShowsItsDialogs() {
        Bundle scan = new Bundle();
        scan.putString("key", "4321");
        scan.putString("peerUin", "20004");
        scan.putString("peerNick", "nick");
        scan.putString("peerOS", "2");
        scan.putString("apSSID", "QQ_ab_123");
        scan.putBoolean("fromqlink", true);
        // Each scan case passes a clone, so the string_from and paths that open adds do not leak
        // into the next case.
        Intent recv = next(open(11, 1, null, (Bundle) scan.clone()), QlinkRecvPrepareActivity.class);
        assertEquals(0, recv.getIntExtra("_DEVICE_", -1));
        // The key string "4321" arrives as the int _PAIR_KEY_.
        assertEquals(4321, recv.getIntExtra("_PAIR_KEY_", 0));
        assertEquals("QQ_ab_123", recv.getStringExtra("_SSID_"));
        assertEquals("20004", recv.getStringExtra("_PEER_UIN_"));
        assertTrue(recv.getBooleanExtra("_FROM_QLINK_START_", false));

        // An iPhone sender: this phone hosts a network named after its own uin.
        scan.putString("peerOS", "1");
        recv = next(open(11, 1, null, (Bundle) scan.clone()), QlinkRecvPrepareActivity.class);
        assertEquals(1, recv.getIntExtra("_DEVICE_", -1));
        String code = QdPandora.getDeviceCode();
        // The expected name is built from up to two characters of the device code and the encoded
        // own uin. Math.min keeps substring valid when the code is shorter than two characters.
        assertEquals("QQ_" + code.substring(0, Math.min(2, code.length())) + "_" + QlinkUtil.encodeUinKey(app.getLongAccountUin()),
                recv.getStringExtra("_SSID_"));

        // Bad scan data: the error dialog, whose button closes the entry.
        scan.putString("key", "not-a-number");
        // A key that is not a number stops routing, so no page starts and the error dialog shows.
        QlinkProxyActivity entry = open(11, 1, null, (Bundle) scan.clone());
        assertNull(shadowOf(entry).getNextStartedActivity());
        Dialog error = ShadowDialog.getLatestDialog();
        // Labels are looked up through the entry, so the check follows whatever the string
        // resources hold.
        assertTrue(text(error.getWindow().getDecorView()).contains(entry.getString(0x7f0f1ff5)));
        click(error.getWindow().getDecorView(), entry.getString(0x7f0f1f90));
        assertTrue(entry.isFinishing());

        // A scan while a transfer runs lands on the transfer page, before the scan's own busy check.
        scan.putString("key", "4321");
        // State 22 routes the scan to the transfer page even though its key is valid this time.
        next(open(11, 22, null, (Bundle) scan.clone()), QlinkTransferActivity.class);
    }
}
