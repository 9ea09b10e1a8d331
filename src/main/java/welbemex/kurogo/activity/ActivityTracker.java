package welbemex.kurogo.activity;

import android.app.Activity;
import android.widget.Toast;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Base activity of the app: keeps the resumed activity in sCurrentActivity and counts the started
 * ones for KurogoApplication.
 */
public class ActivityTracker extends Activity {
    public static ActivityTracker sCurrentActivity;

    @Override
    protected void onStart() {
        super.onStart();
        KurogoApplication.startedActivities++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sCurrentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        KurogoApplication.startedActivities--;
    }

    /** Shows the message as a toast on the current activity; callable from any thread. */
    public static void showToastErrorFromCallback(final int messageId) {
        final ActivityTracker activity = sCurrentActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
