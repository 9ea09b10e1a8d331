package welbemex.kurogo.application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ActivityTracker;
import welbemex.kurogo.network.CacheUtils;

/**
 * The app's Application: knows the app context, whether an activity is on screen and the home url
 * setting.
 */
public class KurogoApplication extends Application {
    public static final String PREF_HOME_URL = "home_url";

    private static Context appContext;
    /** Activities started and not stopped, counted by ActivityTracker. */
    public static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // built here, on the main thread, because WebCookieJar needs a looper
        CacheUtils.getClient();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** True while an activity is resumed. */
    public static boolean isInForeground() {
        return ActivityTracker.sCurrentActivity != null;
    }

    /** True while an activity is visible, also between two activities' pause and resume. */
    public static boolean isAppActive() {
        return startedActivities > 0;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The first site's home url: the home url setting, by default the string resource. */
    public static String getHomeUrl() {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString(PREF_HOME_URL, appContext.getString(R.string.home_url));
    }
}
