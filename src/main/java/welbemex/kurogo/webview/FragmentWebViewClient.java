/*
 * Extends the base routing for web fragments: after the base client declines a URL, the override
 * dispatches it as a Kurogo URL or, with a WebFragment on top, downloads it, resets the server,
 * switches site, reloads it in the fragment or opens it as a new page. It relies on scheme and
 * currentUri set by the base call and on httpMethod, linkClicked and clickLink fed by the page
 * script. onPageStarted is passed to the superclass only when the last method was not POST, and
 * onPageFinished also ends the view's load state.
 */
package welbemex.kurogo.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.application.ServerResetHelper;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.navigation.ActivityHolder;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.StringUtils;

public class FragmentWebViewClient extends BaseWebViewClient {
    public static final String TAG2 = FragmentWebViewClient.class.getSimpleName();

    public FragmentWebViewClient(ModuleActivity activity) {
        super(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates to the string form so both API variants share one path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        boolean shouldHandle = true;
        Log.d(TAG2, "should override " + url);
        // The base method returns false only after it has set scheme to a non-bridge value, so
        // scheme can be read below.
        if (!super.shouldOverrideUrlLoading(view, url)) {
            // retain a reference to the activity locally in case it gets GCed
            final ModuleActivity activity = ActivityHolder.get(activityRef);

            // webcal links are opened over https
            String toUse = url;
            if (scheme.equals("webcal")) {
                toUse = url.replaceFirst("webcal", "https");
                Log.d(TAG2, "open calendar true " + toUse);
            }

            // if we receive a KGO request we will navigate
            final KgoUrl kgoUrl = KgoUrl.parse(toUse);
            // Webcal links skip dispatchUrl even when they parse; a dispatched Kurogo URL is
            // consumed with true.
            if(kgoUrl != null && !scheme.equals("webcal")) {
                if(UrlNavigator.dispatchUrl(activity, kgoUrl)) {
                    Log.d(TAG2, "KGO fragment handles KGO");
                    return shouldHandle;// handled by KGO
                }
            } else {
                Log.d(TAG2, "null KGOURL in link click logic "+ toUse);
            }

            //
            // try to reload in the HTML fragment
            //

            // assuming HTML fragment on top
            KurogoFragment click_fragment = activity.getCurrentFragment();
            if (click_fragment != null && click_fragment instanceof WebFragment) {
                // if kgoUrl is null, we are working with external URL

                // if kgoUrl is a _kgourl_download, we are redirect
                // requesting an off-Kurogo download
                // trigger a download to the external link
                if (kgoUrl != null && kgoUrl.params.containsKey("_kgourl_download") || StringUtils.isDownloadUrl(toUse)) {
                    final WebFragment webFragment = (WebFragment) click_fragment;
                    webFragment.download(toUse, activity);
                    Log.d(TAG2, "trigger download! " + toUse);
                } else if (scheme.equals("kgonative") &&
                        currentUri.getHost().equals("resetserver")
                ) {
                    Log.d(TAG2, "URL call to resetserver");
                    ServerResetHelper.resetServer(activity);
                    UrlNavigator.navigateToUrl(activity, KgoUrl.parse(KurogoApplication.getHomeUrl()));
                // if URL is a site switch replace the webview
                } else if(kgoUrl.isSiteSwitch()) {
                    UrlNavigator.navigateToUrl(activity, kgoUrl);
                    Log.d(TAG2, "site switch");

                // if redirect fragment (external or kurogo)
                } else {
                    WebFragment webFragment = (WebFragment) click_fragment;
                    // After a POST the fragment reloads on resume, and a POST to an external URL
                    // returns false so the WebView loads the response itself.
                    if (isPost()) {
                        webFragment.refreshOnResume = true;
                        Log.d(TAG2, "override: last is post, set refresh is true");
                        if ("external".equals(kgoUrl.getType())) {
                            // returns false if the url is posted to external server
                            return false;
                        }
                    }
                    boolean isClick = linkClicked || (clickLink != null && toUse.equals(clickLink));
                    linkClicked = false;
                    // A non-click is treated as a redirect inside the page: the view's current URL
                    // is kept as pendingUrl and the fragment reloads with the Kurogo URL.
                    if(!isClick) {
                        // still building HTML page in current HTML fragment for Kurogo setup
                        webFragment.pendingUrl = view.getUrl();
                        webFragment.loadUrl(kgoUrl);
                        Log.d(TAG2, "not a click? " + view.getUrl());
                        
                    } else {
                        // trigger an event in view
                        final boolean hasSearch = currentUri.getPathSegments().contains("search");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHolder.reset();
                                Log.d(TAG2, "override, set referrer: " + kgoUrl.getReferrer());
                                // Target "current" reloads in the current activity; any other
                                // target opens a new page.
                                if (kgoUrl.isTarget("current")) {
                                    ActivityHolder.loadInCurrent(activity, kgoUrl);
                                } else {
                                    if(hasSearch) {
                                        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    UrlNavigator.openPage(activity, kgoUrl);
                                }
                            }
                        });
                    }
                }
            } else {
                Log.d(TAG2, "click fragment is null! " + toUse);
                // With no WebFragment on top the WebView is left to load the URL itself.
                shouldHandle = false;
            }
        }
        return shouldHandle;
    }



    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // While a POST is in progress the superclass onPageStarted is skipped.
        if (!isPost()) {
            super.onPageStarted(view, url, favicon);
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        // The base method may already have called finishLoad for a matching view; here it runs for
        // every finished page and assumes the view is a KgouiWebView.
        super.onPageFinished(view, url);

        final KgouiWebView webView = (KgouiWebView) view;
        webView.finishLoad();
    }
}
