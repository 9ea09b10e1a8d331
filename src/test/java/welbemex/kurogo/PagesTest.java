/*
 * Checks how pages behave inside ModuleActivity: which loads open a new fragment and which stay in
 * the current one, downloads, page options taken from response headers, back navigation driven by
 * _kgourl_parent, script injection when a page finishes, bridge urls, offline links and form
 * submission. The server adds RefreshOnReturn=1 and PullToRefresh=0 headers to every response. The
 * page, client and script helpers look up the current fragment on each call, so after a navigation
 * they act on the new page; go calls shouldOverrideUrlLoading alone, while click first reports the
 * url through the KgoScripts interface and then waits for a different fragment with content.
 */
package welbemex.kurogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import java.util.*;
import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.robolectric.shadows.*;
import server.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.*;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.webview.*;

public class PagesTest extends AppTest {
    /**
     * Set by each test from start; every helper reads it.
     */
    ModuleActivity a;

    @Override
    protected Dispatcher dispatcher() {
        return new SiteServer() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                return super.dispatch(r).setHeader("X-Kurogo-Page-RefreshOnReturn", "1").setHeader("X-Kurogo-Page-PullToRefresh", "0");
            }
        };
    }

    KurogoFragment page() {
        return a.getCurrentFragment();
    }

    FragmentWebViewClient client() {
        return (FragmentWebViewClient) shadowOf(page().webView).getWebViewClient();
    }

    WebViewScripts.Interface script() {
        return (WebViewScripts.Interface) shadowOf(page().webView).getJavascriptInterface("KgoScripts");
    }

    boolean go(String url) {
        return client().shouldOverrideUrlLoading(page().webView, url);
    }

    KurogoFragment open(String path) {
        UrlNavigator.openPage(a, KgoUrl.parse(url(path)));
        return page();
    }

    void click(String url) throws InterruptedException {
        KurogoFragment from = page();
        script().click(url);
        go(url);
        // A non-null shown text marks the new page as loaded.
        waitFor(() -> page() != from && shown(page()) != null);
    }

    @Test
    public void clickOpensNewPageOtherLoadsStayInPage() throws Exception {
        a = start();
        KurogoFragment home = page();
        // A load without a script click stays in the current fragment.
        go(url("/web/page2.html"));
        waitFor(() -> shown(home).contains("Second page"));
        assertSame(home, page());
        click(url("/web/page2.html"));
        KurogoFragment second = page();
        assertTrue(second instanceof WebFragment && shown(second).contains("Second page"));
        // With target=current even a clicked load stays in the second page.
        script().click(url("/home/?_kgourl_target=current"));
        go(url("/home/?_kgourl_target=current"));
        waitFor(() -> shown(second).contains("Welcome"));
        assertSame(second, page());
    }

    @Test
    public void webcalFetchedOverHttpsFilesDownloaded() throws Exception {
        a = start();
        String second = url("/web/page2.html");
        // A webcal link is expected to be fetched over https; the call is checked while still
        // running, right after go.
        go(second.replace("http", "webcal"));
        assertTrue(CacheUtils.getClient().dispatcher().runningCalls().stream()
                .anyMatch(c -> c.request().url().toString().equals(second.replace("http", "https"))));
        // Both a .pdf path and a url with _kgourl_download=1 go to the DownloadManager, the pdf
        // first.
        go(url("/f/a.pdf"));
        go(second + "?_kgourl_download=1");
        ShadowDownloadManager downloads = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        assertEquals(url("/f/a.pdf"), shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void pageOptionsReachPage() throws Exception {
        a = start();
        // The home page's options come from the headers the dispatcher adds.
        assertTrue(((WebFragment) page()).pageOptions.refreshOnReturn);
        assertFalse(((WebFragment) page()).pageOptions.pullToRefresh);
    }

    @Test
    public void backKeyFollowsPageParent() throws Exception {
        a = start();
        KurogoFragment home = page();
        open("/web/page2.html");
        open("/web/page2.html?x&_kgourl_parent=current");
        // From a page whose parent is current, one back press is expected to land on home, past
        // the page2 opened before it.
        a.onBackPressed();
        assertSame(home, page());
        UrlNavigator.showLoginFragment(a, KgoUrl.parse(url("/login/?_kgologin_authority=site&_kgourl_referrer=r")));
        // A page opened over the login fragment with parent current also returns to home.
        open("/web/page2.html?_kgourl_parent=current");
        a.onBackPressed();
        assertSame(home, page());
        // Parent module with a navgroup leads back to home as well.
        open("/web/page2.html?_kgourl_parent=module&_kgourl_navgroup=main");
        a.onBackPressed();
        assertSame(home, page());
        // A url parent is loaded on back even though it was never opened.
        open("/web/page2.html?_kgourl_parent=" + url("/login/"));
        a.onBackPressed();
        assertEquals(url("/login/"), page().getUrl());
        // Parent site returns to the home url and leaves a single back stack entry.
        open("/web/page2.html?_kgourl_parent=site");
        a.onBackPressed();
        assertEquals(NavState.homeUrl, page().getUrl());
        assertEquals(1, a.getFragmentManager().getBackStackEntryCount());
        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so every entry is popped; back must still show the
        // home url.
        a.getFragmentManager().popBackStackImmediate(null, 1);
        a.onBackPressed();
        assertEquals(NavState.homeUrl, page().getUrl());
        // Parent none has nowhere to return, so back finishes the activity.
        open("/web/page2.html?_kgourl_parent=none");
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = start();
        KurogoFragment second = open("/web/page2.html");
        // Waits for the title so the later check proves it was restored, not merely never changed.
        waitFor(() -> "Second page".equals(a.getActionBar().getTitle()));
        open("/home/?n=1");
        waitFor(() -> "Home".equals(a.getActionBar().getTitle()));
        // The parent page2 is already on the back stack, so navigateWithParent pops back to that
        // very fragment and its title.
        UrlNavigator.navigateWithParent(a, KgoUrl.parse(url("/home/?n=2&_kgourl_parent=") + url("/web/page2.html")));
        assertSame(second, page());
        assertEquals("Second page", a.getActionBar().getTitle());
        // The next back goes to home and the one after finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageFinishedInjectsScriptAndBridgeBackReloadsLastUrlOnce() throws Exception {
        a = start();
        WebFragment home = (WebFragment) page();
        FragmentWebViewClient client = client();
        List<String> scripts = new ArrayList<>();
        // Swaps in a web view that records each evaluated script, reusing the page's client.
        home.webView = new KgouiWebView(a, client) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                super.evaluateJavascript(script, callback);
            }
        };
        // The loader is shown first so onPageFinished can be seen to hide it.
        home.showLoader();
        client.onPageFinished(home.webView, NavState.homeUrl);
        // The intercept header script must be the first one evaluated.
        assertEquals(WebViewScripts.getInterceptHeader(), scripts.get(0));
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, home.webView.getVisibility());
        String second = url("/web/page2.html");
        // Answers the last script's callback with a JSON-quoted url, the form in which
        // evaluateJavascript returns strings.
        shadowOf(home.webView).getLastEvaluatedJavascriptCallback().onReceiveValue('"' + second + '"');
        click(second);
        // The bridge back link returns to home, which reloads the url it received; the redirect
        // url is cleared afterwards, so it is used once.
        go("kgobridge://navigation/back");
        waitFor(() -> page() == home && String.valueOf(shown(home)).contains("Second page"));
        assertNull(home.getRedirectUrl());
    }

    @Test
    public void parentWebPageOnBackStackIsPoppedToElseOpened() throws Exception {
        a = start();
        KurogoFragment second = open("/web/page2.html");
        String parent = "&_kgourl_parent=" + url("/web/page2.html");
        open("/home/?n=1");
        UrlNavigator.navigateToUrl(a, KgoUrl.parse(url("/home/?n=2") + parent));
        assertSame(second, page());
        open("/home/?n=3");
        UrlNavigator.navigateWithParent(a, KgoUrl.parse(url("/home/?n=4") + parent));
        assertSame(second, page());
        UrlNavigator.navigateWithParent(a, KgoUrl.parse(url("/home/?n=5&_kgourl_parent=") + url("/web/x")));
        assertEquals(url("/home/?n=5"), page().getUrl());
        UrlNavigator.navigateToUrl(a, KgoUrl.parse(url("/home/?n=6&_kgourl_parent=current")));
        assertEquals(url("/home/?n=6"), page().getUrl());
    }

    @Test
    public void bridgeUrlsAreHandledInApp() throws Exception {
        a = start();
        KurogoFragment home = page();
        // Bridge urls are claimed by the client instead of being loaded.
        assertTrue(go("kgobridge://console/log?message=hi") && go("kgobridge://page/ready"));
        go("kgobridge://page/statechange?statehash=s1");
        assertEquals("s1", NavState.stateHash);
        go("kgobridge://dialog/alert?title=T&message=M");
        assertEquals("M", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Through shouldInterceptRequest the bridge url gets a non-null response and is acted on
        // later, hence the wait; the page stays the same.
        assertNotNull(client().shouldInterceptRequest(home.webView, "kgobridge://page/statechange?statehash=s2"));
        waitFor(() -> "s2".equals(NavState.stateHash));
        assertSame(home, page());
    }

    @Test
    public void offlineLinkToCachedPageBroadcastsElseToast() throws Exception {
        a = start();
        // Removes the active network, so the app counts as offline.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The home url is cached, so going there sends the no-connection broadcast.
        go(NavState.homeUrl);
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "OK_Call_No_Connection".equals(i.getAction())));
        // An uncached page is still claimed, and once posted work runs a connection error toast is
        // shown.
        assertTrue(go(url("/web/page2.html")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_connection_not_established_detail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postSubmitSubmitsPendingFormAndRefreshesOnResume() throws Exception {
        a = start();
        WebFragment home = (WebFragment) page();
        // The POST submit is queued; idling the looper runs it, which evaluates the pending form
        // script.
        script().submit("POST", "q=1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebViewScripts.SUBMIT_PENDING_FORM, shadowOf(home.webView).getLastEvaluatedJavascript());
        // Leaving the page after a POST marks it for refresh on resume.
        go(url("/web/page2.html"));
        assertTrue(home.refreshOnResume);
    }
}
