/*
 * Dialog whose only wired control is the confirm view. create applies the dialog2 theme, inflates
 * the layout (which caches the view) and then attaches the listener. setConfirmListener would
 * throw if it ran first.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class QlinkRecvStoreGuideDialog extends Dialog {
    private TextView confirmView;
    public QlinkRecvStoreGuideDialog(Context context) {
        super(context);
    }

    protected QlinkRecvStoreGuideDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public QlinkRecvStoreGuideDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * If the layout lacks dialog_confirm, the field stays null and setConfirmListener fails.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        confirmView = (TextView) findViewById(R.id.dialog_confirm);
    }

    /**
     * The callback gets this dialog and which = 1 before the dialog dismisses itself; a null
     * listener still leaves the dismiss in place.
     */
    public void setConfirmListener(final OnClickListener confirmListener) {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(QlinkRecvStoreGuideDialog.this, 1);
                }
                // The isShowing check skips a dialog that is already closed, and any exception
                // from the dismiss is ignored.
                try {
                    if (QlinkRecvStoreGuideDialog.this.isShowing()) {
                        QlinkRecvStoreGuideDialog.this.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Outside touches are turned off, so the confirm view or back is the only way out.
     */
    public static QlinkRecvStoreGuideDialog create(Context context, OnClickListener confirmListener) {
        QlinkRecvStoreGuideDialog guideDialog = new QlinkRecvStoreGuideDialog(context, R.style.dialog2);
        guideDialog.setContentView(R.layout.layout_recv_store_guide);
        guideDialog.setConfirmListener(confirmListener);
        guideDialog.setCanceledOnTouchOutside(false);
        return guideDialog;
    }
}
