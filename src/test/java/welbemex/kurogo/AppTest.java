/*
 * Base for the Robolectric tests. Before each test it wipes the app's static singletons and
 * navigation state, then starts a mock site server with the subclass's dispatcher. It then stores
 * that server's /home/ url as the home preference. After each test it shuts the server down.
 * Subclasses address the server with url(), pump the main looper with waitFor(), and read a page's
 * html with shown().
 */
package welbemex.kurogo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.SiteServer;
import welbemex.kurogo.activity.ActivityTracker;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.WebCookieJar;

/** Runs the app on the site stand-in; the app's static state starts anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced before each test, so its port, and every url() built from it, changes from test to
     * test.
     */
    protected MockWebServer site;

    /** The site's server; a test may serve other answers. */
    protected Dispatcher dispatcher() {
        return new SiteServer();
    }

    @Before
    public void startSite() throws Exception {
        for (Class<?> owner : new Class<?>[] {WebCookieJar.class, CacheUtils.class}) {
            // The singleton fields are private, so reflection sets them to null; the names
            // "client" and "instance" must match the fields in CacheUtils and WebCookieJar.
            Field field = owner.getDeclaredField(owner == CacheUtils.class ? "client" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The client is rebuilt only after both fields are cleared, so it takes whatever
        // WebCookieJar.getInstance gives when no earlier instance is set.
        CacheUtils.getClient();
        // Static navigation state would outlive a test in the same process, so each field is reset
        // by hand.
        NavState.homeUrl = NavState.loginAuthority = NavState.loginReturnUrl = null;
        NavState.siteData = null;
        NavState.siteConfig = null;
        UrlNavigator.inLoginFlow = UrlNavigator.redirectingToLogin = false;
        ActivityTracker.sCurrentActivity = null;
        KurogoApplication.startedActivities = 0;
        // The server must start before the preference is written, because url() needs its port.
        site = SiteServer.start(dispatcher());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(KurogoApplication.PREF_HOME_URL, url("/home/")).commit();
    }

    @After
    public void stopSite() throws Exception {
        site.shutdown();
    }

    protected String url(String path) {
        // Uses the loopback address with the server's port.
        return "http://127.0.0.1:" + site.getPort() + path;
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds
        // plus idling time; the sleep gives server and OkHttp threads time to progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so a condition that became true in the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The html that the fragment's web view shows, or null. */
    protected static String shown(KurogoFragment fragment) {
        // Only html loaded through loadDataWithBaseURL is recorded by the shadow; a page loaded
        // any other way reads as null.
        ShadowWebView.LoadDataWithBaseURL data = fragment == null || fragment.webView == null ? null
                : shadowOf(fragment.webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** Starts the app and waits until its first page shows. */
    protected ModuleActivity start() throws InterruptedException {
        final ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        // The first page counts as shown once its web view has been given any html.
        waitFor(() -> shown(activity.getCurrentFragment()) != null);
        return activity;
    }
}
