/*
 * Routes KgoUrl values to a destination in a ModuleActivity. dispatchUrl first tries special
 * handlers (site switch, external link, native app, auth API, login API, external type and
 * plugins) and reports whether it took the url; the navigate and open methods otherwise load the
 * url through ActivityHolder.setFragmentFromUrl. Back navigation resolves a parent keyword
 * ("current", "module", "none", "site") or an encoded url through goToParent and the pop methods,
 * which prefer popping the FragmentManager back stack by tag or entry name and fall back to
 * NavState.homeUrl. Login runs from handleLoginApi or redirectToLogin, through a stored-token
 * check, to credential confirmation or a login screen, and finishLogin or openPendingLogin return
 * afterwards. The static flags inLoginFlow and redirectingToLogin are process-wide state shared by
 * these calls.
 */
package welbemex.kurogo.navigation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ActivityTracker;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.ErrorInfo;
import welbemex.kurogo.fragment.CredentialPrompt;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.fragment.LoginAuthority;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.fragment.SplashFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.network.AppCacheUtils;
import welbemex.kurogo.plugin.NavActivityPlugin;
import welbemex.kurogo.plugin.NavPlugin;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.IntentUtils;
import welbemex.kurogo.util.ParamUtils;
import welbemex.kurogo.util.StringUtils;

/**
 * Class responsible for managing navigation among scene objects.
 */
public class UrlNavigator {
	public static final String TAG = UrlNavigator.class.getSimpleName();
    /**
     * Process-wide flag read by navigateToUrlWithHome: while it is true, that method does not
     * reset the screen loader before a page is opened.
     */
    public static boolean inLoginFlow = false;
    /**
     * Set to true by redirectToLogin before it branches, and cleared by replaceWithModule,
     * openModuleWithLogin, finishLogin and openPendingLogin.
     */
    public static boolean redirectingToLogin = false;

    public static void setInLoginFlow(boolean isInLoginFlow) {
        inLoginFlow = isInLoginFlow;
    }

    public static boolean isInLoginFlow() {
        return inLoginFlow;
    }


	/**
	 * Navigate to url.
	 *
	 * @param moduleActivity the module activity
	 * @param url the url
	 */
	public static void navigateToUrl(ModuleActivity moduleActivity,
			KgoUrl url) {

		// A request that arrives while the app is in the background is only logged; no dispatch or
		// fragment change happens.
		if (!KurogoApplication.isInForeground()) {
			Log.e(TAG, "App is not in the foreground");
		} else if (url == null) {
			// A null url goes to navigateToUrlWithHome, which substitutes the parsed site home url
			// and resets the loader.
			navigateToUrlWithHome(moduleActivity, null, true);
        } else if (!dispatchUrl(moduleActivity, url)) {

            // Reaching here means dispatchUrl did not take the url, so it ends up as a fragment in
            // this activity unless a back-stack pop reaches its web parent first.
            Log.d(TAG, "mgr url fell through to navigateToUrl");
            KurogoFragment kgf = moduleActivity.getCurrentFragment();
            String parentUrlStr = url.getParent();
            // Empty, "none", "module", "site" and "current" are parent keywords, not urls, so only other
            // values are decoded and parsed.
            if (!(TextUtils.isEmpty(parentUrlStr) || parentUrlStr.equals("none") || parentUrlStr.equals("module") || parentUrlStr.equals("site") || parentUrlStr.equals("current"))) {
                // A custom parent arrives percent-encoded and is decoded before parsing; for
                // example "web%2Fpage" becomes "web/page".
                parentUrlStr = Uri.decode(parentUrlStr);
                KgoUrl parent = KgoUrl.parse(parentUrlStr);

                // The back stack is only tried when the parent is a web module url and the current
                // page is a WebFragment. If the pop succeeds and a current fragment remains,
                // navigation stops; otherwise it falls through to a fresh fragment.
                if (parent.isModule("web") && isWebFragment(kgf)) {

                    FragmentManager fm = moduleActivity.getFragmentManager();
                    // Pops only when a fragment tagged with the parent url exists. Flag 0 keeps
                    // the named entry on the stack, so the parent page becomes the current one.
                    if (fm.findFragmentByTag(parent.getUrl()) != null) {
                        if(fm.popBackStackImmediate(parent.getUrl(), 0)) {
                            if (moduleActivity.getCurrentFragment() != null) {
                                return;
                            }
                            // Reached when the pop succeeded but left no current fragment;
                            // execution falls through and builds the requested url as a new
                            // fragment.
                            Log.w(TAG, "bad nav to custom parent: " + parent.getUrl());

                        }
                    }
                }
            }


				// Used both when no parent shortcut applied and when the back-stack pop produced
				// no page.
				ActivityHolder.setFragmentFromUrl(moduleActivity, url);
		}
	}

    /**
     * Starts a ModuleActivity for the url with the task-clearing flags that launchActivity sets,
     * finishes the caller, then ends the login redirect state.
     */
    public static void replaceWithModule(Activity activity, String url) {
        launchActivity(activity, ModuleActivity.newIntent(activity, url), 0);
        activity.finish();
        redirectingToLogin = false;
    }

