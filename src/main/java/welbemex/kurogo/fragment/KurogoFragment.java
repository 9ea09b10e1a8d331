package welbemex.kurogo.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.navigation.ActivityHolder;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.page.model.PageOptions;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.ContentView;
import welbemex.kurogo.webview.FragmentWebViewClient;
import welbemex.kurogo.webview.KgouiWebView;
import welbemex.kurogo.webview.WebViewScripts;

/**
 * A page of the site in content_frame: its url comes in the arguments, and its content is fetched
 * through CacheUtils.getClient() and shown in its web view.
 */
public class KurogoFragment extends Fragment {
    public static final String TAG = KurogoFragment.class.getSimpleName();
    public static final String ARG_URL = "url";
    public static final String ARG_REFERER = "referer";

    public KgouiWebView webView;
    /** The url of the page that this one replaced. */
    public String refererUrl;
    public KgoUrl kgoUrl;
    /** The title that the page's content gave, shown again whenever the page comes back on screen. */
    public String title;
    private ContentView contentView;

    /** Arguments for a fragment showing the url in place of the activity's current page. */
    public static Bundle newArgs(ModuleActivity activity, KgoUrl url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url.getFullUrl());
        KurogoFragment current = activity.getCurrentFragment();
        if (current != null) {
            args.putString(ARG_REFERER, current.getUrl());
        }
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kgoUrl = KgoUrl.parse(getArguments().getString(ARG_URL));
        refererUrl = getArguments().getString(ARG_REFERER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the page is kept while the fragment waits on the back stack
        if (contentView == null) {
            webView = new KgouiWebView(getActivity(), new FragmentWebViewClient((ModuleActivity) getActivity()));
            contentView = new ContentView(getActivity(), this);
            load(null);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (title != null) {
            ((ModuleActivity) getActivity()).getActionBar().setTitle(title);
        }
    }

    /** Fetches the url, or this page's own url when it is null, and shows it here. */
    public void load(KgoUrl url) {
        final KgoUrl page = url != null ? url : kgoUrl;
        final ModuleActivity activity = (ModuleActivity) getActivity();
        showLoader();
        Request request = new Request.Builder().url(page.getUrl()).build();
        CacheUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, page.getUrl() + " not loaded: " + e.getMessage());
                if (call.isCanceled()) {
                    return; // another page is loading instead
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setLoading(false);
                        webView.finishLoad();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String[] content = ActivityHolder.parseContent(response);
                final PageOptions options = PageOptions.parse(response.headers());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContent(content, options);
                    }
                });
            }
        });
    }

    public void showContent(String[] content, PageOptions options) {
        ActivityHolder.setContent(this, content);
    }

    /** Hides the page and shows the activity's loading indicator until the page has loaded. */
    public void showLoader() {
        webView.setVisibility(View.INVISIBLE);
        ((ModuleActivity) getActivity()).setLoading(true);
    }

    public String getUrl() {
        return kgoUrl == null ? null : kgoUrl.getUrl();
    }

    public void submitPendingForm() {
        webView.evaluateJavascript(WebViewScripts.SUBMIT_PENDING_FORM, null);
    }
}
