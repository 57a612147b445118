/* Stand-in for the host's standard dialog: a title, a message, an optional body and two buttons (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QQCustomDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private FrameLayout bodyView;
    private Button negativeButton;
    private Button positiveButton;

    public QQCustomDialog(Context context) {
        super(context);
        build();
    }

    public QQCustomDialog(Context context, int theme) {
        super(context, theme);
        build();
    }

    protected QQCustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        build();
    }

    private void build() {
        Context context = getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setVisibility(View.GONE);
        messageView = new TextView(context);
        messageView.setVisibility(View.GONE);
        bodyView = new FrameLayout(context);
        LinearLayout buttons = new LinearLayout(context);
        negativeButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        positiveButton = new Button(context);
        positiveButton.setVisibility(View.GONE);
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(titleView);
        root.addView(messageView);
        root.addView(bodyView);
        root.addView(buttons);
        super.setContentView(root);
    }

    /**
     * The layout goes between the message and the buttons.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Unlike android.app.Dialog, whose setContentView(int) makes the layout the dialog's whole
        // content, this stub clears the body frame and inflates the layout into it, so the title,
        // message and buttons stay in place.
        bodyView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, bodyView, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Unlike Dialog.setTitle, which sets the window's title, this stub writes to its own title
        // view and hides it when the title is null.
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public QQCustomDialog setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public QQCustomDialog setMessage(int messageId) {
        return setMessage(getContext().getString(messageId));
    }

    public QQCustomDialog setNegativeButton(CharSequence text, OnClickListener listener) {
        setButton(negativeButton, text, listener, BUTTON_NEGATIVE);
        return this;
    }

    public QQCustomDialog setNegativeButton(int textId, OnClickListener listener) {
        return setNegativeButton(getContext().getString(textId), listener);
    }

    public QQCustomDialog setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(positiveButton, text, listener, BUTTON_POSITIVE);
        return this;
    }

    public QQCustomDialog setPositiveButton(int textId, OnClickListener listener) {
        return setPositiveButton(getContext().getString(textId), listener);
    }

    /**
     * A click runs the listener, if any, and then closes the dialog.
     */
    private void setButton(Button button, CharSequence text, final OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(QQCustomDialog.this, which);
                }
                dismiss();
            }
        });
    }
}
