/*
 * Robolectric tests of the app shell against a local site server. They cover the splash and action
 * bar at start, site switches, resetting the server, the error screen, and foreground and network
 * tracking. Each test starts from AppTest's fresh state and drives navigation by handing links to
 * the current page's web view client. It then idles the main looper until the expected html shows.
 * A latch in the dispatcher can hold back the home config, which lets a test catch the splash
 * before the site loads.
 */
package welbemex.kurogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.TextView;
import java.util.concurrent.CountDownLatch;
import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;
import server.SiteServer;
import welbemex.kurogo.activity.*;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.ErrorInfo;
import welbemex.kurogo.fragment.SplashFragment;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.webview.FragmentWebViewClient;

public class AppShellTest extends AppTest {
    /**
     * The count is zero by default, so await returns at once; a test swaps in a count of one to
     * block the config fetch until it calls countDown.
     */
    private CountDownLatch configGate = new CountDownLatch(0);

    /** The site, its config held at the gate; /bare/: a site whose config hides the action bar. */
    @Override
    protected Dispatcher dispatcher() {
        return new SiteServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                // Blocks the server thread, not the test thread, so the app's config request stays
                // pending while the test inspects the splash.
                if (path.equals("/home/config.json")) configGate.await();
                // Paths under /bare/ answer with an empty page, and any .json there with a config
                // whose showsActionBar is false.
                return !path.startsWith("/bare/") ? super.dispatch(request)
                        : new MockResponse().setBody(path.endsWith(".json") ? "{\"showsActionBar\": false}" : "");
            }
        };
    }

    /**
     * Hands the link to the page's client as a tapped link, so it goes through the same override
     * logic as real navigation.
     */
    private static void click(ModuleActivity activity, String link) {
        var page = activity.getCurrentFragment();
        ((FragmentWebViewClient) shadowOf(page.webView).getWebViewClient()).shouldOverrideUrlLoading(page.webView, link);
    }

    /**
     * String.valueOf turns a missing page into "null", so the check fails instead of throwing.
     */
    private static boolean showing(ModuleActivity activity, String text) {
        return String.valueOf(shown(activity.getCurrentFragment())).contains(text);
    }

    @Test
    public void startShowsSplashLoadsSiteOffUiThreadThenHome() throws Exception {
        configGate = new CountDownLatch(1);
        // setup() returns while the config request is still blocked, which shows that the site
        // load does not hold the main thread.
        var activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(SplashFragment.TAG));
        assertFalse(activity.getActionBar().isShowing());
        configGate.countDown();
        waitFor(() -> showing(activity, "Welcome"));
        assertTrue(activity.getActionBar().isShowing());
        // Moving to the bare site and showing home again hides the bar, because that site's config
        // sets showsActionBar false.
        NavState.switchSite(KgoUrl.parse(url("/bare/")));
        UrlNavigator.showHome(activity);
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void appSiteSwitchClearsCacheRestartsAndRefreshes() throws Exception {
        var activity = start();
        assertTrue(CacheUtils.isCached(url("/home/")));
        // Type "app" is a site switch that also clears the cache.
        click(activity, url("/bare/?_kgourl_type=app"));
        waitFor(() -> CacheUtils.isCached(url("/bare/")));
        // The new home is cached and the old one is gone, so the cache was cleared before the
        // refresh stored the new page.
        assertFalse(CacheUtils.isCached(url("/home/")));
        assertFalse(NavState.siteConfig.showsActionBar());
        // The switch restarts the shell: a new ModuleActivity is started and the current one
        // finishes.
        assertEquals(ModuleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSiteSwitchAlertsAndLeavesNoSite() throws Exception {
        var activity = start();
        // A switch to /gone/ is expected to fail: the alert shows the switch-failed strings, and
        // the site config and data are both left null.
        click(activity, url("/gone/?_kgourl_type=site"));
        var alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.error_site_switch_failed), alert.getTitle());
        assertEquals(activity.getString(R.string.error_site_switch_failed_description), alert.getMessage());
        assertNull(NavState.siteConfig);
        assertNull(NavState.siteData);
    }

    @Test
    public void resetServerReturnsToHomeSettingSite() throws Exception {
        // Starts on a deep page through the launch intent instead of the home.
        var activity = Robolectric.buildActivity(ModuleActivity.class,
                ModuleActivity.newIntent(RuntimeEnvironment.getApplication(), url("/web/page2.html"))).setup().get();
        waitFor(() -> showing(activity, "Second page"));
        NavState.switchSite(KgoUrl.parse(url("/bare/")));
        // resetserver goes back to the stored home preference, which AppTest set to /home/, even
        // after the switch to /bare/.
        click(activity, "kgonative://resetserver");
        assertEquals(url("/home/"), NavState.homeUrl);
        waitFor(() -> showing(activity, "Welcome"));
    }

    @Test
    public void showErrorStartsErrorActivityInForegroundOnly() throws Exception {
        var activity = start();
        UrlNavigator.showError(activity, new ErrorInfo("Broken"));
        // The started intent is run as a real ErrorActivity, to check that the message reaches its
        // content view.
        var error = Robolectric.buildActivity(ErrorActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals("Broken", ((TextView) shadowOf(error.get()).getContentView()).getText());
        error.pause();
        // After pause the app is no longer in the foreground, so this error starts no activity.
        UrlNavigator.showError(activity, new ErrorInfo("Hidden"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void applicationTracksForegroundActiveNetworkAndToasts() throws Exception {
        var controller = Robolectric.buildActivity(ModuleActivity.class).setup();
        assertSame(controller.get(), ActivityTracker.sCurrentActivity);
        assertTrue(KurogoApplication.isInForeground() && KurogoApplication.isAppActive());
        // A toast asked for from a callback shows its string through the tracked current activity.
        ActivityTracker.showToastErrorFromCallback(R.string.generic_error_description);
        assertEquals(controller.get().getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
        // Pause clears foreground but leaves the app active; only stop makes it inactive.
        controller.pause();
        assertFalse(KurogoApplication.isInForeground());
        assertTrue(KurogoApplication.isAppActive());
        controller.stop();
        assertFalse(KurogoApplication.isAppActive());
        var context = RuntimeEnvironment.getApplication();
        assertTrue(KurogoApplication.isNetworkConnected(context));
        // With no active network info, the app reports no connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(KurogoApplication.isNetworkConnected(context));
    }
}
