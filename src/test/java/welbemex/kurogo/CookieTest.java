/*
 * Checks that the app's cookie jar keeps its own store and WebKit's CookieManager in step. Every
 * response sets one session cookie and one persistent cookie. Each fetch through the app client
 * returns the Cookie header the server received. The main looper is then idled to run the WebKit
 * updates the jar posted. The cases cover both stores receiving cookies, WebKit's value taking
 * over a same-named jar cookie in any letter case, the jar as a fallback, and clearing session
 * cookies versus all cookies.
 */
package welbemex.kurogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;
import org.junit.Test;
import welbemex.kurogo.network.*;

public class CookieTest extends AppTest {
    @Override
    protected Dispatcher dispatcher() {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // session has no expiry, so it is a session cookie; kept lives an hour, so it
                // survives clearSession.
                return new MockResponse().addHeader("Set-Cookie", "session=s1").addHeader("Set-Cookie", "kept=k1; Max-Age=3600");
            }
        };
    }

    /** Fetches a page through the app's client; returns the Cookie header sent. */
    private String fetch() throws Exception {
        CacheUtils.getClient().newCall(new Request.Builder().url(url("/")).build()).execute().close();
        // Each fetch makes one request and takeRequest returns requests in order, so the header
        // read here belongs to this fetch.
        return site.takeRequest().getHeader("Cookie");
    }

    /** Runs the WebKit calls the jar posted; returns WebKit's cookies for the site. */
    private String webKit() {
        shadowOf(Looper.getMainLooper()).idle();
        return CookieManager.getInstance().getCookie(url("/"));
    }

    private static WebCookieJar jar() {
        return (WebCookieJar) CacheUtils.getClient().cookieJar();
    }

    /** The jar's cookies for the site while WebKit holds none. */
    private String stored() {
        // Formats the cookies as a list, for example "[session=s1, kept=k1]", so they can be
        // compared directly.
        return jar().loadForRequest(HttpUrl.get(url("/"))).stream().map(cookie -> cookie.name() + "=" + cookie.value()).toList().toString();
    }

    @Test
    public void setCookieReachesJarAndWebKit() throws Exception {
        // The first request carries no cookies; the two cookies in its response then reach the jar
        // and, once the looper runs, WebKit.
        assertNull(fetch());
        assertEquals("[session=s1, kept=k1]", stored());
        assertEquals("session=s1; kept=k1", webKit());
    }

    @Test
    public void webKitValueWinsInAnyCase() throws Exception {
        fetch();
        webKit();
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().setCookie(url("/"), "KEPT=web");
        String sent = fetch();
        // WebKit's "KEPT" replaces the jar's "kept" despite the different case, while session,
        // which WebKit no longer has, still comes from the jar.
        assertTrue(sent, sent.contains("KEPT=web") && sent.contains("session=s1") && !sent.contains("k1"));
    }

    @Test
    public void storedCookiesSentWhenWebKitHasNone() throws Exception {
        fetch();
        webKit();
        CookieManager.getInstance().removeAllCookie();
        // With WebKit emptied, the jar's two cookies are sent in stored order.
        assertEquals("session=s1; kept=k1", fetch());
    }

    @Test
    public void clearingDropsCookiesInBothPlaces() throws Exception {
        fetch();
        webKit();
        // Robolectric's WebKit takes "Expires", not OkHttp's "expires"
        CookieManager.getInstance().setCookie(url("/"), "kept=k1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        // clearSession drops only cookies without an expiry; WebKit keeps kept=k1 because it was
        // given one.
        jar().clearSession();
        assertEquals("kept=k1", webKit());
        CookieManager.getInstance().removeAllCookie();
        // With WebKit emptied, the jar on its own still holds the persistent cookie.
        assertEquals("[kept=k1]", stored());
        // Fetching again puts session back in both stores before the full clear.
        fetch();
        webKit();
        // clear drops every cookie in both stores, so neither returns any afterwards.
        jar().clear();
        assertNull(webKit());
        assertEquals("[]", stored());
    }
}
