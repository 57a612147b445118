/*
 * Exercises the plug-in's widgets under Robolectric. It covers QlinkDialogWrapper's clicks and
 * closes as the DlgListener hears them, the ring animation's message loop, the contact layout's
 * five slots, and the guide and checkbox dialogs. Views are located by text through find() or by
 * resource id. The main looper is idled after each click or detach so posted work has run before
 * assertions.
 */
package com.tencent.qlink.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.qlink.R;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QlinkWidgetsTest {

    /**
     * Depth-first search of the view tree. It returns the first TextView whose text equals the
     * given string, or null when none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Builds the wrapper activity through setup() with titles, button labels and a dialog id as
     * intent extras; each test dialog shows "Yes" and "No".
     */
    static QlinkDialogWrapper wrapper(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QlinkDialogWrapper.class)
                .putExtra("titleText", "T").putExtra("contentText", "C")
                .putExtra("strlbtnText", "No").putExtra("strrBtnTextl", "Yes").putExtra("dlgId", id);
        return Robolectric.buildActivity(QlinkDialogWrapper.class, i).setup().get();
    }

    @Test
    public void dialogWrapperClicksComeBackThroughDlgListener_andACloseReachesOnlyItsId() {
        QlinkAppInterface app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
        final List<String> heard = new ArrayList<>();
        app.getLoyalObs().addDlgListener(new QlinkLoyalObs.DlgListener() {
            @Override
            protected void onEventPair(int id, int button) { heard.add(id + ":" + button); }
        });
        // n = 0 clicks "Yes" on dialog 5 and n = 1 clicks "No" on dialog 6. The listener is
        // expected to hear button 1 for "Yes" and 2 for "No", giving "5:1" and "6:2".
        String[] labels = {"Yes", "No"};
        for (int n = 0; n < 2; n++) {
            QlinkDialogWrapper w = wrapper(5 + n);
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), labels[n]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(w.isFinishing());
        }
        assertEquals(List.of("5:1", "6:2"), heard);

        QlinkDialogWrapper seven = wrapper(7);
        QlinkDialogWrapper eight = wrapper(8);
        // Closing by id 7 must finish only the wrapper with that id and must not reach the
        // DlgListener, so heard stays at two entries.
        QlinkDialogWrapper.sendDialogAction(app, 7);
        assertTrue(seven.isFinishing());
        assertFalse(eight.isFinishing());
        assertEquals(2, heard.size());
    }

    @Test
    public void ringAnimationStopsWhenItsViewLeavesTheWindow() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        QlinkCommonAnim anim = new QlinkCommonAnim(a);
        a.setContentView(anim);
        anim.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(anim.handler.hasMessages(QlinkCommonAnim.MSG_CYCLE));
        ((ViewGroup) anim.getParent()).removeView(anim);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(anim.handler.hasMessages(QlinkCommonAnim.MSG_CYCLE));
    }

    @Test
    public void contactsTakeTheirSlotsAndCloseRanksOnRemoval() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        QlinkContactsRelativeLayout layout = new QlinkContactsRelativeLayout(a);
        for (long uin = 1; uin <= 5; uin++) {
            QlinkContactsRelativeLayout.ContactData c = new QlinkContactsRelativeLayout.ContactData();
            c.setUin(uin);
            c.setNick("n" + uin);
            layout.showContact(c);
            layout.showContact(c);
        }
        // one contact sits in the middle; the second moves it aside; a fifth finds no room
        assertEquals("-,1,2,3,4", slots(layout));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.fl_contact_tip_tv).getVisibility());
        layout.removeContact(2);
        // Removing uin 2 frees the third slot. Contact 4 moves in from the fifth, so "-,1,2,3,4"
        // becomes "-,1,4,3,-".
        assertEquals("-,1,4,3,-", slots(layout));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.fl_contact_tip_tv_sub).getVisibility());
        layout.removeContact(1);
        layout.removeContact(3);
        // With only contact 4 left, it moves to the first slot and all others are hidden.
        assertEquals("4,-,-,-,-", slots(layout));
    }

    /**
     * Renders the five slots in id order as a comma-joined string, with "-" for any slot that is
     * not visible. A visible slot must carry a ContactData tag; a hidden slot's tag is never read.
     */
    static String slots(View layout) {
        int[] ids = {R.id.fl_contact_view_1, R.id.fl_contact_view_2, R.id.fl_contact_view_3,
                R.id.fl_contact_view_4, R.id.fl_contact_view_5};
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            View v = layout.findViewById(id);
            QlinkContactsRelativeLayout.ContactData c = (QlinkContactsRelativeLayout.ContactData) v.getTag();
            sb.append(sb.length() > 0 ? "," : "").append(v.getVisibility() == View.VISIBLE ? String.valueOf(c.getUin()) : "-");
        }
        return sb.toString();
    }

    @Test
    public void guideDialogsConfirmOnceThenClose() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> which = new ArrayList<>();
        Dialog store = QlinkRecvStoreGuideDialog.create(a, (d, w) -> which.add(w));
        Dialog ios = QlinkRecvIosGuideDialog.create(a, "http://127.0.0.1/x", (d, w) -> which.add(w));
        for (Dialog d : new Dialog[]{store, ios}) {
            d.show();
            d.findViewById(R.id.dialog_confirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
        }
        assertEquals(List.of(1, 1), which);
        assertEquals("http://127.0.0.1/x", ((TextView) ios.findViewById(R.id.recv_ios_send_link)).getText().toString());

        QlinkCustomWithCheckBoxDialog box = QlinkCustomWithCheckBoxDialog.create(a);
        assertFalse(box.isCheckBoxChecked());
        box.findViewById(R.id.customdialog_checkbox).performClick();
        assertTrue(box.isCheckBoxChecked());
    }
}
