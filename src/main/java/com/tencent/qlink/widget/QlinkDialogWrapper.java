/*
 * Translucent activity that shows one dialog and reports the outcome through the app's observer.
 * start packs the texts and a new id into the intent, launches this activity without animation and
 * returns the id. In onCreate the extras are read back and the dialog is built. A button click
 * then notifies listeners with code 1 and the pair (id, button type). sendDialogAction sends code
 * 2 with an id; every open wrapper gets it through dlgListener, and the one whose id matches
 * closes itself. Any dismissal finishes the activity, and onDestroy unregisters the listener.
 */
package com.tencent.qlink.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;

public class QlinkDialogWrapper extends QlinkBaseActivity {
    public static final int TYPE_LEFT = 1;
    public static final int TYPE_RIGHT = 2;

    public static final int RESULT_LEFT = 1;
    public static final int RESULT_RIGHT = 2;

    /**
     * Process-wide counter: ids start at 1 and each start call takes the next one. It resets when
     * the process restarts.
     */
    private static int nextDialogId = 1;

    private QQCustomDialog dialog;
    /**
     * -1 when the launching intent carried no id, so no id issued by start (1 and up) matches it.
     */
    private int dialogId = 0;

    /**
     * Closes this activity when the event names its own id. Other wrappers that are open at the
     * same time ignore it because their ids differ.
     */
    private QlinkLoyalObs.DlgListener dlgListener = new QlinkLoyalObs.DlgListener() {
        @Override
        public void onEvent(int dialogId) {
            if (dialogId == QlinkDialogWrapper.this.dialogId) {
                if (QlinkDialogWrapper.this.dialog != null) {
                    QlinkDialogWrapper.this.dialog.dismiss();
                    QlinkDialogWrapper.this.dialog = null;
                }
                QlinkDialogWrapper.this.finish();
                // Zero resources turn off the exit animation, matching the animation-free launch
                // in start.
                QlinkDialogWrapper.this.overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        // Registered before the dialog exists so a close request sent right after start is not
        // missed; onDestroy removes it.
        appInterface.getLoyalObs().addDlgListener(dlgListener);

        Intent intent = getIntent();
        // These keys must match the ones written in start exactly, including their spelling.
        String title = intent.getStringExtra("titleText");
        String content = intent.getStringExtra("contentText");
        String strLeftBtnText = intent.getStringExtra("strlbtnText");
        String strRightBtnText = intent.getStringExtra("strrBtnTextl");

        // Defaults to -1 when the activity was launched without going through start.
        dialogId = intent.getIntExtra("dlgId", -1);

        // finish does not stop this method, so the notify below still runs after the activity
        // begins closing; listeners receive code 1 with {dialogId, TYPE_LEFT}.
        DialogInterface.OnClickListener leftDl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                QlinkDialogWrapper.this.dialog = null;
                finish();
                QlinkDialogWrapper.this.overridePendingTransition(0, 0);

                appInterface.getLoyalObs().notifyDlgListeners(1,
                        new Object[]{Integer.valueOf(dialogId), Integer.valueOf(TYPE_LEFT)});
            }
        };
        DialogInterface.OnClickListener rightDl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                QlinkDialogWrapper.this.dialog = null;
                finish();
                QlinkDialogWrapper.this.overridePendingTransition(0, 0);

                appInterface.getLoyalObs().notifyDlgListeners(1,
                        new Object[]{Integer.valueOf(dialogId), Integer.valueOf(TYPE_RIGHT)});
            }
        };
        // A missing button text becomes an empty string, and the listener for that slot depends on
        // whether the text in the opposite slot was given.
        dialog = DialogUtil.createCustomDialog(this, 230, title, content,
                strLeftBtnText != null ? strLeftBtnText : "",
                strRightBtnText != null ? strRightBtnText : "",
                strRightBtnText != null ? leftDl : null,
                strLeftBtnText != null ? rightDl : null);
        // Back presses and dismissals from outside the buttons also finish the activity, so the
        // invisible host never outlives its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                QlinkDialogWrapper.this.dialog = null;
                finish();
                QlinkDialogWrapper.this.overridePendingTransition(0, 0);
            }
        });
        dialog.show();
    }

    /**
     * Returns -1 for a null context and otherwise the new id, which a caller passes to
     * sendDialogAction later. Null texts are left out of the intent and read back as null in
     * onCreate.
     */
    public static int start(QlinkBaseActivity context,
                            String title,
                            String content,
                            String btnLeft,
                            String btnRight) {
        if (context == null) {
            return -1;
        }

        int dialogId = nextDialogId++;
        Intent intent = new Intent(context, QlinkDialogWrapper.class);
        if (title != null) {
            intent.putExtra("titleText", title);
        }
        if (content != null) {
            intent.putExtra("contentText", content);
        }
        if (btnLeft != null) {
            intent.putExtra("strlbtnText", btnLeft);
        }
        if (btnRight != null) {
            intent.putExtra("strrBtnTextl", btnRight);
        }
        intent.putExtra("dlgId", dialogId);

        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
        return dialogId;
    }

    /**
     * Broadcasts code 2 with the id; a null app makes it a no-op.
     */
    public static void sendDialogAction(QlinkAppInterface app, int dialogId) {
        if (app == null) {
            return;
        }
        app.getLoyalObs().notifyDlgListeners(2, new Object[]{Integer.valueOf(dialogId)});
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops a destroyed activity from being reached by later events, and
        // the dismiss avoids leaving a window attached to a finished activity.
        appInterface.getLoyalObs().removeDlgListener(dlgListener);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
}
