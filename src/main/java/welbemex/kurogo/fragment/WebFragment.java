package welbemex.kurogo.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.page.model.PageOptions;
import welbemex.kurogo.url.KgoUrl;

/** A page of the site, as ActivityHolder.setFragmentFromUrl puts it in content_frame. */
public class WebFragment extends KurogoFragment {
    public boolean handlingToken = false;
    public boolean refreshOnResume = false;
    public String pendingUrl;
    public NavGroup navGroup;
    public PageOptions pageOptions;
    private String redirectUrl;

    /** The nav group that _kgourl_navgroup puts the page in. */
    public static class NavGroup {
        public final String id;

        public NavGroup(String id) {
            this.id = id;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String group = kgoUrl.params.get("_kgourl_navgroup");
        navGroup = group == null ? null : new NavGroup(group);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            refreshOnResume = false;
            load(null);
        }
    }

    @Override
    public void showContent(String[] content, PageOptions options) {
        super.showContent(content, options);
        setPageOptions(options);
    }

    public void setPageOptions(PageOptions options) {
        pageOptions = options;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String url) {
        redirectUrl = url;
    }

    /** The url the page last showed, loaded again when the page is returned to. */
    public void recordLastUrl(String url) {
        setRedirectUrl(url);
    }

    /** Loads the url here, in place of what the page shows. */
    public void loadUrl(KgoUrl url) {
        load(url);
    }

    public void download(String url, ModuleActivity activity) {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
    }
}
