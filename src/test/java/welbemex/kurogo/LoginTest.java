/*
 * Covers the login paths: an embedded login page inside the activity, a tab login activity that
 * sends the user back to a pending url, a token request gated by a fingerprint or device
 * credential check, a server redirect to login, and HTTP auth answered from stored credentials.
 * The SavedHttpAuth shadow replaces WebViewDatabase.getInstance with a stub holding saved HTTP
 * auth only for the realm "saved", and Handler records what the web view client passes to proceed.
 * Links are followed by calling shouldOverrideUrlLoading on the current page's client alone,
 * without the script click. Sign-in completes when the client sees SIGN_IN.
 */
package welbemex.kurogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewDatabase;

import com.app.auth.Credential;

import okhttp3.Request;
import okhttp3.mockwebserver.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import server.SiteServer;
import welbemex.kurogo.activity.*;
import welbemex.kurogo.fragment.*;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.network.*;
import welbemex.kurogo.webview.*;

@Config(shadows = LoginTest.SavedHttpAuth.class)
public class LoginTest extends AppTest {
    /**
     * The url a finished sign-in leads to; clicking it stores site-token for the authority site.
     */
    static final String SIGN_IN = "kgoauth://signedin?_kgologin_authority=site&_kgologin_token=site-token";

    /** The web view database holds a login for the realm "saved". */
    @Implements(WebViewDatabase.class)
    public static class SavedHttpAuth {
        @Implementation
        protected static WebViewDatabase getInstance(Context context) {
            return new WebViewDatabase() {
                public boolean hasUsernamePassword() { return false; } public void clearUsernamePassword() {}
                public boolean hasHttpAuthUsernamePassword() { return true; } public void clearHttpAuthUsernamePassword() {}
                public boolean hasFormData() { return false; } public void clearFormData() {}
                public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {}
                public String[] getHttpAuthUsernamePassword(String host, String realm) {
                    // Any realm other than "saved" gets null, meaning no saved login.
                    return realm.equals("saved") ? new String[] {"dbuser", "dbpass"} : null;
                }
            };
        }
    }

    static class Handler extends HttpAuthHandler {
        /**
         * Stays null until proceed is called, so a null shows the request was never answered.
         */
        String used;
        /**
         * Tells the client that credentials from the web view database may be used.
         */
        public boolean useHttpAuthUsernamePassword() { return true; }
        public void proceed(String username, String password) { used = username + ":" + password; }
    }

