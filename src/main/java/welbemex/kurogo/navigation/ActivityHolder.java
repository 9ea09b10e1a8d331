package welbemex.kurogo.navigation;

import android.app.Activity;
import android.app.FragmentManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.url.KgoUrl;

/** Puts pages into a ModuleActivity: the fragments of content_frame and their content. */
public class ActivityHolder {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static ModuleActivity get(WeakReference<ModuleActivity> activityRef) {
        return activityRef.get();
    }

    public static void setFragmentFromUrl(ModuleActivity activity, String url) {
        setFragmentFromUrl(activity, KgoUrl.parse(url));
    }

    /**
     * Shows a WebFragment for the url in content_frame, tagged and named on the back stack by
     * getUrl(), so that the pops find it.
     */
    public static void setFragmentFromUrl(ModuleActivity activity, KgoUrl url) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(KurogoFragment.newArgs(activity, url));
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().replace(R.id.content_frame, fragment, url.getUrl()).addToBackStack(url.getUrl()).commit();
        fm.executePendingTransactions();
        if (NavState.siteConfig != null && NavState.siteConfig.showsActionBar()) {
            activity.getActionBar().show();
        }
    }

    /** The page in a response: its url, its html and its title (null when it has none). */
    public static String[] parseContent(Response response) {
        String html;
        try {
            html = response.body().string();
        } catch (IOException e) {
            html = "";
        }
        Matcher title = TITLE.matcher(html);
        return new String[] {response.request().url().toString(), html, title.find() ? title.group(1).trim() : null};
    }

    /** Shows parsed content in the fragment's web view, and its title when the fragment is on screen. */
    public static void setContent(KurogoFragment fragment, String[] content) {
        fragment.webView.loadDataWithBaseURL(content[0], content[1], "text/html", "utf-8", content[0]);
        fragment.title = content[2];
        Activity activity = fragment.getActivity();
        if (content[2] != null && activity instanceof ModuleActivity
                && ((ModuleActivity) activity).getCurrentFragment() == fragment) {
            ((ModuleActivity) activity).getActionBar().setTitle(content[2]);
        }
    }

    /** Keeps a clicked url that needs a login, to be opened once the login is done. */
    public static void setPending(ModuleActivity activity, String url) {
        NavState.loginReturnUrl = url;
    }

    /** Cancels the page loads under way, before a click opens another page. */
    public static void reset() {
        CacheUtils.getClient().dispatcher().cancelAll();
    }

    public static void loadInCurrent(ModuleActivity activity, KgoUrl url) {
        activity.getCurrentFragment().load(url);
    }
}
