/*
 * Adds a Referer header taken from the foreground fragment's URL, then passes each OkHttp request
 * on, retrying when no response comes back and forcing a network retry on a 504. Redirects are
 * followed by hand with network-only requests, except login API redirects, which are handed to the
 * login flow and returned as they are. When a success is served purely from cache, it is returned
 * at once and a background request marked with tag(true) is sent with the cached ETag. That
 * request passes through intercept again, where a network 304 or 401 becomes an exception. Its
 * other results reach responseCallback, which either broadcasts fresh page content or loads it
 * into the current ModuleActivity on the UI thread.
 */
package welbemex.kurogo.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ActivityTracker;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.navigation.ActivityHolder;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.page.model.PageOptions;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.ParamUtils;
import welbemex.kurogo.views.ContentView;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the global current activity on the calling thread, so the Referer reflects whichever
 * screen is foremost when the request starts.
 */
public class CacheInterceptor implements Interceptor {
    public static final String tag = CacheInterceptor.class.getSimpleName();

    /**
     * Still an IOException, so it flows through OkHttp's normal failure path, but callers can
     * catch a 401 on its own.
     */
    public static class UnauthorizedException extends IOException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    /**
     * Handles the background revalidation calls enqueued from intercept. It runs on OkHttp's
     * dispatcher thread, so page updates go out by broadcast or through runOnUiThread.
     */
    private final Callback responseCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            if (e.getMessage() != null) {
                Log.d(tag,"OKGOInterceptor::onFailure threw IOException with message: " + e.getMessage());
            } else {
                Log.d(tag,"OKGOInterceptor::onFailure called");
            }
            Context appContext = KurogoApplication.getAppContext();
            // The no-connection broadcast goes out only when the failure comes with no
            // connectivity. A 304 thrown by intercept also lands here and is only logged.
            if (!KurogoApplication.isNetworkConnected(appContext)) {
                appContext.sendBroadcast(new Intent("OK_Call_No_Connection"));
                Log.d(tag,"no network, broadcast sent");
            }
        }

        @Override
        public void onResponse(Call call, Response response) {

            // A 504 is already closed inside shouldSkipResponse, so nothing more is done with it.
            if (!shouldSkipResponse(response)) {

                // A network 304 or 401 on this tagged request is turned into an exception in
                // intercept and goes to onFailure, so other error codes are the ones that arrive
                // here.
                if (!response.isSuccessful()) {
                    Log.i(tag, "Force network response!! " +response.message() + " code: " + response.code());

                    response.close();
                } else {
                    Log.d(tag, "Interceptor got response");

                    PageOptions pageOptions = PageOptions.parse(response.headers());
                    Log.d(tag, "X-Kurogo-Page-RefreshOnReturn: " + pageOptions.refreshOnReturn);
                    Log.d(tag, "X-Kurogo-Page-PullToRefresh: " + pageOptions.pullToRefresh);
                    // Coming back from login without refresh-on-return only clears the login-flow
                    // flag and releases the response, and the fetched content is not applied.
                    if(!pageOptions.refreshOnReturn && UrlNavigator.isInLoginFlow()) {
                        // reset the login flow flag
                        UrlNavigator.setInLoginFlow(false);
                        response.close();
                    }else{
                        // A missing header means nothing is applied and the body is only released
                        // at 116. For example, a value of "0" is treated as stale and broadcast,
                        // while "1" is loaded directly into the activity.
                        String autoRefreshStale = response.header("X-Kurogo-Page-AutoRefreshStale");
                        if (autoRefreshStale != null) {
                            Log.d(tag, "X-Kurogo-Page-AutoRefreshStale: " + response.header("X-Kurogo-Page-AutoRefreshStale"));

                            // any non-empty value other than "1" marks the content as stale
                            boolean isStale = !TextUtils.isEmpty(autoRefreshStale) &&
                                    !autoRefreshStale.equals("1");

                            // The body is parsed here, before the close at 116, since reading it
                            // after closing would fail.
                            String[] pageContent = ActivityHolder.parseContent(response);

                            // Stale content is broadcast with its options and content as extras,
                            // so it is up to the receivers to apply it.
                            if (isStale) {
                                Intent broadcastIntent = new Intent(ContentView.ACTION_BROADCAST);
                                broadcastIntent.putExtra("PageOptions", pageOptions);
                                broadcastIntent.putExtra("PageContent", pageContent);

                                if (KurogoApplication.isAppActive()) {
                                    Context appContext = KurogoApplication.getAppContext();
                                    appContext.sendBroadcast(broadcastIntent);
                                } else {
                                    Log.w(tag, "no app, no broadcast of updated content");
                                }
                            } else {
                                // The current activity is read when the callback runs, which can
                                // be a different screen from the one that issued the request.
                                if (KurogoApplication.isAppActive() &&
                                        ActivityTracker.sCurrentActivity instanceof ModuleActivity) {
                                    loadResponseIntoActivity((ModuleActivity)
                                            ActivityTracker.sCurrentActivity, pageContent, pageOptions);
                                } else {
                                    Log.e(tag, "cannot update page with new content - is app active? "
                                            + KurogoApplication.isAppActive());
                                }
                            }
                        }else{
                            Log.d(tag, "X-Kurogo-Page-AutoRefreshStale missing from response from URL: " + response.request().url().toString());
                        }

                        response.close();



                    }
                }
            }
        }
    };



    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder originalBuilder = originalRequest.newBuilder();

        // Stays null when the foreground activity is not a ModuleActivity or has no current
        // fragment, and then no Referer is added.
        String referer = null;
        if (ActivityTracker.sCurrentActivity instanceof ModuleActivity) {
            ModuleActivity activity = (ModuleActivity) ActivityTracker.sCurrentActivity;
            if (activity != null) {
                KurogoFragment fragment = activity.getCurrentFragment();
                if (fragment != null) {
                    referer = fragment.getUrl();
                }
            }
        }

        if (referer != null) {
            originalBuilder.header("Referer", referer);
        }

        Request newRequest = originalBuilder.build();
        // Captured before any redirect, so the 401 message, PageOptions.parse and the api or
        // external component checks below all use the first URL even after hops.
        String originalURL = newRequest.url().toString();

        Response response = chain.proceed(newRequest);

        /////////////////////////////////////////////////////////////////
        // NULL RESPONSE? RETRY
        ////////////////////////////////////////////////////////////////
        if (response == null) {
            Log.d(tag, "null response retry");
            // Makes up to four more attempts, with tryCount running from 0 to 3, before throwing.
            int tryCount = 0;
            while (response == null && tryCount <= 3) {
                response = chain.proceed(originalRequest.newBuilder().build());
                tryCount++;
            }
            if (response == null) {
                Log.e(tag, "Hit max retries");
                throw new IOException("Hit max retries");
            }
        }

        Log.d(tag,"response code " + response.code());

        // HANDLE 504 RESPONSES
        response = handleGatewayTimeout(response, chain, originalRequest);

        /////////////////////////////////////////////////////////////////
        // HANDLE REDIRECTS
        // manually follow redirects with forced network requests
        ////////////////////////////////////////////////////////////////
        if (response.isRedirect()) {
            String location;
            // max redirects
            int i = 0;
            // Follows at most 11 hops. i is bumped before each one, so the loop stops at i == 11,
            // and a response still marked by isRedirect() then throws below.
            while (response.isRedirect() && i <= 10) {
                location = response.header("Location");

                if (!TextUtils.isEmpty(location)) {
                    // When resolve() yields a URL for the Location, its string replaces the raw header
                    // value. Otherwise the raw value is kept.
                    if (response.request().url().resolve(location) != null) {
                        location = response.request().url().resolve(location).toString();
                    }
                } else {
                    location = null;
                }

                Log.d(tag,"location: " + location);

                // A missing or empty Location ends the loop with i still at 10 or below, so the
                // check at 230 does not throw and the redirect response itself flows on to the
                // handling below.
                if (TextUtils.isEmpty(location)) {
                    Log.d(tag, "empty location or invalid url");
                    break;
                }

                // Counted before the login check, so a login redirect also uses up a hop, although
                // it returns at once.
                i++;

                // if it's a login url,
                // don't follow it, just return
                // the redirect response as is
                if (ParamUtils.isLoginApiUrl(location)) {
                    KgoUrl kUrl = KgoUrl.parse(location);

                    // The login flow starts only when the URL needs login or starts with the login
                    // prefix. Other login API URLs are returned without any navigation.
                    if (ParamUtils.requiresLogin(kUrl) || location.startsWith(AppConstants.LOGIN_PREFIX)) {
                        // enter the login flow
                        UrlNavigator.redirectToLogin(kUrl);
                    }

                    Log.d(tag, "login api, interceptor redirect to login " + location);
                    return response;
                }

                // Each earlier hop is closed before the next proceed, and every hop forces the
                // network so that a cached copy of the target is not used.
                response.close();
                response = chain.proceed(originalRequest.newBuilder()
                        .url(location)
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build());
            }

            Log.d(tag,i + " response code after redirect " + response.code());

            if (response.isRedirect() && i > 10) {
                Log.e(tag, "hit max redirects here");
                response.close();
                throw new IOException("Hit max redirects");
            }
        }
        // END HANDLE REDIRECTS


        // a tagged original request answered by the network
        if (response.networkResponse() != null && originalRequest.tag() != null) {
            // The background revalidation requests built at 270 carry tag(true) and reach this
            // branch when the network answers them.
            if (!response.isSuccessful()) {

                // A 304 means the If-None-Match ETag still matches. The exception stops the
                // callback from reloading content it already has.
                if (response.code() == 304) {
                    response.close();
                    throw new IOException("Cache is up to date");
                } else {
                    Log.w(tag, "force network call is not successful " +
                            response.code() + ": " + response.message());
                    // Failures other than 304 and 401 fall through and are returned to the caller
                    // as they are.
                    if (response.code() == 401) {
                        response.close();
                        throw new UnauthorizedException(originalURL + "responded with a 401 status code");
                    }
                }

            } else {
                Log.d(tag, "tagged call returns network response");
                PageOptions.parse(response,originalURL);
            }
        } else {
            if (response.isSuccessful()) {
                // response came from the cache, not from the network
                if (response.cacheResponse() != null && response.networkResponse() == null) {

                    Log.i(tag,"cached response success");
                    // do background ETag-based call to update the data
                    OkHttpClient client = CacheUtils.getClient();

                    // The cached ETag is sent as If-None-Match, so an unchanged resource comes
                    // back as a 304.
                    String etag = response.header("ETag");

                    Request.Builder redirectRequestBuilder =
                            originalRequest.newBuilder()
                                    .cacheControl(CacheControl.FORCE_NETWORK) // force network call
                                    .tag(true);

                    // preserve Referer  in this network call (if that was originally there)
                    if (referer != null) {
                        redirectRequestBuilder.header("Referer", referer);
                    }

                    if (!TextUtils.isEmpty(etag))
                        redirectRequestBuilder.header("If-None-Match", response.header("ETag"));


                    if (KgoUrl.parse(originalURL).hasComponent("api") ||
                            (TextUtils.isEmpty(etag) && KgoUrl.parse(originalURL).hasComponent("external"))) {
                        client.newCall(redirectRequestBuilder.build());
                    } else {
                        // Runs asynchronously on the shared client, so its result reaches
                        // responseCallback after the cached response has already been returned.
                        client.newCall(redirectRequestBuilder.build()).enqueue(responseCallback);
                    }

                } else {
                    Log.d(tag, "successful response is from the network");
                }
            } else {
                // Failed responses that did not come from a tagged network call are passed back
                // without any retry.
                Log.w(tag, "response is not successful " + response.code() + ": " + response.message());
            }

            Log.i(tag, "Interceptor end, return response");
        }
        return response;
    }

    /**
     * Returns any status other than 504 unchanged. OkHttp also produces a 504 for a cache-only
     * request that has nothing cached, and that case is retried here over the network.
     */
    Response handleGatewayTimeout(Response response,
                            Chain chain,
                            Request originalRequest) throws IOException{
        if (response.code() == 504) {

            // if the app is inactive, terminate the call
            if (!KurogoApplication.isAppActive()) {
                response.close();
                throw new IOException("App is not active");
            }

            Context appContext = KurogoApplication.getAppContext();
            // With no connection, the broadcast lets the UI show an error page before the
            // exception ends the call.
            if (!KurogoApplication.isNetworkConnected(appContext)) {
                Log.e(tag,"network problem, show error loading page");
                appContext.sendBroadcast(new Intent("OK_Call_No_Connection"));
                response.close();
                throw new IOException("Network problem, show error loading page");
            }

            /////////////////////////////////////////////////////////////////
            // GATEWAY 504 TIMEOUT? FORCE NETWORK
            ////////////////////////////////////////////////////////////////
            response.close();
            // Only one forced network retry is made. A second 504 is returned to intercept as it
            // is.
            response = chain.proceed(originalRequest
                    .newBuilder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build());

            if (response == null) {
                Log.e(tag, "no cache response, no response force network " +
                        originalRequest.url().toString());
                throw new IOException("no cache response, no response on force network");
            }
        }
        return response;
    }

    /**
     * @param currentActivity must be the most-visible (sCurrentActivity)
     * @param content new content to load into an existing Activity
     * @param pageOptions new header information for the content
     *
     * Runs on the UI thread with a Runnable.
     */
    public static void loadResponseIntoActivity(final ModuleActivity currentActivity,
                                                final String[] content,
                                                final PageOptions pageOptions) {
        // The fragment is captured on the calling thread before posting, so content goes to the
        // fragment that was current at that moment.
        final KurogoFragment fragment = currentActivity.getCurrentFragment();

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    Log.d(tag, "activity loading response into fragment");

                    // Only a WebFragment also receives the page options, and other fragment types
                    // get the content alone.
                    ActivityHolder.setContent(fragment, content);

                    if (fragment instanceof WebFragment && pageOptions != null) {
                        ((WebFragment)fragment).setPageOptions(pageOptions);
                    }
                } else {
                    Log.w(tag, "no fragment for network response");
                    // Without a fragment, the content is dropped and the user sees a short generic
                    // error toast.
                    Toast.makeText(currentActivity,R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////

    /**
     * @param response
     * @return true if response is null or its status code is 504.
     */
    public static boolean shouldSkipResponse(Response response) {
        // Besides reporting the result, a 504 response is closed here, so callers must not read it
        // afterwards.
        boolean result = false;
        if (response == null) {
            Log.d(tag,"skip null response");
            result = true;
        } else if (response.code() == 504) {
            Log.d(tag,"skip empty response");
            response.close();
            result = true;
        }
        return result;
    }
}
