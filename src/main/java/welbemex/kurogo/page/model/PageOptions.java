/*
 * Turns a response's page headers into two boolean flags. The flags travel with the page; the
 * class is Serializable so ContentView can read it back from a broadcast Intent extra.
 */
package welbemex.kurogo.page.model;

import android.util.Log;

import java.io.Serializable;

import okhttp3.Headers;
import okhttp3.Response;

/** What a page's X-Kurogo-Page-* headers ask of the app ("1" turns an option on). */
public class PageOptions implements Serializable {
    public static final String TAG = PageOptions.class.getSimpleName();

    public boolean refreshOnReturn;
    public boolean pullToRefresh;

    public static PageOptions parse(Headers headers) {
        PageOptions options = new PageOptions();
        // Only the exact value "1" turns a flag on; a missing header gives null, and values such
        // as "true" or "yes" also leave the flag false.
        options.refreshOnReturn = "1".equals(headers.get("X-Kurogo-Page-RefreshOnReturn"));
        options.pullToRefresh = "1".equals(headers.get("X-Kurogo-Page-PullToRefresh"));
        return options;
    }

    /**
     * Parses as parse(Headers) does, then logs the url with both flags at debug level.
     */
    public static PageOptions parse(Response response, String url) {
        PageOptions options = parse(response.headers());
        Log.d(TAG, url + " refreshOnReturn " + options.refreshOnReturn + " pullToRefresh " + options.pullToRefresh);
        return options;
    }
}
