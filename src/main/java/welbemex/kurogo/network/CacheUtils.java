/*
 * Keeps one lazily built OkHttp client for the whole app, and checks that client's cache for a
 * url. The client has a disk cache under the app's cache directory, the app's interceptor and
 * cookie jar, and automatic redirects turned off. getClient is synchronized, so concurrent first
 * callers get the same instance. isCached scans the cache's urls for an exact match.
 */
package welbemex.kurogo.network;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import welbemex.kurogo.application.KurogoApplication;

/** The app's one HTTP client: cached, with CacheInterceptor and WebCookieJar. */
public class CacheUtils {
    /**
     * 10 MiB: the most bytes the disk cache keeps before OkHttp evicts entries.
     */
    static final long CACHE_SIZE = 10 * 1024 * 1024;

    private static OkHttpClient client;

    /**
     * On its first call the client is built from KurogoApplication.getAppContext(), which must be
     * available by then.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            Context context = KurogoApplication.getAppContext();
            client = new OkHttpClient.Builder()
                    .cache(new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE))
                    .addInterceptor(new CacheInterceptor())
                    .cookieJar(WebCookieJar.getInstance(context))
                    // CacheInterceptor follows redirects itself
                    .followRedirects(false)
                    .build();
        }
        return client;
    }

    /** Whether the cache holds a response for the url. */
    public static boolean isCached(String url) {
        // HttpUrl.parse returns null for malformed or non-http(s) urls, and such urls are reported
        // as not cached.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        try {
            for (Iterator<String> urls = getClient().cache().urls(); urls.hasNext(); ) {
                if (urls.next().equals(httpUrl.toString())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A failure reading the cache counts as not cached.
            return false;
        }
        return false;
    }
}
