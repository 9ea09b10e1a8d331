/*
 * Shows a modal alert with a title, a message and an OK button that only dismisses it; the context
 * must be able to host a dialog, such as an activity.
 */
package welbemex.kurogo.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
