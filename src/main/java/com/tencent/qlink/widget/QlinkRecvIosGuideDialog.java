/*
 * Dialog with a confirm view and a message view that shows the given address. create applies the
 * dialog2 theme, inflates the layout (which caches both views), wires the confirm listener and
 * sets the text. The order matters: the wiring and text methods use the cached views without null
 * checks.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class QlinkRecvIosGuideDialog extends Dialog {
    private TextView confirmView;
    private TextView messageView;
    public QlinkRecvIosGuideDialog(Context context) {
        super(context);
    }

    protected QlinkRecvIosGuideDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public QlinkRecvIosGuideDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Cache both views here; setConfirmListener and setMessageText throw if called before this or
     * if the ids are missing.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        confirmView = (TextView) findViewById(R.id.dialog_confirm);
        messageView = (TextView) findViewById(R.id.recv_ios_send_link);
    }

    /**
     * The caller's listener runs first with which = 1, then the dialog closes itself, so callers
     * never need to dismiss it.
     */
    public void setConfirmListener(final OnClickListener confirmListener) {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(QlinkRecvIosGuideDialog.this, 1);
                }
                // Any exception from the dismiss is swallowed, so a failure there does not reach
                // the click handler.
                try {
                    if (QlinkRecvIosGuideDialog.this.isShowing()) {
                        QlinkRecvIosGuideDialog.this.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }

    /**
     * The macAddr string is shown as-is in the message view; outside touches are turned off, so
     * only the confirm view or back closes it.
     */
    public static QlinkRecvIosGuideDialog create(Context context, String macAddr, OnClickListener confirmListener) {
        QlinkRecvIosGuideDialog guideDialog = new QlinkRecvIosGuideDialog(context, R.style.dialog2);
        guideDialog.setContentView(R.layout.layout_recv_ios_guide);
        guideDialog.setConfirmListener(confirmListener);
        guideDialog.setMessageText(macAddr);
        guideDialog.setCanceledOnTouchOutside(false);
        return guideDialog;
    }
}