    @Override
    protected Dispatcher dispatcher() {
        return new SiteServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only /secure is redirected to the login url with required=1; other paths are
                // served normally.
                return !request.getPath().equals("/secure") ? super.dispatch(request) : new MockResponse()
                        .setResponseCode(302).setHeader("Location", "/login/?_kgologin_authority=site&_kgologin_required=1");
            }
        };
    }

    static void click(ModuleActivity activity, String link) {
        KurogoFragment page = activity.getCurrentFragment();
        ((FragmentWebViewClient) shadowOf(page.webView).getWebViewClient()).shouldOverrideUrlLoading(page.webView, link);
    }

    @Test
    public void embeddedLoginShowsSignInPageAndReturnsToParent() throws Exception {
        ModuleActivity activity = start();
        // Hidden first so the next assertion proves the login page shows the action bar again.
        activity.getActionBar().hide();
        // The parent url is encoded so its own colon and slashes stay inside the _kgourl_parent
        // value.
        click(activity, url("/login/?_kgologin_authority=site&_kgologin_embedded=1&_kgourl_parent=") + Uri.encode(url("/home/")));
        KurogoFragment login = activity.getCurrentFragment();
        assertTrue(login instanceof LoginFragment && activity.getActionBar().isShowing());
        waitFor(() -> shown(login) != null && shown(login).contains("Sign in"));
        click(activity, SIGN_IN);
        // SIGN_IN stores the token in the default shared preferences under the site's token key,
        // and the activity then returns to the parent home page.
        assertEquals("site-token", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(LoginAuthority.getTokenKey("site"), null));
        assertEquals(url("/home/"), activity.getCurrentFragment().getUrl());
    }

    @Test
    public void tabLoginReopensAppOnPendingUrl() throws Exception {
        ModuleActivity activity = start();
        // Without the embedded flag the login runs in TabLoginActivity, started for result.
        click(activity, url("/login/?_kgologin_authority=site"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TabLoginActivity.REQUEST_CODE_LOGIN, started.requestCode);
        // Builds the tab activity from the very intent that was started, as the system would.
        TabLoginActivity tab = Robolectric.buildActivity(TabLoginActivity.class, started.intent).setup().get();
        waitFor(() -> shown(tab.getCurrentFragment()) != null);
        assertTrue(tab.getCurrentFragment() instanceof LoginFragment && shown(tab.getCurrentFragment()).contains("Sign in"));
        // The pending url the app should reopen after sign-in; it must be set before SIGN_IN is
        // clicked.
        NavState.loginReturnUrl = url("/web/page2.html");
        click(tab, SIGN_IN);
        // The tab starts the app with the pending url in EXTRA_URL and finishes; handing its
        // result back to the first activity makes that activity show the url.
        assertEquals(url("/web/page2.html"), shadowOf(tab).getNextStartedActivity().getStringExtra(ModuleActivity.EXTRA_URL));
        assertTrue(tab.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(tab).getResultCode(), null);
        assertEquals(url("/web/page2.html"), activity.getCurrentFragment().getUrl());
    }

    @Test
    public void tokenRequestOpensWithTokenAfterCredentialCheck() throws Exception {
        ModuleActivity activity = start();
        // commit writes synchronously, so the stored token tok is visible to the next click.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(LoginAuthority.getTokenKey("site"), "tok").commit();
        // The token request is expected to open with the stored token appended as _kgologin_token.
        String request = url("/web/page2.html?_kgologin_authority=site&_kgologin_token_request=1"), withToken = request + "&_kgologin_token=tok";
        ShadowKeyguardManager keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
        ShadowFingerprintManager prints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        // Fingerprint hardware with one enrolled print makes the click show a CredentialPrompt
        // fragment, and a successful scan opens the token url.
        prints.setIsHardwareDetected(true);
        prints.setDefaultFingerprints(1);
        click(activity, request);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(LoginActivity.FRAGMENT_LOGIN) instanceof CredentialPrompt);
        prints.authenticationSucceeds();
        KurogoFragment tokenPage = activity.getCurrentFragment();
        assertEquals(withToken, tokenPage.kgoUrl.getFullUrl());
        prints.setIsHardwareDetected(false);
        // Without fingerprint hardware but with a secure device, the check is an activity started
        // for result with code 21; RESULT_OK opens the token url in a new fragment.
        keyguard.setIsDeviceSecure(true);
        click(activity, request);
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21, check.requestCode);
        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertNotSame(tokenPage, activity.getCurrentFragment());
        assertEquals(withToken, activity.getCurrentFragment().kgoUrl.getFullUrl());
        // With neither check available the request falls back to tab login.
        keyguard.setIsDeviceSecure(false);
        click(activity, request);
        assertEquals(TabLoginActivity.REQUEST_CODE_LOGIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void serverRedirectToLoginStartsLoginOnlyInForeground() throws Exception {
        // Built through a controller rather than start so the activity can be paused later.
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class).setup();
        ModuleActivity activity = controller.get();
        waitFor(() -> shown(activity.getCurrentFragment()) != null);
        click(activity, url("/secure"));
        // The redirect is handled off the main thread; peek waits without consuming the launch
        // that the next line checks.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(TabLoginActivity.REQUEST_CODE_LOGIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Once paused, the same redirect fetched through the client must not start login, even
        // after posted main-thread work has run.
        controller.pause();
        CacheUtils.getClient().newCall(new Request.Builder().url(url("/secure")).build()).execute().close();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void httpAuthUsesStoredCredentialsElseKeepsClickPending() throws Exception {
        ModuleActivity activity = start();
        KurogoFragment page = activity.getCurrentFragment();
        FragmentWebViewClient client = (FragmentWebViewClient) shadowOf(page.webView).getWebViewClient();
        Handler handler = new Handler();
        // Credentials stored for host site and realm app are used first.
        CredentialStore.store("site", "app", new Credential("appuser", "apppass"));
        client.onReceivedHttpAuthRequest(page.webView, handler, "site", "app");
        assertEquals("appuser:apppass", handler.used);
        // For realm saved the stub database supplies dbuser and dbpass.
        client.onReceivedHttpAuthRequest(page.webView, handler, "site", "saved");
        assertEquals("dbuser:dbpass", handler.used);
        // For an unknown realm with no pending click the generic error toast is shown.
        client.onReceivedHttpAuthRequest(page.webView, handler, "site", "other");
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
        ((WebViewScripts.Interface) shadowOf(page.webView).getJavascriptInterface("KgoScripts")).click(url("/web/page2.html"));
        // After a script click, the same request instead keeps the clicked url as the login return
        // url.
        client.onReceivedHttpAuthRequest(page.webView, handler, "site", "other");
        assertEquals(url("/web/page2.html"), NavState.loginReturnUrl);
        Handler otherHost = new Handler();
        // A request from another host is not answered and shows no second toast, so the toast
        // count stays at one.
        client.onReceivedHttpAuthRequest(page.webView, otherHost, "other", "app");
        assertNull(otherHost.used);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
