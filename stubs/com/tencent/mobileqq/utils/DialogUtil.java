/* Stand-in for the host's dialog factory (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

public class DialogUtil {

    public static QQCustomDialog createDialog(Context context, int theme) {
        return new QQCustomDialog(context);
    }

    /**
     * The right button shows text2 and runs l1; the left one shows text1 and runs l2, and is left
     * out when both texts are the same and l2 is null.
     */
    public static QQCustomDialog createCustomDialog(Context context, int theme, String title, String message,
                                                    int text1, int text2, DialogInterface.OnClickListener l1,
                                                    DialogInterface.OnClickListener l2) {
        return createCustomDialog(context, theme, title, message, context.getString(text1),
                context.getString(text2), l1, l2);
    }

    public static QQCustomDialog createCustomDialog(Context context, int theme, String title, String message,
                                                    String text1, String text2, DialogInterface.OnClickListener l1,
                                                    DialogInterface.OnClickListener l2) {
        QQCustomDialog dialog = createDialog(context, theme);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (!(l2 == null && text1 != null && text1.equals(text2)) && text1 != null && text1.length() > 0) {
            dialog.setNegativeButton(text1, l2);
        }
        if (text2 != null && text2.length() > 0) {
            dialog.setPositiveButton(text2, l1);
        }
        return dialog;
    }

    /**
     * Asks to turn location on: cancel runs the first listener, settings the second.
     */
    public static Dialog createLocationServiceDialog(final Activity activity, final View.OnClickListener cancel,
                                                     final View.OnClickListener settings) {
        QQCustomDialog dialog = createDialog(activity, 0);
        dialog.setMessage("Turn on location to find nearby phones.");
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (cancel != null) {
                    cancel.onClick(null);
                }
            }
        });
        dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (settings != null) {
                    settings.onClick(null);
                }
            }
        });
        return dialog;
    }

    public static void showPermissionDeniedDialog(Activity activity, String[] permissions, int[] results) {
        QQCustomDialog dialog = createDialog(activity, 0);
        dialog.setMessage("A permission was denied; some features will not work.");
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Offers to open this app's settings page to grant the permissions.
     */
    public static void showPermissionSettingDialog(final Activity activity, String[] permissions, int[] results) {
        QQCustomDialog dialog = createDialog(activity, 0);
        dialog.setMessage("Grant the permissions in the app's settings.");
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            }
        });
        dialog.show();
    }
}
