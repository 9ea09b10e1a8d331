/*
 * Routes WebView navigation, resource requests and HTTP auth challenges for a module activity,
 * diverting "kgobridge" URLs to handleBridge, where the host and path pick a console log, a
 * page-state update, back navigation or a BridgeHandler action. The activity is held through a
 * WeakReference and fetched with ActivityHolder.get in each callback, so the callbacks that use it
 * check for null first. Most callbacks first ask isForeignWebView so that only the WebView of the
 * activity's current fragment acts. The fields clickLink, linkClicked and httpMethod carry state
 * between the script listener callbacks (setClickLink, onMethodEvent, onFormSubmit), the load
 * callbacks and subclasses. onPageFinished clears clickLink and resets httpMethod to GET, while
 * the auth handler turns a known clickLink into a pending URL.
 */
package welbemex.kurogo.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import com.app.auth.Credential;
import welbemex.kurogo.R;
import welbemex.kurogo.activity.ActivityTracker;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.bridge.BridgeHandler;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.navigation.ActivityHolder;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.StringUtils;

public class BaseWebViewClient extends WebViewClient implements WebViewScripts.WebViewListener {
    public static final String TAG = BaseWebViewClient.class.getSimpleName();

    /**
     * Set by onFormSubmit for a GET submission; the fragment subclass reads it as a click and
     * clears it on its next override.
     */
    protected boolean linkClicked = false;
    /**
     * URL reported by the page script through setClickLink; cleared on every finished page and
     * used by the auth handler to queue a pending URL.
     */
    protected String clickLink = null;

    /**
     * Last method reported by script events; null until the first event, reset to "GET" when a
     * matching view finishes a page, and read by isPost.
     */
    protected String httpMethod;
    protected final WeakReference<ModuleActivity> activityRef;

    /**
     * Set only when shouldOverrideUrlLoading gets past the foreign-view and offline checks, so
     * early returns leave the previous values; subclasses read both after calling super.
     */
    protected Uri currentUri;
    protected String scheme;

    public BaseWebViewClient(ModuleActivity activity) {
        activityRef = new WeakReference<ModuleActivity>(activity);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True tells the WebView not to load the URL; it stays true for a foreign view, an
        // uncached offline URL, a null scheme and bridge URLs, and only other schemes return
        // false.
        boolean shouldHandle = true;
        if (!super.shouldOverrideUrlLoading(view, url)) {
            Log.d(TAG, "super duper override " + url);

            // Returning true here keeps a WebView that no longer belongs to the current fragment
            // from loading anything.
            if (isForeignWebView(view)) {
                Log.d(TAG, "finish override, activity webview is not a match");
                return shouldHandle;
            }

            final ModuleActivity activity = ActivityHolder.get(activityRef);

            // When offline, a cached URL is let through after a broadcast, while an uncached one
            // is stopped with an error toast and consumed.
            if(activity != null && !KurogoApplication.isNetworkConnected(activity)) {
                KgoUrl requestKgoUrl = KgoUrl.parse(url);
                if(CacheUtils.isCached(requestKgoUrl.getCacheKey())) {
                    activity.sendBroadcast(new Intent("OK_Call_No_Connection"));
                } else {
                    showOfflineToast(view, url);
                    return shouldHandle;
                }
            }

            currentUri = Uri.parse(url);
            scheme = currentUri.getScheme();
            if (scheme == null) {
                Log.w(TAG, "null scheme");
            } else if (scheme.equals("kgobridge")) {
                Log.d(TAG, "opening kgobridge for " + url);
                handleBridge(currentUri, view);
            } else {
                shouldHandle = false;
            }
        }
        return shouldHandle;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload delegates to the string form, so a subclass overriding the
        // string form covers both.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    // WEBVIEW CLIENT METHODS
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "error loading page " + errorCode + ":" + description +":"+failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, request.getUrl() + " Error loading page " + error.getErrorCode() + ":" + error.getDescription());
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        Log.d(TAG, "PF - Super client " + url);

        clickLink = null;// because this must have been a success

        if(isForeignWebView(view)) {
            // this halts log noise from a prior view itself
            Log.d(TAG, "cancel page finished, activity webview is not a match");
            return;
        }

