/*
 * Robolectric tests of the home screen's routing. Each case builds a fresh QlinkDefaultActivity,
 * drives a click or a picker result, and reads the next started intent from the shadow to check
 * the target page and its extras. A multi-file result starts the send page only after the main
 * looper is advanced 900 ms, while a single-file result starts it at once. An add-peer extra in
 * the launch intent makes a dialog show on window focus.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.qlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The home screen: the picked files go to the send page; receive opens the receive page. */
@RunWith(RobolectricTestRunner.class)
public class QlinkDefaultActivityTest {

    @Test
    public void pickedFilesOpenTheSendPageAndReceiveOpensTheReceivePage() {
        QlinkDefaultActivity home = Robolectric.buildActivity(QlinkDefaultActivity.class).setup().get();
        home.findViewById(R.id.send_qlink_layout).performClick();
        // The host's picker answers with the chosen paths; the send page follows 900 ms later.
        ArrayList<String> files = new ArrayList<>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.mp4"));
        home.onActivityResult(106, Activity.RESULT_OK, new Intent().putStringArrayListExtra("string_filepaths", files));
        // Nothing is started before the looper moves, which shows the send page waits on the
        // delay.
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(QlinkSendDefaultActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(files, send.getStringArrayListExtra("string_filepaths"));
        // The send page learns the source through string_from: 2 for this multi-file pick, 6 for
        // the single file below.
        assertEquals(2, send.getIntExtra("string_from", 0));
        assertTrue(send.getBooleanExtra("_FROM_QLINK_START_", false));
        assertTrue(home.isFinishing());

        // A single file picked (result 10) goes at once.
        home = Robolectric.buildActivity(QlinkDefaultActivity.class).setup().get();
        // Request 108 with result code 10 carries one path under _FILE_PATH_, and the send page
        // gets it wrapped in a one-element list.
        home.onActivityResult(108, 10, new Intent().putExtra("_FILE_PATH_", "/sdcard/c.pdf"));
        send = shadowOf(home).getNextStartedActivity();
        assertEquals(Arrays.asList("/sdcard/c.pdf"), send.getStringArrayListExtra("string_filepaths"));
        assertEquals(6, send.getIntExtra("string_from", 0));

        home = Robolectric.buildActivity(QlinkDefaultActivity.class).setup().get();
        // Receive needs no picker, so its page is started straight from the click.
        home.findViewById(R.id.recv_qlink_layout).performClick();
        assertEquals(QlinkRecvDefaultActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void peerToAddIsOfferedOnFocus() {
        Intent intent = new Intent().putExtra("_ADD_UIN_", "20005").putExtra("_ADD_UIN_NICK_", "Bob");
        QlinkDefaultActivity home = Robolectric.buildActivity(QlinkDefaultActivity.class, intent).setup().get();
        home.onWindowFocusChanged(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
