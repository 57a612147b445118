/*
 * Robolectric test of the send page with native graphics, so the QR bitmap holds real pixels.
 * ZXing reads the bitmap back into its URL. The first test checks the URL fields, the work state,
 * the mode switch, retry and a receiver joining. The second test checks that back asks, then stops
 * the session and goes home. Both reach the real app runtime, through BaseApplicationImpl, for the
 * logic engine and the state holder.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.example.qlink.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.util.QlinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The send page: its QR code, the two modes, retry, and a receiver joining. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QlinkSendDefaultActivityTest {

    /**
     * Copies the bitmap's ARGB pixels into an array and turns them into a luminance source,
     * binarised by HybridBinarizer. The PURE_BARCODE hint tells the reader the image holds only
     * the code, with no search for it. The call throws if no code is found, and throws
     * ClassCastException if the drawable is not a BitmapDrawable.
     */
    static String decode(ImageView view) throws Exception {
        Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px))), hints).getText();
    }

    @Test
    public void showsSessionQrCodeSwitchesModesRetriesAndOpensPrepareOnJoin() throws Exception {
        QlinkAppInterface app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
        // A real temp file, so the path handed to the page exists on disk.
        File file = File.createTempFile("photo", ".jpg");
        ArrayList<String> files = new ArrayList<>(Collections.singletonList(file.getPath()));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), QlinkSendDefaultActivity.class)
                .putStringArrayListExtra("string_filepaths", files).putExtra("string_from", 6);
        QlinkSendDefaultActivity page = Robolectric.buildActivity(QlinkSendDefaultActivity.class, start).setup().get();
        // Runs main-looper tasks due within 600 ms; the QR image is drawn by then.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        ImageView qr = page.findViewById(R.id.qrcode);
        // matches() must cover the whole URL. It requires the i, u and n fields, o=2, a numeric k
        // captured as group 1, and a p hotspot name ending in the account's uin key.
        Matcher url = Pattern.compile("qqf2f://qf/\\?i=.+&u=.+&n=.+&o=2&k=(\\d+)&p=QQ_.{1,2}_"
                + QlinkUtil.encodeUinKey(app.getLongAccountUin())).matcher(decode(qr));
        assertTrue(url.matches());
        int key = Integer.parseInt(url.group(1));
        // The pair key lies strictly between 0 and 9999.
        assertTrue(key > 0 && key < 9999);
        assertTrue(app.getLoyalObs().getWorkState().mWorking);
        assertEquals(1, app.getLoyalObs().getWorkState().mMode);

        // Opens in contact mode; the QR mode shows the code's panel and hides the receivers.
        View pending = page.findViewById(R.id.qlink_contact_pending_panel), right = page.findViewById(R.id.qlink_send_right_panel);
        assertEquals(View.GONE, pending.getVisibility());
        page.findViewById(R.id.qlink_change_mode_button1).performClick();
        assertEquals(View.VISIBLE, pending.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        page.findViewById(R.id.qlink_change_mode_button2).performClick();
        assertEquals(View.GONE, pending.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        // Retry draws a new session's code.
        Bitmap first = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        page.findViewById(R.id.retry_retry).performClick();
        assertNotSame(first, ((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertTrue(decode(qr).startsWith("qqf2f://qf/?i="));

        // A receiver that joins opens send-prepare with the files.
        app.getLogicEngine().notifyUsersFound(Collections.singleton(20002L));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(QlinkSendPrepareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20002", next.getStringExtra("_PEER_UIN_"));
        // The same file list the send page got is forwarded unchanged.
        assertEquals(files, next.getStringArrayListExtra("string_filepaths"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void backDuringTheSessionAsksThenStopsItAndGoesHome() {
        QlinkAppInterface app = (QlinkAppInterface) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getRuntime();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), QlinkSendDefaultActivity.class)
                .putStringArrayListExtra("string_filepaths", new ArrayList<String>()).putExtra("_FROM_QLINK_START_", true);
        QlinkSendDefaultActivity page = Robolectric.buildActivity(QlinkSendDefaultActivity.class, start).setup().get();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        Dialog exit = ShadowDialog.getLatestDialog();
        // The stop-exit button must be found in the exit dialog for the assertion to pass.
        assertTrue(QlinkProxyActivityTest.click(exit.getWindow().getDecorView(), page.getString(R.string.qlink_exit_stop)));
        // Confirming the exit clears the working flag in the state holder.
        assertFalse(app.getLoyalObs().getWorkState().mWorking);
        assertEquals(QlinkDefaultActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
