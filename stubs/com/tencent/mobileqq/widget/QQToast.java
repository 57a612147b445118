/* Stand-in for the host's toast (not part of the plug-in). */
package com.tencent.mobileqq.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class QQToast {

    private final Toast toast;

    private QQToast(Toast toast) {
        this.toast = toast;
    }

    /**
     * kind (the host's icon style) is not shown; duration 0 short, else long.
     */
    public static QQToast makeText(Context context, int kind, CharSequence text, int duration) {
        return new QQToast(Toast.makeText(context, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG));
    }

    public static QQToast makeText(Context context, int kind, int textId, int duration) {
        return makeText(context, kind, context.getString(textId), duration);
    }

    public static QQToast a(Context context, int kind, CharSequence text, int duration) {
        return makeText(context, kind, text, duration);
    }

    public static QQToast a(Context context, int kind, int textId, int duration) {
        return makeText(context, kind, textId, duration);
    }

    public Toast show() {
        toast.show();
        return toast;
    }

    /**
     * Shows the toast at the top, yOffset pixels down.
     */
    public Toast show(int yOffset) {
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        return show();
    }

    public Toast f(int yOffset) {
        return show(yOffset);
    }
}
