package belrano.windowswallpaper.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** Messages to the user: an alert with one button, or a toast. */
public class DialogHelper {

    /**
     * Shows title and message with an OK button. With finishActivity the activity closes when the
     * button is tapped, for a screen that has nothing to show without the message's cause.
     */
    public void showMessageDialog(final Activity activity, String title, String message, final boolean finishActivity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!finishActivity)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (finishActivity) {
                        activity.finish();
                    }
                })
                .show();
    }

    public void showToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
