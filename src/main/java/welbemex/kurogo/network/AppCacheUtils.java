/*
 * Two helpers over the shared HTTP client from CacheUtils. One empties that client's disk cache.
 * The other fetches the home url past any stored copy in the background, so a fresh copy can
 * replace it. Neither helper uses its Context argument, and both only log failures.
 */
package welbemex.kurogo.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import welbemex.kurogo.nav.NavState;

public class AppCacheUtils {
    public static final String TAG = AppCacheUtils.class.getSimpleName();

    /** Drops every cached response. */
    public static void clearCache(Context context) {
        try {
            // evictAll removes every entry of the client's disk cache; an IOException from it is
            // caught and logged, not rethrown.
            CacheUtils.getClient().cache().evictAll();
        } catch (IOException e) {
            Log.e(TAG, "cache not cleared: " + e.getMessage());
        }
    }

    /** Fetches the site's home over the network in the background, so the cache holds it fresh. */
    public static void refreshCache(Context context) {
        // FORCE_NETWORK sends the request as no-cache, so OkHttp does not answer it from a stored
        // copy.
        Request home = new Request.Builder().url(NavState.homeUrl).cacheControl(CacheControl.FORCE_NETWORK).build();
        CacheUtils.getClient().newCall(home).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "cache not refreshed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read; closing the response frees its connection.
                response.close();
            }
        });
    }
}
