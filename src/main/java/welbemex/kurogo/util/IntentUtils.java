package welbemex.kurogo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    /** Starts the installed app of the package; false when it is not installed. */
    public static boolean launchApp(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            return false;
        }
        context.startActivity(launch);
        return true;
    }

    /** Opens the url outside the app, in the browser or the app that handles it. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
