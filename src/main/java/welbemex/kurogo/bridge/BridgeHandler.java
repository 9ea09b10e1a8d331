/*
 * Wraps one bridge uri together with the activity it came from. handle() dispatches on the uri's
 * host and path. For dialog/alert it shows an alert built from the title and message query values,
 * and for anything else it logs a warning.
 */
package welbemex.kurogo.bridge;

import android.net.Uri;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.util.DialogUtils;

/** The page's calls to the app through kgobridge urls that the web view client leaves to it. */
public class BridgeHandler {
    public static final String TAG = BridgeHandler.class.getSimpleName();

    private final Uri uri;
    private final ModuleActivity activity;

    private BridgeHandler(Uri uri, ModuleActivity activity) {
        this.uri = uri;
        this.activity = activity;
    }

    public static BridgeHandler create(Uri uri, ModuleActivity activity) {
        return new BridgeHandler(uri, activity);
    }

    /**
     * Host and path must match exactly, so a path with a trailing slash falls through to the
     * warning.
     */
    public void handle() {
        // kgobridge://dialog/alert?title=...&message=...
        if ("dialog".equals(uri.getHost()) && "/alert".equals(uri.getPath())) {
            DialogUtils.showAlert(activity, uri.getQueryParameter("title"), uri.getQueryParameter("message"));
        } else {
            Log.w(TAG, "unknown bridge call " + uri);
        }
    }
}