        // Resetting the method means isPost stays false for following loads until the script
        // reports another method.
        httpMethod = "GET";
        // hide the progress wheel from spinning
        ModuleActivity activity = ActivityHolder.get(activityRef);
        if (activity != null) {
            activity.setLoading(false);

            // we may be in a sub fragment
            KurogoFragment webFragment = activity.getCurrentFragment();
            if (webFragment instanceof WebFragment) {
                // The intercept script is injected first, then the page's real location is read
                // back so the fragment records where the WebView ended up.
                view.evaluateJavascript(WebViewScripts.getInterceptHeader(), null);
                view.evaluateJavascript(
                        "window.location.href",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                handleValue(s);
                            }

                            protected void handleValue(String value) {
                                if (!value.equals("null")) {
                                    // JSON strings have quotations around them that need to be removed
                                    String unescapedValue = value.substring(1, value.length() - 1)
                                            .replace("\\\\", "\\")
                                            .replace("\\\"", "\"");
                                    setLastUrl(unescapedValue);

                                }
                            }

                        });
                ((KgouiWebView) view).finishLoad();
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // the JS bridge sends messages back into the UI through the 'kgobridge' protocol
        WebResourceResponse response = null;
        Uri uri = Uri.parse(url);
        // Bridge URLs get an empty text/html response so the WebView loads nothing, and the bridge
        // work is posted to the UI thread because this callback may run off it; any other URL
        // returns null and loads normally.
        if (uri.getScheme().equals("kgobridge")) {
            ModuleActivity activity = ActivityHolder.get(activityRef);
            if(activity != null) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                handleBridge(uri, view);
                            }
                        }
                );
            }
            Log.d(TAG, "bridge returning response");
            response = new WebResourceResponse("text/html",
                    "utf-8",
                    new ByteArrayInputStream(new byte[0]));
        }
        return response;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        if (isForeignWebView(view)) {
            Log.d(TAG, "cancel auth request, activity webview is not a match");
            return;
        }


        Log.d(TAG, "webview got auth challenge! " + view.getUrl());

        // First attempt to use the CredentialStore
        // This could be wrong if the credential store is outdated
        Credential credential = CredentialStore.find(host, realm);

        // A stored credential is used without prompting, even if it has since become outdated.
        if (credential != null) {
            handler.proceed(credential.getUsername(), credential.getPassword());
        } else {
            // Credential Store does not have have a valid credential
            ModuleActivity activity = ActivityHolder.get(activityRef);
            if (activity == null) {
                Log.e(TAG, "no activity, cancel auth challenge!");
                handler.cancel();
                return;
            }

            // Next fallback is the WebView's own saved login, read from WebViewDatabase on API 26
            // and newer and from the view on older versions.
            if (handler.useHttpAuthUsernamePassword()) {
                String[] httpAuthUsernamePassword;
                // Support for SDK 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(activity);
                    httpAuthUsernamePassword =
                            webViewDatabase.getHttpAuthUsernamePassword(host, realm);
                } else {
                    httpAuthUsernamePassword = view.getHttpAuthUsernamePassword(host, realm);
                }
                // The stored array must hold exactly a username and a password, in that order.
                if (httpAuthUsernamePassword != null && httpAuthUsernamePassword.length == 2) {
                    handler.proceed(httpAuthUsernamePassword[0], httpAuthUsernamePassword[1]);
                    return;
                }
            }
            // With a known clicked link the activity is given it as a pending URL; without one the
            // user sees a generic error; the challenge is cancelled in both cases.
            if (!TextUtils.isEmpty(clickLink)) {
                ActivityHolder.setPending(activity, clickLink);
                
            } else {
                Log.e(TAG, "error - can't handle challenge!");
                Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_LONG).show();
            }
            handler.cancel();
        }
    }

    /**
     * Stops webview from trying to load and displays a connection error unless the url is cached
     */
    public static void showOfflineToast(WebView view, String url) {
        // Loading is stopped first even for cached URLs; the toast appears only when the cache has
        // no entry for the URL's cache key.
        view.stopLoading();

        KgoUrl target = KgoUrl.parse(url);
        if(CacheUtils.isCached(target.getCacheKey())) {
            Log.d(TAG, "url is in cache");
        } else {
            // if active, a fragment will try to load after this
            Log.d(TAG, "net error toast");
            ActivityTracker.showToastErrorFromCallback(R.string.error_connection_not_established_detail);
        }
    }

    // WEBVIEW CONVENIENCE METHODS

    public void handleBridge(Uri uri, final WebView view) {
        Log.d(TAG, "bridge uri");
        if(isForeignWebView(view)) {
            Log.d(TAG, "cancel bridge, activity webview is not a match");
            return;
        }

        String host = uri.getHost();
        if(host == null) {
            return;
        }
        String path = uri.getPath();
        switch (host) {
            case "console":
                if(path == null) {
                    break;
                }
                if (path.equals("/log")) {
                    // log the JS console message
                    String query = uri.getEncodedQuery();
                    Map<String, List<String>> queryParams = StringUtils.parseQuery(query);
                    List<String> messages = queryParams.get("message");
                    String message;
                    // Only the first "message" value is logged, and a missing parameter is
                    // ignored.
                    if(messages != null && messages.size() > 0) {
                        message = messages.get(0);
                        Log.d(TAG, message);
                    }
                }
                break;
            case "page":
                if(path == null) {
                    break;
                }
                switch(path) {
                    case "/ready":
                        Log.d(TAG, "webview client ready");
                        break;
                    case "/statechange":
                        Log.d(TAG, "statechange");
                        // getQueryParameter gives null when "statehash" is absent, and that null
                        // is passed on as is.
                        String stateHash = uri.getQueryParameter("statehash");
                        NavState.setStateHash(stateHash);
                        break;
                }
                break;
            case "navigation":
                if(path == null) {
                    break;
                }
                if(path.equals("/back")) {
                    Log.d(TAG, "bridge calling back");
                    // Back navigation needs the live activity, so it is silently skipped once the
                    // activity is gone.
                    ModuleActivity activity = ActivityHolder.get(activityRef);
                    if(activity != null) {
                        UrlNavigator.popBackstack(activity);
                    }
                }
                break;
            default:
                // any other host is handed to the BridgeHandler
                ModuleActivity activity = ActivityHolder.get(activityRef);
                if(activity != null) {
                    BridgeHandler bridgeHandler = BridgeHandler.create(uri, activity);
                    Log.i(TAG, "bridge to app");
                    bridgeHandler.handle();
                }
                break;
        }
    }

    // true when the active activity's current fragment does not own this webview
    boolean isForeignWebView(WebView view) {
        ModuleActivity activity = ActivityHolder.get(activityRef);

        // When the activity is gone, finishing or the app is inactive, the view is not treated as
        // foreign, so callers carry on.
        if ((activity != null)
                && !activity.isFinishing()
                && KurogoApplication.isAppActive()
                ) {
            KurogoFragment current = activity.getCurrentFragment();
            return (current == null || current.webView == null || !current.webView.equals(view));
        }
        return false;
    }

    @Override
    public synchronized void setClickLink(String url) {
        Log.d(TAG, "set click link");
        clickLink = url;
    }

    public synchronized void setLastUrl(String url) {
        ModuleActivity activity = ActivityHolder.get(activityRef);
        if (activity != null) {
            KurogoFragment fragment = activity.getCurrentFragment();

            if (fragment instanceof WebFragment) {
                // Only http and https URLs are recorded, so for example "about:blank" leaves the
                // fragment's last URL unchanged.
                if (URLUtil.isNetworkUrl(url)) {
                    WebFragment webFragment = (WebFragment) fragment;
                    webFragment.recordLastUrl(url);
                    Log.d(TAG, "Set '" + url + "' as last URL accessed for fragment.");
                }
            }
        }
    }

    public boolean isPost() {
        // Case-insensitive, and false while no method has been reported.
        return httpMethod != null && httpMethod.equalsIgnoreCase("POST");
    }

    @Override
    public void onMethodEvent(WebViewScripts.MethodEvent event) {
        httpMethod = event.getMethod();
    }

    @Override
    public void onFormSubmit(WebViewScripts.FormSubmitEvent event) {
        httpMethod = event.getMethod();

        // A GET submission only marks the next navigation as a click; a POST asks the current
        // fragment, on the UI thread, to submit its pending form; other methods are just recorded.
        if (httpMethod.equalsIgnoreCase("GET")) {
            linkClicked = true;
        } else if (httpMethod.equalsIgnoreCase("POST") && activityRef != null) {
            // wait until the form is intercepted to trigger a js submission
            ModuleActivity activity = ActivityHolder.get(activityRef);
            if(activity != null) {
                final KurogoFragment fragment = activity.getCurrentFragment();

                // The pending form is submitted only when the current fragment has a WebView.
                if (fragment != null && fragment.webView != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.submitPendingForm();
                            Log.d(TAG, "posting now " + event.getFormData());
                        }
                    });
                } else {
                    Log.d(TAG, "null fragment after form submit");
                }
            }
        }
    }

}
