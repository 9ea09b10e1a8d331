/*
 * Exercises the shared CacheUtils OkHttp client against a site server extended with scripted
 * paths: a gateway timeout, a chain of redirects, a redirect to login and a cacheable page. Some
 * tests load urls in the on-screen page and wait for its content, others call the client directly
 * through get. The server tells a client retry or refresh apart from a first request by whether
 * the request carries a Cache-Control header.
 */
package welbemex.kurogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import java.io.IOException;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;
import org.junit.Test;
import server.SiteServer;
import welbemex.kurogo.activity.*;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.network.*;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.ContentView;

public class InterceptorTest extends AppTest {
    @Override
    protected Dispatcher dispatcher() {
        return new SiteServer() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Only /hop and /cache read the m parameter; every other path falls through to
                // SiteServer.
                String path = r.getRequestUrl().encodedPath(), m = r.getRequestUrl().queryParameter("m");
                boolean forced = r.getHeader("Cache-Control") != null;
                // A first try at /gw gets 504; only a request carrying Cache-Control, such as a
                // retry, gets the body "retried".
                if (path.equals("/gw")) return forced ? new MockResponse().setBody("retried") : new MockResponse().setResponseCode(504).setBody("504 Gateway Time-out");
                // Each hop redirects to the same path with m one lower until m is 0, so /hop?m=2
                // takes two redirects, to m=1 and then m=0, before answering "target".
                if (path.equals("/hop")) return m.equals("0") ? new MockResponse().setBody("target")
                        : new MockResponse().setResponseCode(302).setHeader("Location", "hop?m=" + (Integer.parseInt(m) - 1)).setBody("Moved");
                if (path.equals("/tologin")) return new MockResponse().setResponseCode(302).setHeader("Location", "/login/?_kgologin_authority=site&_kgologin_required=1");
                // A forced request with a three-digit m is answered with that status alone;
                // otherwise the body is cacheable for 60 seconds, echoes m in the AutoRefreshStale
                // header and reads "cached" or "fresh" followed by m.
                if (path.equals("/cache")) return forced && m.length() == 3 ? new MockResponse().setResponseCode(Integer.parseInt(m))
                        : new MockResponse().setHeader("Cache-Control", "max-age=60").setHeader("X-Kurogo-Page-AutoRefreshStale", m).setBody((forced ? "fresh" : "cached") + m);
                return super.dispatch(r);
            }
        };
    }

    Response get(String path) throws IOException {
        // Runs the call synchronously on the test thread, outside any web view.
        return CacheUtils.getClient().newCall(new Request.Builder().url(url(path)).build()).execute();
    }

    @Test
    public void pageOnScreenIsRefererAnd504IsRetriedOverNetwork() throws Exception {
        KurogoFragment home = start().getCurrentFragment();
        home.load(KgoUrl.parse(url("/gw")));
        waitFor(() -> "retried".equals(shown(home)));
        // Two earlier recorded requests are skipped; the third must name the home page, which was
        // on screen when the load began, as its Referer.
        site.takeRequest();
        site.takeRequest();
        assertEquals(url("/home/"), site.takeRequest().getHeader("Referer"));
    }

    @Test
    public void gatewayTimeoutFailsWhenAppInactiveOrOffline() throws Exception {
        // Before start there is no active app, so the 504 surfaces as an IOException.
        assertThrows(IOException.class, () -> get("/gw"));
        ModuleActivity activity = start();
        // With no active network the call fails too, and the no-connection broadcast must have
        // been sent.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertThrows(IOException.class, () -> get("/gw"));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "OK_Call_No_Connection".equals(i.getAction())));
    }

    @Test
    public void followsAtMostElevenLocationHops() throws Exception {
        KurogoFragment home = start().getCurrentFragment();
        home.load(KgoUrl.parse(url("/hop?m=2")));
        waitFor(() -> "target".equals(shown(home)));
        // Eleven redirects are still followed to the 200; twelve end in an IOException.
        assertEquals(200, get("/hop?m=11").code());
        assertThrows(IOException.class, () -> get("/hop?m=12"));
    }

    @Test
    public void loginHopStartsLoginAndIsReturnedUnfollowed() throws Exception {
        ModuleActivity activity = start();
        // The redirect to the login url comes back unfollowed as the 302 itself, while the tab
        // login activity is started for result.
        assertEquals(302, get("/tologin").code());
        assertEquals(TabLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cachedPageIsRefreshedInBackground() throws Exception {
        ModuleActivity activity = start();
        KurogoFragment home = activity.getCurrentFragment();
        // Order matters: broadcasts pile up across iterations, so m=1, which must send none, runs
        // before m=0, which must send ContentView's broadcast.
        for (String m : new String[] {"1", "0"}) {
            // The first fetch stores the page; the repeat within max-age is expected to set off a
            // forced refresh whose "fresh" body reaches the on-screen page.
            assertEquals("cached" + m, get("/cache?m=" + m).body().string());
            get("/cache?m=" + m).close();
            waitFor(() -> ("fresh" + m).equals(shown(home)));
            assertEquals(m.equals("0"), shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i -> ContentView.ACTION_BROADCAST.equals(i.getAction())));
        }
    }

    @Test
    public void refreshAnswered304Or401EndsInException() throws Exception {
        for (String m : new String[] {"304", "401"}) {
            // FORCE_NETWORK adds a Cache-Control header, so the server answers with the bare
            // status m; both answers end in an IOException, and only 401 in UnauthorizedException.
            Request refresh = new Request.Builder().url(url("/cache?m=" + m)).cacheControl(CacheControl.FORCE_NETWORK).tag(true).build();
            IOException e = assertThrows(IOException.class, () -> CacheUtils.getClient().newCall(refresh).execute());
            assertEquals(m.equals("401"), e instanceof CacheInterceptor.UnauthorizedException);
        }
    }
}
