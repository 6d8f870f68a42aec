/*
 * Process-wide mutable state that the screens read and write directly: the logged-in user (null
 * when nobody is), the push registration id and the notifications option, plus a one-button alert
 * helper.
 */
package com.cynenix.campioniomaggio;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stato condiviso dell'app
 */
public class Common {

    public static User userLogged = null;
    public static String gcmRegId = null;
    public static boolean optionNotifications = true;

    public static void ShowAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
