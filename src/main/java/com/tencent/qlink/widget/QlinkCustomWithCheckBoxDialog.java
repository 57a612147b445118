/*
 * Dialog whose layout holds a message view and a checkbox, both looked up once when the content
 * view is set. The static create applies the dialog2 theme and then the checkbox layout, so the
 * lookups run before any caller sets text or reads the box. Callers then use setupDialog for the
 * title, the message and both buttons, and after a click they read isCheckBoxChecked.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.mobileqq.utils.QQCustomDialog;

public class QlinkCustomWithCheckBoxDialog extends QQCustomDialog {
    private CheckBox checkBox;
    private TextView messageView;

    public QlinkCustomWithCheckBoxDialog(Context context) {
        super(context);
    }

    protected QlinkCustomWithCheckBoxDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public QlinkCustomWithCheckBoxDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Caches both views right after inflation; if the layout lacks either id, the field stays null
     * and the guarded methods below do nothing.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        checkBox = (CheckBox) findViewById(R.id.customdialog_checkbox);
        messageView = (TextView) findViewById(R.id.customdialog_message);
    }

    /**
     * Writes nothing when called before setContentView or when the layout has no message view.
     */
    public void setMessageText(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMessageText(int messageResId) {
        if (messageView != null) {
            messageView.setText(messageResId);
        }
    }

    /**
     * Reports false instead of failing when the checkbox was never found, so callers can't tell
     * "unchecked" from "no checkbox".
     */
    public boolean isCheckBoxChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        }
        return false;
    }

    /**
     * The button texts and messageText are resource ids. Dismissing only through the buttons or
     * back works because outside touches are turned off at the end.
     */
    public void setupDialog(String title, String message, int negativeText, final int positiveText,
                            int messageText,
                            final OnClickListener positiveListener, final OnClickListener negativeListener) {
        this.setTitle(title);
        this.setMessage(message);
        // The int overload goes into the cached message view, so this step needs setContentView
        // (as done by create) to have run first.
        this.setMessageText(messageText);
        this.setNegativeButton(negativeText, negativeListener);
        this.setPositiveButton(positiveText, positiveListener);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * The theme is set in the constructor and the layout right after it, before any setter can
     * touch the cached views.
     */
    public static QlinkCustomWithCheckBoxDialog create(Context context) {
        QlinkCustomWithCheckBoxDialog customDialog = new QlinkCustomWithCheckBoxDialog(context, R.style.dialog2);
        customDialog.setContentView(R.layout.qlink_custom_with_checkbox_dialog);
        return customDialog;
    }
}
