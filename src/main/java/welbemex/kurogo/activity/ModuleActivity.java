/*
 * Sets up the toolbar and the loading view. On a fresh start it shows the splash while a worker
 * thread loads the first site, then returns to the UI thread to open the start url or an error.
 * LoginActivity overrides openStart. Back presses go to the current page's parent url or pop the
 * back stack. Results from the credential check and the login activity resume the navigation that
 * was waiting on them.
 */
package welbemex.kurogo.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toolbar;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.ErrorInfo;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.navigation.ActivityHolder;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.url.KgoUrl;

/**
 * The launcher: shows the splash, loads the first site off the UI thread, then shows the intent's
 * url, or the site's home, in content_frame.
 */
public class ModuleActivity extends ActivityTracker {
    public static final String EXTRA_URL = "url";

    public Toolbar mToolbar;
    private View loadingView;

    public static Intent newIntent(Context context, String url) {
        return new Intent(context, ModuleActivity.class).putExtra(EXTRA_URL, url);
    }

    public static Intent newIntent(Context context, KgoUrl url) {
        return newIntent(context, url.getUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(mToolbar);
        loadingView = findViewById(R.id.loading);
        // This runs only on a fresh start, because after recreation the restored fragments of
        // content_frame are kept.
        if (savedInstanceState == null) {
            UrlNavigator.showSplash(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The network is skipped when a site is already loaded, as after restart().
                    // Otherwise switchSite blocks this thread until its own loader has finished.
                    final boolean loaded = NavState.siteConfig != null
                            || NavState.switchSite(KgoUrl.parse(KurogoApplication.getHomeUrl()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loaded) {
                                // openStart shows home when the parsed url is null, as with the
                                // null url extra that restart() passes.
                                openStart(KgoUrl.parse(getIntent().getStringExtra(EXTRA_URL)));
                            } else {
                                UrlNavigator.showError(ModuleActivity.this,
                                        new ErrorInfo(getString(R.string.generic_error_description)));
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /** Shows the start url, or home when there is none. */
    protected void openStart(KgoUrl url) {
        if (url == null) {
            UrlNavigator.showHome(this);
        } else {
            UrlNavigator.navigateToUrl(this, url);
        }
    }

    public KurogoFragment getCurrentFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        return fragment instanceof KurogoFragment ? (KurogoFragment) fragment : null;
    }

    /** Starts over on the current site's home. */
    public void restart() {
        // The null url makes the new activity's openStart show the current site's home.
        UrlNavigator.launchActivity(this, newIntent(this, (String) null), 0);
        finish();
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        KurogoFragment fragment = getCurrentFragment();
        // parent is null in two cases: when there is no KurogoFragment and when the page's url has
        // no parent.
        String parent = fragment == null || fragment.kgoUrl == null ? null : fragment.kgoUrl.getParent();
        // For example, one page on the back stack with no parent url closes the activity. With two
        // back stack entries, the same page is popped instead.
        if (fragment != null && TextUtils.isEmpty(parent) && getFragmentManager().getBackStackEntryCount() <= 1) {
            super.onBackPressed(); // no page behind this one: leave, as Android's back key does
        } else if (TextUtils.isEmpty(parent)) {
            UrlNavigator.popBackstack(this);
        } else {
            UrlNavigator.goToParent(this, parent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK leave the waiting page unopened.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The token url is read from the toolbar's tag under the R.id.content_frame key. If that
        // tag is missing, setFragmentFromUrl receives null.
        if (requestCode == 21) {
            // the device credential was confirmed: open the token url that showCredentialPrompt kept
            ActivityHolder.setFragmentFromUrl(this, (String) mToolbar.getTag(R.id.content_frame));
        } else if (requestCode == TabLoginActivity.REQUEST_CODE_LOGIN) {
            // The login activity returned RESULT_OK, which LoginFragment.openAuthUrl sets after
            // storing the token.
            UrlNavigator.openPendingLogin(this);
        }
    }
}
