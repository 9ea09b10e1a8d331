package welbemex.kurogo.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * OKHttp CookieJar integrated with Android's WebKit.
 * Custom CookieJar that manages both the SharedPreferences cookies
 * and the Android WebKit cookies. WebKit cookie manager is the source of truth
 * when it comes to the cookie values.
 * it performs following actions:
 * - on adding cookies, synch with WebKit.
 * - on returning cookies, returns the up-to-date cookie value from WebKit.
 */
public final class WebCookieJar extends PersistentCookieJar {
    public static final String tag = WebCookieJar.class.getSimpleName();

    public final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * Bound to the looper of the constructing thread. Handler throws when Looper.myLooper() is
     * null, so the jar must be built on a thread with a looper, and posted WebKit work runs there.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /** Posted after the WebKit calls that are posted, so that it persists what they changed. */
    private final Runnable flush = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            cookieManager.flush();
        }
    };

    private static WebCookieJar instance;

    /**
     * Created on first call only. Later contexts are ignored, and that first call also fixes the
     * Handler's thread.
     */
    public static final WebCookieJar getInstance(Context context) {
        if(instance == null) {
            instance = new WebCookieJar(new SharedPrefsCookiePersistor(context));
        }
        return instance;
    }

    public WebCookieJar(SharedPrefsCookiePersistor cookiePersistor) {
        super(new SetCookieCache(), cookiePersistor);
    }

    /* clears the session cookies, also in WebKit */
    @Override
    public void clearSession() {
        super.clearSession();
        Log.i(tag, "clear session");
        // Removal is posted, and so is the flush below, which then runs after it.
        // CookieSyncManager.getInstance fails unless createInstance has run, hence the call before sync.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    cookieManager.removeSessionCookies(new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((Boolean) result);
                        }
                        public void handleResult(Boolean result) {
                            if(result == false) {
                                Log.w(tag, "no session cookies cleared");
                            }
                        }

                    });
                }
            });
        } else {
            cookieManager.removeSessionCookie();
            Log.d(tag, "remove session");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // flush is available from L
            handler.post(flush);
        }
        CookieSyncManager.createInstance(KurogoApplication.getAppContext());
        CookieSyncManager.getInstance().sync();
    }

    /* called by the networking framework on response to synch cookies in Android WebKit */
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        super.saveFromResponse(url, cookies);
        final String urlString = url.toString();
        for (final Cookie cookie : cookies) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handler.post(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        // cookie.toString() is in Set-Cookie form, so domain, path and expiry go
                        // to WebKit along with the value.
                        cookieManager.setCookie(urlString, cookie.toString(), new ValueCallback() {

                            @Override
                            public void onReceiveValue(Object result) {
                                handleResult((Boolean) result);
                            }

                            public void handleResult(Boolean result) {
                                /* Don't print anything. If result is false, there is not actually
                                 * much to do, or at least not much point. Yes, it is possible that
                                 * the network and cookie manager did not approve of setting this
                                 * cookie (hence result is false), but it will not matter because
                                 * later on in #loadForRequest(url), the cookie that gets returned
                                 * will be the one from the cookie manager, not what is in this
                                 * cookie. */
                            }
                        });
                    }
                });
            } else {
                cookieManager.setCookie(urlString, cookie.toString());
            }
        }
        // Posted after the setCookie calls on Lollipop and later. Before Lollipop it needs
        // CookieSyncManager.createInstance to have run already.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // flush is available from L
            handler.post(flush);
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Called by OkHttp on requests
     * @param url
     * @return
     */
    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // first try to get the cookies from WebKit if it's saved there already,
        // if no cookies in WebKit, try to get it from SharedPreferences
        String cookiesString = cookieManager.getCookie(url.toString());

        List<Cookie> storedCookies;

        if(TextUtils.isEmpty(cookiesString)) { // if no cookies from WebKit
            storedCookies = super.loadForRequest(url);
        } else {
            // WebKit gives only "name=value; ..." pairs, so cookies rebuilt from it carry host,
            // name and value but no path, expiry or flags.
            StringTokenizer tok = new StringTokenizer(cookiesString, ";");
            List<Cookie> browserQueried = super.loadForRequest(url);
            HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
            for(Cookie cookie : browserQueried) {
                // Keys are lower-cased names. A WebKit cookie overwrites a stored one whose name
                // differs only in case, and stored cookies with the same name but different paths
                // collapse to one.
                cookies.put(cookie.name().toLowerCase(), cookie);
            }

            String host = url.host();
            // Any letter counts as a host name, including IPv6 literals that contain a to f.
            if (host.matches(".*[a-z].*")) { // for example, non-ip
                host = url.topPrivateDomain();
            }

            Cookie.Builder builder = new Cookie.Builder();
            Cookie cookie;
            while(tok.hasMoreTokens()) { // put WebKit cookies last, to give them higher priority
                String pair = tok.nextToken();
                // Pairs without '=' are dropped. A value that itself contains '=' stays whole,
                // since only the first '=' splits.
                int idx = pair.indexOf('=');
                if(idx != -1) {
                    String name = pair.substring(0, idx).trim();
                    String value = pair.substring(idx+1).trim();
                    cookie = builder.domain(host).name(name).value(value).build();
                    cookies.put(name.toLowerCase(), cookie);
                }
            }

            // copy items in HashMap as they don't have order
            storedCookies = new ArrayList<Cookie>(cookies.values());
        }

        return storedCookies;
    }

    /**
     * completely clear all cookies
     */
    @Override
    public void clear() {
        // The persisted cookies go first, synchronously. WebKit removal is posted and may finish
        // after this returns.
        super.clear();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    cookieManager.removeAllCookies(new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((Boolean) result);
                        }
                        public void handleResult(Boolean result) {
                            /* Don't print anything. If result is false, there is not actually
                             * much to do, or at least not much point. Yes, it is possible that not
                             * all cookies were deleted (hence result is false), but the persisted
                             * cookies have been deleted already in the super call above.
                             */
                        }
                    });
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // flush is available from L
            handler.post(flush);
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