    public static void openModuleWithLogin(Activity activity, String urlStr) {
        Intent i = ModuleActivity.newIntent(activity, urlStr);
        // FRAGMENT_LOGIN is added only when the caller's intent has extras that lack
        // _kgologin_from_url; an intent with no extras gets no mark.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle!=null) {
            if(!bundle.containsKey("_kgologin_from_url")) {
                i.putExtra(LoginActivity.FRAGMENT_LOGIN, "true");
            }
        }
        launchActivity(activity, i, 0);
        redirectingToLogin = false;
        activity.finish();
    }

	/**
	 * Uses the same parent handling as the fallback in navigateToUrl, but with no foreground check
	 * and no up-front dispatchUrl. Unless a back-stack pop reaches the web parent, every path ends
	 * in navigateToUrlWithHome, which dispatches the url itself.
	 */
	public static void navigateWithParent(ModuleActivity activity,
                                          KgoUrl url) {
        KurogoFragment currentFragment = activity.getCurrentFragment();

        String parentUrlStr = url.getParent();

        //parent null should show url with current fragment
        if (parentUrlStr == null || parentUrlStr.equals("none") || parentUrlStr.equals("module") || parentUrlStr.equals("site") || parentUrlStr.equals("current")) {
            // A keyword parent is not a url, so the url opens directly. Passing false for external
            // urls means that an external url with _kgourl_nativebrowser=internal_page keeps the
            // current screen without a loader reset.
            boolean useCurrent = !url.getType().equals("external");
            navigateToUrlWithHome(activity, url, useCurrent);
            return;
        }

		parentUrlStr = Uri.decode(parentUrlStr);
        KgoUrl parent = KgoUrl.parse(parentUrlStr);

        // This is the same web-parent back-stack shortcut as in navigateToUrl. Any other parent,
        // or a pop that leaves no page, opens the url with the loader reset.
        if (parent.isModule("web") && isWebFragment(currentFragment)) {

            FragmentManager fm = activity.getFragmentManager();
            if (fm.findFragmentByTag(parent.getUrl()) != null) {
                if(fm.popBackStackImmediate(parent.getUrl(), 0)) {
                    if (activity.getCurrentFragment() != null) {
                        return;
                    }
                    Log.w(TAG, "bad nav to custom parent: " + parent.getUrl());

                }
            }
        }

        navigateToUrlWithHome(activity,url, true);

	}

    /**
     * Returns true only when the app named by _kgourl_nativeappreference was launched. It also
     * returns true when that launch fails, the url's own host is play.google.com, and a market
     * details intent for that id was started.
     */
    static boolean openNativeApp(ModuleActivity moduleActivity, KgoUrl url) {
        Log.w(TAG, "open native type");
        String targetApp = ParamUtils.getParam(url, "_kgourl_nativeappreference");
        if(TextUtils.isEmpty(targetApp)) {
            Log.w(TAG, "bad native app reference parameter");
            return false;
        }

        if (IntentUtils.launchApp(moduleActivity, targetApp)) {
            return true;
        } else {
            // fall back to the Play Store listing of the app
            if ("play.google.com".equals(Uri.parse(url.getUrl()).getHost())) {

                Uri uri = Uri.parse("market://details?id="+ targetApp);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                moduleActivity.startActivity(goToMarket);
                return true;
            }
        }

        return false;
    }


	public static void switchSiteAndOpen(final Activity activity,
			final KgoUrl url) {
        // Both NavState site fields are nulled before switching, whether or not the switch then
        // succeeds.
        NavState.siteData = null;
        NavState.siteConfig = null;

		// Only urls of type "app" clear the app cache before the switch.
		if (url.getType().equals("app")) {
			AppCacheUtils.clearCache(KurogoApplication.getAppContext());
		}

		// NavState.switchSite reports success. The follow-up UI work is posted through
		// runOnUiThread, so this method can be called from a background thread.
		if (NavState.switchSite(url)) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A ModuleActivity restarts in place and then refreshes the cache; any other
					// activity is replaced by a new ModuleActivity opened at the url.
					if (activity instanceof ModuleActivity) {
						ModuleActivity moduleActivity = (ModuleActivity) activity;
						moduleActivity.restart();
						AppCacheUtils.refreshCache(KurogoApplication.getAppContext());
					} else {
						launchActivity(activity, ModuleActivity.newIntent(activity, url), 0);
						activity.finish();
					}
				}
			});
		} else {
			// On failure the alert is shown directly, without posting to the UI thread, and the
			// activity stays where it was.
			Resources r = activity.getResources();
			DialogUtils.showAlert(
				activity,
				r.getString(R.string.error_site_switch_failed),
				r.getString(R.string.error_site_switch_failed_description)
			);
		}
	}

    /**
     * Returns true when the url was handed off outside the fragment stack (embedded external view,
     * native app or browser). It returns false when the url should load as a page inside the app.
     */
    public static boolean openExternalType(ModuleActivity moduleActivity, KgoUrl url) {
        Log.d(TAG, "open external type");

        if(url.params.containsKey("_kgourl_nativebrowser")) {
            String val = url.params.get("_kgourl_nativebrowser");
            switch(val) {
                case "external_embedded":
                    new ExternalEmbeddedView(moduleActivity, url.getUrl());
                    return true;
                // external_app tries the native app first and otherwise opens the browser, so this
                // case returns true even when no app opens.
                case "external_app":
                    if(url.params.containsKey("_kgourl_nativeappreference") && openNativeApp(moduleActivity, url)) {
                        return true;
                    }
                    IntentUtils.openInBrowser(moduleActivity, url.getUrl());
                    return true;
                // internal_page and internal return false at once, skipping the external browser
                // and target checks below; any other value falls through to those checks.
                case "internal_page":
                    return false;
                case "internal":
                    return false;
            }
        }

        // Only the exact string "1" turns on the external browser flag. A target that
        // StringUtils.isExternalTarget accepts also opens the browser.
        boolean autoBrowser =  "1".equals(url.params.get("_kgourl_externalbrowser"));
        if (autoBrowser || StringUtils.isExternalTarget(url.getTarget())) {
            Log.d(TAG, "calling external browser");
            IntentUtils.openInBrowser(moduleActivity, url.getUrl());
            return true;
        }

        return false;
    }

	/**
	 * Checks run in a fixed order and the first match wins; for example, a site-switch url is
	 * switched even if it is also an external link. handled stays false only for an unopened
	 * native_app or external url, or for a url with no plugin, and callers then load it as a
	 * fragment.
	 */
	public static boolean dispatchUrl(ModuleActivity moduleActivity, KgoUrl url) {
        boolean handled = false;

		if (url.isSiteSwitch()) {
			switchSiteAndOpen(moduleActivity, url);
            handled = true;
        } else if (url.isExternalLink()) {
            // Because isExternalLink is tested before the type checks, such urls go to the browser
            // whatever their type.
            IntentUtils.openInBrowser(moduleActivity, url.getUrl());
            handled = true;
        } else if (url.getType().equals("native_app")) {
            handled = openNativeApp(moduleActivity, url);
        } else if(url.getFullUrl().startsWith(AppConstants.AUTH_API)) {
            LoginFragment.openAuthUrl(moduleActivity, url.getFullUrl());
            handled = true;
		} else if (ParamUtils.isLoginApi(url)) {
			Log.i(TAG, "login API action sent");
            handleLoginApi(moduleActivity, url);
            handled = true;
        } else if(url.getType().equals("external")) {
            handled = openExternalType(moduleActivity, url);
		} else {
			// A plugin that is not a NavActivityPlugin is still reported as handled, so no
			// fragment is built for it.
			NavPlugin plugin = url.getPlugin();
			if (plugin != null) {
				if (plugin instanceof NavActivityPlugin) {
					Intent i = new Intent(moduleActivity, plugin.activityClass);
					if (((NavActivityPlugin) plugin).extras != null) {
						i.putExtras(((NavActivityPlugin) plugin).extras);
					}
					// Request code 45 makes launchActivity use startActivityForResult, so the
					// plugin's result comes back to this ModuleActivity's onActivityResult.
					launchActivity(moduleActivity, i, 45);
					Log.d(TAG, "called start activity: " + plugin.name);
					handled = true;
				} else {
					Log.w(TAG, "plugin navigation, plugin is not an activity "
							+ plugin.name);
					handled = true;
				}
			}
		}
        return handled;
	}

    /**
     * On API levels below Lollipop this always returns false, without asking the keyguard.
     */
    public static boolean isDeviceSecured(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager mgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return mgr.isKeyguardSecure();
        }
        return false;
    }

    public static boolean isWebFragment(KurogoFragment fragment) {
        return fragment instanceof WebFragment;
    }

    public static void launchActivity(Activity fromActivity,
                                      Intent intent,
                                      int requestCode) {
        // setFlags overwrites any flags the intent already carries, so flags set by callers are
        // replaced by these two.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // 0 means no result is wanted. Any other code, such as 45 for plugins or
        // TabLoginActivity.REQUEST_CODE_LOGIN, goes through startActivityForResult.
        if(requestCode == 0) {
            fromActivity.startActivity(intent);
        } else {
            fromActivity.startActivityForResult(intent, requestCode);
        }
    }
    /**
     * The loader is shown only on a fragment that is still added to its activity; the action bar
     * title is cleared in every case.
     */
    public static void resetScreenLoader(KurogoFragment fragment, ModuleActivity activity) {
        Log.w(TAG, "screen change shows loader");
        if(fragment!=null && fragment.isAdded()) {
            fragment.showLoader();
        }

        activity.getActionBar().setTitle("");
    }

    static void handleToken(ModuleActivity moduleActivity, KgoUrl url) {
        Log.i(TAG, "handle token");

        KurogoFragment kgf = moduleActivity.getCurrentFragment();
        // mark the web fragment as handling a login token
        if (isWebFragment(kgf)) {
            ((WebFragment) kgf).handlingToken = true;
        }

        // The loader reset here is skipped when there is no current fragment.
        if(kgf != null) {
            resetScreenLoader(kgf, moduleActivity);
        }

        // For a token request, credential params are appended to the full url and the user
        // confirms their identity: by fingerprint when CredentialPrompt reports it is available,
        // otherwise by the device pin, pattern or password. Any other url goes to startLogin.
        if (ParamUtils.isTokenRequest(url)) {
            String actionStr = url.getFullUrl();

            if(CredentialPrompt.isFingerprintAvailable(moduleActivity)) {

                Log.i(TAG, "print check");
                String credentialsUrl = actionStr + ParamUtils.getCredentialParams(moduleActivity, actionStr);

                showPrintAuth(moduleActivity, credentialsUrl);
            } else {
                Log.i(TAG, "pin/pattern/pwd check");
                String credentialsUrl = actionStr + ParamUtils.getCredentialParams(moduleActivity, actionStr);
                showCredentialPrompt(moduleActivity, credentialsUrl);
            }
        } else {
            startLogin(moduleActivity, url);
        }
    }

    /**
     * Shows the CredentialPrompt through show(FragmentManager, tag) under the FRAGMENT_LOGIN tag,
     * carrying the credentials url.
     */
    public static void showPrintAuth(ModuleActivity activity, String url) {
        CredentialPrompt frag = CredentialPrompt.newInstance(url);
        frag.show(activity.getFragmentManager(), LoginActivity.FRAGMENT_LOGIN);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showCredentialPrompt(ModuleActivity activity, String url) {
        // The platform's createConfirmDeviceCredentialIntent returns null when no secure lock
        // screen is set, and that case leads to the login fallback below.
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent i = km.createConfirmDeviceCredentialIntent(activity.getString(R.string.opt_title),
                activity.getString(R.string.confirm_credential_msg));
        // While the confirmation activity is open, the url is kept as a toolbar view tag under
        // R.id.content_frame.
        activity.mToolbar.setTag(R.id.content_frame, url);
        resetScreenLoader(activity.getCurrentFragment(), activity);

        if(i !=null) {
            // Request code 21 returns the confirmation result to this activity's onActivityResult.
            activity.startActivityForResult(i, 21);
        } else { //just present login if there is no other handler
            startLogin(activity, KgoUrl.parse(url));
        }
    }

    /**
     * Handles the token if one is stored for the url's authority,
     * otherwise starts login.
     * @param moduleActivity
     */
    public static void handleLoginApi(ModuleActivity moduleActivity, KgoUrl url) {
        resetScreenLoader(moduleActivity.getCurrentFragment(), moduleActivity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(moduleActivity.getApplicationContext());
        // Counts as logged in only when the url is a token request and the default shared
        // preferences hold the key for its _kgologin_authority; a url that is not a token request
        // always goes to startLogin.
        boolean isLoggedIn = ParamUtils.isTokenRequest(url)
                && prefs.contains(LoginAuthority.getTokenKey(url.params.get("_kgologin_authority")));

        if (isLoggedIn) {
            handleToken(moduleActivity, url);
        } else {
            startLogin(moduleActivity, url);
        }

    }

    /**
     * An embedded-login url goes to startTabLogin, which repeats the token check before showing a
     * LoginFragment in this activity; any other url starts TabLoginActivity for a result.
     */
    public static void startLogin(ModuleActivity moduleActivity, KgoUrl url) {

        if(ParamUtils.isEmbeddedLogin(url)) {
            startTabLogin(moduleActivity, url);
        } else { //start a Login activiity instance
            launchActivity(moduleActivity,
                    TabLoginActivity.newIntent(moduleActivity, url),
                    TabLoginActivity.REQUEST_CODE_LOGIN);
        }
    }

    public static void redirectToLogin(final KgoUrl loginUrl) {
        if(!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot process redirect to login, app is not in focus");
        } else {
            // The flag is set before either branch runs, including the auth-API branch.
            redirectingToLogin = true;
            // No activity is passed in, so the method works on whichever activity ActivityTracker
            // last recorded as current.
            final Activity activity = ActivityTracker.sCurrentActivity;


            // An auth-API url on a ModuleActivity opens at once on the calling thread; every other
            // case is posted to the UI thread.
            if(loginUrl.getFullUrl().startsWith(AppConstants.AUTH_API) && activity instanceof ModuleActivity) {
                LoginFragment.openAuthUrl((ModuleActivity) activity, loginUrl.getFullUrl());
                Log.d(TAG, "redirectToLogin from Interceptor");
            } else {
                Log.d(TAG, "server callback to fragment");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A non-module activity is replaced by a new ModuleActivity opened at the
                        // login url's full form.
                        if(activity instanceof ModuleActivity) {
                            Log.d(TAG, "redirected login");
                            handleLoginApi((ModuleActivity) activity, loginUrl);
                        } else {
                            Log.w(TAG, "login creates new Module Activity");
                            replaceWithModule(activity, loginUrl.getFullUrl());
                        }
                    }
                });
            }
        }
    }

    public static void startTabLogin(ModuleActivity moduleActivity, KgoUrl url) {
        resetScreenLoader(moduleActivity.getCurrentFragment(), moduleActivity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(moduleActivity.getApplicationContext());
        // Same stored-token check as in handleLoginApi; when it fails, the login form is shown as
        // a fragment in this activity rather than in a separate activity.
        boolean isLoggedIn = ParamUtils.isTokenRequest(url) && prefs.contains(LoginAuthority.getTokenKey(url.params.get("_kgologin_authority")));

        if (isLoggedIn) {
            handleToken(moduleActivity, url);
        } else {
            showLoginFragment(moduleActivity, url);
        }
    }

    public static void showLoginFragment(final ModuleActivity moduleActivity, final KgoUrl url) {
        final FragmentManager fm = moduleActivity.getFragmentManager();

        moduleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is tagged with getUrl() but its back stack entry is named with
                // getFullUrl(), so any later pop by entry name has to use the full form.
                Bundle args = ParamUtils.buildLoginArgs(moduleActivity, url);
                LoginFragment frag = LoginFragment.newInstance(args);
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state. executePendingTransactions then applies it before the action
                // bar is shown.
                fm.beginTransaction().replace(R.id.content_frame, frag, url.getUrl())
                        .addToBackStack(url.getFullUrl())
                        .commitAllowingStateLoss();
                fm.executePendingTransactions();
                moduleActivity.getActionBar().show();
            }
        });
    }

    /**
     * Resolves where to go after login. A url parent is decoded and parsed, "site" maps to the
     * home url, and the keywords current, none and module give null. With an empty parent, the
     * _kgologin_referer_url parameter is used if present; otherwise the result is null.
     */
    public static KgoUrl getLoginReturnUrl(KgoUrl loginUrl) {
        KgoUrl returnUrl = null;
        if (!TextUtils.isEmpty(loginUrl.getParent())) {
            String returnParent = loginUrl.getParent();
            if (!returnParent.equals("current") && !returnParent.equals("none") && !returnParent.equals("module")) {
                if (returnParent.equals("site")) {
                    returnUrl = KgoUrl.parse(NavState.homeUrl);
                } else {
                    try {
                        // URLDecoder also turns "+" into a space, unlike the Uri.decode used for
                        // parents elsewhere; for example "a%2Fb+c" becomes "a/b c".
                        String url = URLDecoder.decode(loginUrl.getParent(), "utf-8");
                        returnUrl = KgoUrl.parse(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.e(TAG, "error with Nav parent decoding forl Auth API " + e.getMessage());
                    }
                }
            }
        } else if (loginUrl.params.containsKey("_kgologin_referer_url")) {
            returnUrl = KgoUrl.parse(ParamUtils.getParam(loginUrl, "_kgologin_referer_url"));
        }

        return returnUrl;
    }

    /**
     * Returns to the expected url after a successful login.
     * @param moduleActivity
     * @param loginUrl
     */
    public static void finishLogin(ModuleActivity moduleActivity, KgoUrl loginUrl) {
        KgoUrl returnUrl = getLoginReturnUrl(loginUrl);

        // The authority is compared below with NavState.loginAuthority, so a stored return url is
        // used only when the two match.
        String authority = loginUrl.params.get("_kgologin_authority");

        KurogoFragment fragment = moduleActivity.getCurrentFragment();
        if(returnUrl != null) {
            Log.d(TAG, "Returning back to URL: " + returnUrl.getFullUrl());

            // Returns only when the current fragment is a LoginFragment whose activity is a
            // ModuleActivity; otherwise the computed returnUrl is left unused.
            if(fragment instanceof LoginFragment && fragment.getActivity() instanceof ModuleActivity) {
                popToParent(moduleActivity, returnUrl);
            }

        } else if(NavState.loginAuthority != null && NavState.loginAuthority.equals(authority) && NavState.loginReturnUrl!=null) {

            // When the login url yields no return url, a stored NavState.loginReturnUrl for the
            // same authority opens in a new ModuleActivity, and this activity is finished.
            openModuleWithLogin(moduleActivity, NavState.loginReturnUrl);
        }

        // Clearing the loginLoader tag and the redirect flag runs on every path, whether or not
        // any navigation happened.
        moduleActivity.mToolbar.setTag(R.id.loginLoader, null);
        redirectingToLogin = false;
    }

    /**
     * Opens the url stored for after login, if any.
     * @param moduleActivity
     * @return whether a stored url was opened
     */
    public static boolean openPendingLogin(ModuleActivity moduleActivity) {
        if (NavState.loginReturnUrl != null) { //route to where the login API should go
            KgoUrl returnTo = KgoUrl.parse(NavState.loginReturnUrl);
            // A stored url that parses to null leaves the tag and the flag unchanged and makes the
            // method return false.
            if(returnTo != null) {
                // Unlike finishLogin, this loads the stored url into the current activity instead
                // of starting a new one.
                ActivityHolder.setFragmentFromUrl(moduleActivity, returnTo);

                moduleActivity.mToolbar.setTag(R.id.loginLoader, null);
                redirectingToLogin = false;
                return true;
            }
        }

        return false;
    }

    public static void showHome(ModuleActivity moduleActivity) {
        // set backstack to home fragment
        FragmentManager fm = moduleActivity.getFragmentManager();

        Log.d(TAG, "set new home fragment");
        // Pops inclusively back to the entry whose id is 0, then loads NavState.homeUrl into the
        // activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The action bar is only hidden here, when a loaded site config says not to show it; this
        // method never shows it again.
        if(NavState.siteConfig != null && !NavState.siteConfig.showsActionBar()) {
            moduleActivity.getActionBar().hide();
        }
        ActivityHolder.setFragmentFromUrl(moduleActivity, NavState.homeUrl);

    }

    /**
     * If in the navGroup, return to previous navGroup item, else return to
     * the tabbed home screen
     */
    public static void popNavGroup(ModuleActivity moduleActivity) {

        KurogoFragment currentFragment = moduleActivity.getCurrentFragment();
        WebFragment fragment = currentFragment instanceof WebFragment ? (WebFragment) currentFragment : null;

        if (fragment != null) {
            // Only WebFragments carry a nav group. Any other fragment, or a web fragment with no
            // nav group id, leads to home.
            KgoUrl navGroupUrl = getNavGroupParent(fragment);
            if (navGroupUrl != null) {
                FragmentManager fm = moduleActivity.getFragmentManager();
                // If the nav group page is still on the stack it is popped back to; otherwise it
                // is opened again through navigateToUrl.
                if (fm.findFragmentByTag(navGroupUrl.getUrl()) !=null) {
                    UrlNavigator.popToParent(moduleActivity,
                            navGroupUrl);
                    Log.i(TAG, "popping to navgroup parent " + navGroupUrl.getUrl());

                } else {
                    UrlNavigator.navigateToUrl(moduleActivity,
                            navGroupUrl);
                }
            } else {
                // showHome is skipped while the app is in the background, but the warning is
                // logged either way.
                if(KurogoApplication.isInForeground()) {
                    showHome(moduleActivity);
                }
                Log.w(TAG, "nav group parent not found");
            }
        } else {
            Log.w(TAG, "nav group home not found");
            if(KurogoApplication.isInForeground()) {
                showHome(moduleActivity);
            }

        }

    }

    /**
     * Returns null for a missing nav group or an empty id; otherwise it returns whatever NavState
     * maps that id to.
     */
    public static KgoUrl getNavGroupParent(WebFragment fragment) {
        return fragment.navGroup != null
                && !TextUtils.isEmpty(fragment.navGroup.id) ? NavState
                .getNavGroupUrl(fragment.navGroup.id) : null;
    }

    /**
     * With an empty stack it shows home and returns true, so callers skip their own pop logic;
     * false means the stack was left untouched.
     */
    static boolean popHomeIfEmpty(ModuleActivity moduleActivity, FragmentManager fm) {
        boolean didPop = false;

        if (fm.getBackStackEntryCount() < 1) {
            Log.d(TAG, "pop home, empty backstack");
            didPop = true;
            showHome(moduleActivity);
        }

        return didPop;
    }

    /**
     * Goes back one step, using the fragment backstack where possible.
     */
    public static void popBackstack(ModuleActivity moduleActivity) {
        FragmentManager fm = moduleActivity.getFragmentManager();
        // Order: empty stack goes home, then a plain pop, then the last entry by name, then the referer
        // url, and home as a last resort.
        boolean didPop = popHomeIfEmpty(moduleActivity, fm);
        /*
         * Utilize fragment transaction backstack
		 */

        if(!didPop) {
            // The size is taken before the pop so a smaller count shows the pop took effect.
            int sz = fm.getBackStackEntryCount();

            // A plain pop undoes the latest transaction. A WebFragment that becomes current loads
            // its saved redirect url once, clearing it first, and otherwise loads with a null url.
            if (fm.popBackStackImmediate() ) {
                KurogoFragment kgf = moduleActivity.getCurrentFragment();
                if (kgf != null) {
                    if (kgf instanceof WebFragment) {

                        String redirectUrl = ((WebFragment) kgf).getRedirectUrl();
                        if (redirectUrl != null) {
                            ((WebFragment) kgf).setRedirectUrl(null);
                            Log.d(TAG, "Redirecting to last URL accessed in fragment: " + redirectUrl);
                            kgf.load(KgoUrl.parse(redirectUrl));
                            return;
                        }

                        // A WebFragment that becomes current after a successful pop is loaded with
                        // no entry-count check, unlike the other fragments below.
                        kgf.load(null);
                        return;

                    }

                    // A non-web fragment is loaded only if the entry count dropped; for example,
                    // sz 3 before and 2 after loads it, while 3 and 3 falls through to the
                    // name-based pop.
                    if (fm.getBackStackEntryCount() < sz) {
                        kgf.load(null);
                        return;
                    }
                }
            }


            // Read again because the pop may have changed it.
            sz = fm.getBackStackEntryCount();
            // Reached when the plain pop failed, left no fragment, or did not shrink the stack. It
            // pops to the last entry by name while keeping that entry; if that pop fails, the
            // entry name is loaded as a url.
            if (sz >= 1) {
                Log.d(TAG, "pop uses backstack, sz " + sz);
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(sz - 1);


                boolean didPopBackstack = fm.popBackStackImmediate(entry.getName(), 0);
                if (!didPopBackstack) {
                    ActivityHolder.setFragmentFromUrl(moduleActivity,
                            entry.getName());
                    return;
                } else {
                    /**
                     * If the frag manager successfully popped the backstack but
                     * it didn't replace the fragment, then set it.
                     */
                    KurogoFragment kgf = moduleActivity.getCurrentFragment();
                    if (kgf != null) {
                        if (fm.getBackStackEntryCount() < sz) {
                            kgf.load(null);
                            return;
                        }
                    }

                }
            } else {
                // With an empty stack, the current fragment's refererUrl is tried. If a fragment
                // is tagged with its full url, the stack is popped to it; otherwise execution
                // continues to showHome.
                KurogoFragment kgf = moduleActivity.getCurrentFragment();
                String previousUrl = kgf != null ? kgf.refererUrl
                    : null;
                if (!TextUtils.isEmpty(previousUrl)) {
                    Log.d(TAG, "pop refer url");
                    KgoUrl previousURL = KgoUrl.parse(previousUrl);

                    if (previousURL != null
                            && fm.findFragmentByTag(previousURL.getFullUrl()) != null) {
                        boolean didPopBackstack = fm.popBackStackImmediate(previousURL.getFullUrl(), 0);
                        if (didPopBackstack) {
                            KurogoFragment kgf1 = moduleActivity.getCurrentFragment();
                            if (kgf1 != null) {
                                if (fm.getBackStackEntryCount() < sz) {
                                    kgf1.load(null);
                                    return;
                                }

                            }
                        }
                        // Reached when the referer fragment exists but the pop did not bring back
                        // a page with a smaller stack, so the referer url is built anew.
                        Log.d(TAG, "pop fell through to refer url");
                        ActivityHolder.setFragmentFromUrl(moduleActivity,
                                previousURL);
                        return;
                    }
                } else {
                    Log.e(TAG, "pop missed refer url, falling through to home");
                }
            }

            // Every path that did not return above ends on the home page.
            Log.w(TAG, "pop fell through, error to home");
            showHome(moduleActivity);
        }
    }

	/**
	 * The parent is matched as a fragment tag by url.getUrl(). The stack is popped while keeping
	 * that entry and the fragment is loaded; when that is not possible, the url opens through
	 * navigateToUrlWithHome, which dispatches it first.
	 */
	public static void popToParent(ModuleActivity moduleActivity, KgoUrl url) {
        FragmentManager fm = moduleActivity.getFragmentManager();
        Log.d(TAG, "pop with parent");
        String parentUrlStr = url.getUrl();
        /**
         * Continue to try to use backstack to achieve natural action. If Web
         * fragment, then try to pop its backstack.
         */

        boolean didPopBackstack = fm.findFragmentByTag(parentUrlStr) != null
                && fm.popBackStackImmediate(parentUrlStr, 0);
        if (didPopBackstack) {
            Log.d(TAG, "popping to parent url");
            KurogoFragment kgf = moduleActivity.getCurrentFragment();
            if (kgf != null) {
                kgf.load(null);
                return;
            }

        }

        navigateToUrlWithHome(moduleActivity, url, true);
        Log.d(TAG, "calling setFragment for nav group parent: "
                + parentUrlStr);

	}

    /**
     * Goes back from the current page, taking the parent of the previous
     * backstack entry into account.
     */
    public static void popCurrent(ModuleActivity moduleActivity) {

        FragmentManager fm = moduleActivity.getFragmentManager();
        boolean didPop = popHomeIfEmpty(moduleActivity, fm);
        if(!didPop) {
            KurogoFragment childFragment = moduleActivity.getCurrentFragment();
            String parent = null;
            if (childFragment != null ) {
                int sz = fm.getBackStackEntryCount();

                // Needs at least two entries. The entry below the top (sz - 2) is the page being
                // returned to, and the parent in that page's own url decides the route.
                if(sz >= 2) {
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(sz - 2);
                    if (entry != null && !TextUtils.isEmpty(entry.getName())) {

                        // The entry name is parsed and reduced with getUrl() to match a fragment
                        // tag. This code expects that fragment to exist and to carry a "url"
                        // argument.
                        KurogoFragment previousFragment = (KurogoFragment) fm
                                .findFragmentByTag(KgoUrl.parse(entry.getName()).getUrl());
                        Bundle args = previousFragment.getArguments();
                        KgoUrl previousLevelUrl = KgoUrl.parse(args.getString("url"));
                        parent = previousLevelUrl.getParent();

                        // A real parent on the previous page, meaning anything but empty or the
                        // text "null", is followed through goToParent instead of popping; for
                        // example, parent "site" shows home.
                        if(!TextUtils.isEmpty(parent) && !parent.equalsIgnoreCase("null")) {
                            goToParent(moduleActivity, parent);
                            return;
                        }

                        // Pops inclusively, removing the previous entry as well, so the page under
                        // it becomes current and is loaded. If no fragment is current afterwards,
                        // the previous entry's url is opened anew.
                        boolean didSet = fm.popBackStackImmediate(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        if (didSet) {
                            Log.d(TAG, "pop to parent entry, inclusive");
                            KurogoFragment kgf = moduleActivity.getCurrentFragment();
                            if (kgf != null) {
                                kgf.load(null);
                                return;
                            }
                            UrlNavigator.navigateToUrlWithHome(moduleActivity, KgoUrl.parse(entry.getName()), true);
                            return;
                        } else {
                            Log.w(TAG, "null parent, current pop, not immediate");


                            // When the inclusive pop did not happen, the previous page's referer
                            // is used. A missing or untagged referer goes home; otherwise the
                            // stack is popped to it.
                            String refUrlStr = previousFragment.refererUrl;
                            if(TextUtils.isEmpty(refUrlStr) || fm.findFragmentByTag(refUrlStr) == null) {
                                Log.w(TAG, "current pop, null parent fell through");
                                showHome(moduleActivity);

                                return;
                            }
                            fm.popBackStackImmediate(refUrlStr, 0);

                            KurogoFragment kgf = moduleActivity.getCurrentFragment();
                            if (kgf != null) {
                                kgf.load(null);
                                return;
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "popCurrent, backstack count is short!");
                }

                // Fallback for a short stack or an unmatched entry: one pop, and if a fragment is
                // then current, a second pop follows and pending transactions are flushed.
                if(fm.popBackStackImmediate()) {
                    Log.d(TAG, "popCurrent calls pop immediate");
                    childFragment = moduleActivity.getCurrentFragment();
                    if(childFragment!=null) {
                        fm.popBackStackImmediate();
                        fm.executePendingTransactions();
                        Log.d(TAG, "popCurrent call #2");
                        return;
                    }
                }
            }

            // Any route that did not return above ends on the home page.
            Log.w(TAG, "popCurrent fell through, null result from getWebFragment");
            showHome(moduleActivity);
        }
    }



    /**
     *
     * goToParent navigates according to the parent, which is either 'current,' 'none,' 'site,' 'module', or an actual URL
     *     + If the parent is empty or null it pops the backstack.
     *     + If the parent is current then it pops the current page.
     *     + If the parent is module, then it navigates to the nav group parent.
     *     + If the parent is none, the activity is finished.
     *     + If the parent is site, the site home is shown.
     *     + If the parent is a URL it will navigate there.
     *
     * @param moduleActivity
     * @param parent
     */
    public static void goToParent(ModuleActivity moduleActivity, String parent) {

        Log.d(TAG, "parent? "+parent);



        // The text "null", in any case, counts as no parent, matching the check in popCurrent.
        if (TextUtils.isEmpty(parent) || parent.equalsIgnoreCase("null")) {
            // The result of the pop is not checked. Whatever fragment is current afterwards is
            // loaded, and home is shown if there is none.
            moduleActivity.getFragmentManager().popBackStackImmediate();
            KurogoFragment curFragment = moduleActivity.getCurrentFragment();

            if(curFragment!=null) {
                curFragment.load(null);
            } else {
                showHome(moduleActivity);
            }

            Log.i(TAG, "back pressed, null parent");
        } else {
            if (parent.equals("current")) {
                popCurrent(moduleActivity);
                Log.i(TAG, "back pressed, current parent");
            } else if (parent.equals("module")) {
                popNavGroup(moduleActivity);
                Log.i(TAG, "getting navgroup parent");
            } else if (parent.equals("none")) {
                Log.d(TAG, "parent is none, finishing here");
                moduleActivity.finish();
            } else if (parent.equals("site")) {
                showHome(moduleActivity);
            } else if (!TextUtils.isEmpty(parent)) {
                Log.i(TAG, "Custom url parent");
                navigateToCustomParent(moduleActivity, parent);
            }
        }


    }

    /**
     * Decodes with Uri.decode, which leaves "+" unchanged, then pops to the parsed url; if parsing
     * gives null, it falls back to a general back-stack pop.
     */
    static void navigateToCustomParent(ModuleActivity moduleActivity, String parent) {
        Log.i(TAG, "Custom url parent");
        parent = Uri.decode(parent);
        KgoUrl parentUrl = KgoUrl.parse(parent);
        if(parentUrl!=null) {
            popToParent(moduleActivity, parentUrl);
        } else {
            popBackstack(moduleActivity);
        }
    }

    /**
     * Shows the error screen if the app is in the foreground.
     * @param context
     * @param theErr
     */
    public static void showError(Context context, ErrorInfo theErr) {
        if(!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot display error: "+theErr.getMessage());
        } else {
            Log.d(TAG, "launching error activity: "+theErr.getMessage());
            Intent errIntent = ErrorActivity.newIntent(context, theErr);
            // An ActivityTracker context is cast to Activity and used directly; any other context,
            // such as the application, launches from the tracked current activity.
            if(context instanceof ActivityTracker) {
                launchActivity((Activity) context, errIntent, 0);
            } else {
                launchActivity(ActivityTracker.sCurrentActivity, errIntent, 0);
            }
        }
    }

	public static void showSplash(ModuleActivity moduleActivity) {
		// show home screen
		if (moduleActivity != null && !moduleActivity.isFinishing()) {
            moduleActivity.getActionBar().hide();
			FragmentManager fragmentManager = moduleActivity
					.getFragmentManager();

			// Uses a plain commit, not commitAllowingStateLoss as in showLoginFragment, and adds
			// no back stack entry, so the back button cannot return to the splash.
			fragmentManager
					.beginTransaction()
					.replace(R.id.content_frame,
							new SplashFragment(), SplashFragment.TAG)
					.commit();
			Log.i(TAG, "set splash fragment");
			fragmentManager.executePendingTransactions();
		} else {
			Log.w(TAG, "cannot set splash fragment");
		}
	}


	public static void navigateToUrlWithHome(ModuleActivity moduleActivity,
			KgoUrl listItemUrl, boolean resetLoadingScreen) {

		// A null url becomes the parsed NavState.homeUrl, so callers pass null to mean home.
		if (listItemUrl == null) {
			listItemUrl = KgoUrl.parse(NavState.homeUrl);
			Log.e(TAG, "null parameter, going to site home");
		}
		//not for plugins/login
		if (!dispatchUrl(moduleActivity, listItemUrl)) {

			// The loader is reset unless the login flow is active. Even with resetLoadingScreen
			// false, it is reset for any url that is not an internal page, so false combined with
			// _kgourl_nativebrowser=internal_page is the only case that keeps the current screen
			// without a loader.
			if(!isInLoginFlow() && (resetLoadingScreen || !isInternalPage(listItemUrl))) {
				resetScreenLoader(moduleActivity.getCurrentFragment(), moduleActivity);
			}

            ActivityHolder.setFragmentFromUrl(moduleActivity, listItemUrl);
		}

	}

    /**
     * True only when _kgourl_nativebrowser equals exactly "internal_page"; the value "internal"
     * does not count.
     */
    public static boolean isInternalPage(KgoUrl listItemUrl) {
        return listItemUrl.params.containsKey(
                "_kgourl_nativebrowser")
                && "internal_page"
                .equals(
                        listItemUrl.params.get("_kgourl_nativebrowser")
                );
    }

    /**
     * Mainly use this method to direct 'nav' like url _sharing_ to appropriate view controller.
     * @param moduleActivity
     * @param listItemUrl
     */
    public static void openPage(ModuleActivity moduleActivity,
                                KgoUrl listItemUrl) {
        if (moduleActivity != null && !moduleActivity.isFinishing()) {

			// External urls go through navigateToUrlWithHome with resetLoadingScreen false. Every
			// other url is dispatched here and, if not taken, loaded after the loader is reset on
			// any current fragment.
			if ("external".equals(listItemUrl.getType())) {
				UrlNavigator.navigateToUrlWithHome(moduleActivity,
						listItemUrl, false);
			} else if (!dispatchUrl(moduleActivity, listItemUrl)) {
				KurogoFragment kgf = moduleActivity.getCurrentFragment();
				if (kgf != null) {
					resetScreenLoader(kgf, moduleActivity);
				}
					// Unlike navigateToUrlWithHome, the loader reset in this branch does not check
					// the login flow flag.
					ActivityHolder.setFragmentFromUrl(moduleActivity,
							listItemUrl);
			}
		} else {
			Log.d(TAG, "no activity, cannot open page");
		}
	}

}
