/*
 * Static helpers for dialogs: one builds a spinner progress dialog without showing it, and two
 * close a dialog, each accepting null.
 */
package com.selmemex.everlast.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

    /**
     * A spinner dialog with the message; the caller shows it.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        return dialog;
    }

    public static void hideDialog(Dialog dialog) {
        // Only a dialog that is showing is dismissed; a null or hidden dialog is left as it is.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void cancelDialog(Dialog dialog) {
        // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
