/*
 * Drives url dispatch from a started ModuleActivity and checks where each url ends up: in another
 * app, in a dialog web view, in a new in-app page, or handled with nothing visible. Most tests go
 * through click, which reports the url through the page's KgoScripts interface and then asks the
 * page's FragmentWebViewClient whether to take over the load; others call UrlNavigator directly.
 * Outcomes are read from the shadow activity's queue of started intents, and each
 * getNextStartedActivity call consumes one, so assertions must follow the order of launches. The
 * route is chosen by _kgourl_ query hints appended to the url.
 */
package welbemex.kurogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.webview.FragmentWebViewClient;
import welbemex.kurogo.webview.WebViewScripts;

/** What UrlNavigator.dispatchUrl and openExternalType do with clicked or navigated urls. */
public class DispatchTest extends AppTest {
    /**
     * A url outside the test site; tests append hints to it and expect the outgoing browser intent
     * to carry it with every hint stripped.
     */
    private static final String OUTSIDE = "https://example.com/x";
    private ModuleActivity activity;

    /**
     * Calls the script interface first, as a tap inside the page would, so the load that follows
     * counts as a click; returns true when the client takes over the load instead of the web view.
     */
    private boolean click(String url) {
        KurogoFragment page = activity.getCurrentFragment();
        ((WebViewScripts.Interface) shadowOf(page.webView).getJavascriptInterface("KgoScripts")).click(url);
        return ((FragmentWebViewClient) shadowOf(page.webView).getWebViewClient()).shouldOverrideUrlLoading(page.webView, url);
    }

    private void assertOpenedOutside(String url) {
        // Pops the next started intent; if nothing was started it is null and the test fails on
        // getAction.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void assertLaunched(String packageName) {
        assertEquals(packageName, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Registers packageName.Main with a MAIN/LAUNCHER filter in the shadow package manager, so the
     * package looks installed and launchable; for com.example.app the component is
     * com.example.app.Main.
     */
    private void install(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager manager = shadowOf(activity.getPackageManager());
        manager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        manager.addIntentFilterForActivity(main, filter);
    }

    private void assertLoadsSecondPage(Runnable go) throws InterruptedException {
        KurogoFragment before = activity.getCurrentFragment();
        go.run();
        // String.valueOf turns a null shown text into "null", so the wait keeps polling while the
        // new page is still loading instead of throwing.
        waitFor(() -> activity.getCurrentFragment() != before
                && String.valueOf(shown(activity.getCurrentFragment())).contains("Second page"));
        // The page must have loaded in the app, so no intent may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksThatOtherAppsHandleOpenOutside() throws Exception {
        activity = start();
        // Both schemes must be claimed by the client and passed unchanged to an ACTION_VIEW
        // intent.
        for (String url : new String[] {"mailto:info@example.com", "tel:5551234"}) {
            assertTrue(click(url));
            assertOpenedOutside(url);
        }
    }

    @Test
    public void nativeAppLaunchesInstalledAppElseItsMarketListing() throws Exception {
        activity = start();
        install("com.example.app");
        // A store url marked native_app; the package name is appended as the nativeappreference
        // value.
        String store = "https://play.google.com/store/apps/details?_kgourl_type=native_app&_kgourl_nativeappreference=";
        assertTrue(click(store + "com.example.app"));
        assertLaunched("com.example.app");
        assertTrue(click(store + "com.example.missing"));
        assertOpenedOutside("market://details?id=com.example.missing");
        // Dispatching a non-web url for a missing package directly is expected to return false
        // rather than fall back to the market.
        assertFalse(UrlNavigator.dispatchUrl(activity, KgoUrl.parse("myapp:open?_kgourl_type=native_app&_kgourl_nativeappreference=com.example.missing")));
    }

    @Test
    public void nativeAppWithoutReferenceLoadsAsPage() throws Exception {
        activity = start();
        // Without a nativeappreference value the native_app type gives way to a normal in-app page
        // load.
        assertLoadsSecondPage(() -> UrlNavigator.navigateToUrl(activity, KgoUrl.parse(url("/web/page2.html?_kgourl_type=native_app"))));
    }

    @Test
    public void externalEmbeddedShowsUrlInDialogWebView() throws Exception {
        activity = start();
        assertTrue(click(OUTSIDE + "?_kgourl_type=external&_kgourl_nativebrowser=external_embedded"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The web view is expected as the first child of the dialog's content view, loaded with
        // the url minus its hints.
        WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(OUTSIDE, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void externalAppOpensNativeAppElseBrowser() throws Exception {
        activity = start();
        install("com.example.app");
        String hints = OUTSIDE + "?_kgourl_type=external&_kgourl_nativebrowser=external_app&_kgourl_nativeappreference=";
        assertTrue(click(hints + "com.example.app"));
        assertLaunched("com.example.app");
        assertTrue(click(hints + "com.example.missing"));
        // With the app missing, external_app falls back to the browser, again with the hints
        // stripped.
        assertOpenedOutside(OUTSIDE);
    }

    @Test
    public void internalTypesLoadInsideApp() throws Exception {
        activity = start();
        for (String value : new String[] {"internal", "internal_page"}) {
            // Both values keep the page inside the app even though the type says external.
            assertLoadsSecondPage(() -> click(url("/web/page2.html?_kgourl_type=external&_kgourl_nativebrowser=" + value)));
        }
    }

    @Test
    public void externalBrowserHintOrExternalTargetOpensBrowser() throws Exception {
        activity = start();
        // Either hint alone is enough to send the url to the browser.
        for (String hint : new String[] {"_kgourl_externalbrowser=1", "_kgourl_target=_blank"}) {
            assertTrue(click(OUTSIDE + "?_kgourl_type=external&" + hint));
            assertOpenedOutside(OUTSIDE);
        }
    }

    @Test
    public void sitePluginsStartTheirActivityOrCountAsHandled() throws Exception {
        activity = start();
        KurogoFragment before = activity.getCurrentFragment();
        assertTrue(click(url("/search/")));
        // Runs posted main-thread work so that a delayed fragment change or launch would show up
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The /search/ click returned true yet leaves the same fragment and starts nothing, so it
        // counts as handled.
        assertSame(before, activity.getCurrentFragment());
        assertNull(shadowOf(activity).getNextStartedActivity());
        UrlNavigator.navigateToUrl(activity, KgoUrl.parse(url("/news/")));
        // /news/ instead starts another ModuleActivity for result, with request code 45 and the
        // source extra "plugin".
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(45, started.requestCode);
        assertEquals(ModuleActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("plugin", started.intent.getStringExtra("source"));
    }

    @Test
    public void internalPageAndDeviceSecuredAnswers() {
        assertTrue(UrlNavigator.isInternalPage(KgoUrl.parse(OUTSIDE + "?_kgourl_nativebrowser=internal_page")));
        // Only internal_page counts as an internal page; plain internal does not.
        assertFalse(UrlNavigator.isInternalPage(KgoUrl.parse(OUTSIDE + "?_kgourl_nativebrowser=internal")));
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // The Robolectric keyguard starts unsecured, so isDeviceSecured follows the shadow's
        // secure flag.
        assertFalse(UrlNavigator.isDeviceSecured(RuntimeEnvironment.getApplication()));
        shadowOf(keyguard).setIsKeyguardSecure(true);
        assertTrue(UrlNavigator.isDeviceSecured(RuntimeEnvironment.getApplication()));
    }
}
