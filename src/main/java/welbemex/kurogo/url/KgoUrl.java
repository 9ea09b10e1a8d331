package welbemex.kurogo.url;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.plugin.NavPlugin;
import welbemex.kurogo.util.StringUtils;

/**
 * An absolute url of the site. Its _kgourl_* query parameters carry the app's hints (type, parent,
 * target, referrer, nativebrowser, ...); getUrl() is the url without them.
 */
public class KgoUrl {
    public static final String HINT_PREFIX = "_kgourl_";
    /** Schemes of links that other apps handle. */
    static final List<String> EXTERNAL_SCHEMES = Arrays.asList("mailto", "tel", "sms", "geo", "market");

    /** the decoded query parameters */
    public final Map<String, String> params = new HashMap<>();
    private final String fullUrl;
    private final String url;
    private final Uri uri;

    private KgoUrl(String fullUrl) {
        this.fullUrl = fullUrl;
        uri = Uri.parse(fullUrl);
        int query = fullUrl.indexOf('?');
        if (query < 0) {
            url = fullUrl;
            return;
        }
        int fragment = fullUrl.indexOf('#', query);
        String end = fragment < 0 ? "" : fullUrl.substring(fragment);
        String queryString = fullUrl.substring(query + 1, fragment < 0 ? fullUrl.length() : fragment);
        for (Map.Entry<String, List<String>> param : StringUtils.parseQuery(queryString).entrySet()) {
            params.put(param.getKey(), param.getValue().get(0));
        }
        StringBuilder kept = new StringBuilder();
        for (String pair : queryString.split("&")) {
            if (!pair.startsWith(HINT_PREFIX) && !pair.isEmpty()) {
                kept.append(kept.length() == 0 ? "?" : "&").append(pair);
            }
        }
        url = fullUrl.substring(0, query) + kept + end;
    }

    /** The url, or null when it is not an absolute url. */
    public static KgoUrl parse(String url) {
        return url == null || Uri.parse(url).getScheme() == null ? null : new KgoUrl(url);
    }

    private String hint(String name) {
        return params.get(HINT_PREFIX + name);
    }

    /** The url without the app's hints. */
    public String getUrl() {
        return url;
    }

    /** The url as given. */
    public String getFullUrl() {
        return fullUrl;
    }

    public String getType() {
        String type = hint("type");
        return type == null ? "" : type;
    }

    public String getParent() {
        return hint("parent");
    }

    public String getTarget() {
        return hint("target");
    }

    public boolean isTarget(String target) {
        return target.equals(getTarget());
    }

    public String getReferrer() {
        return hint("referrer");
    }

    /** The module is the first segment of the path; null when the path is empty. */
    private String getModule() {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }

    public boolean isModule(String module) {
        return module.equals(getModule());
    }

    public boolean hasComponent(String component) {
        return uri.getPathSegments().contains(component);
    }

    /** A url that moves the app to another site; type "app" also clears the app cache. */
    public boolean isSiteSwitch() {
        return getType().equals("site") || getType().equals("app");
    }

    /** A link that other apps handle, such as mailto: or tel:. */
    public boolean isExternalLink() {
        return EXTERNAL_SCHEMES.contains(uri.getScheme());
    }

    /** The plugin that the site config gives the url's module. */
    public NavPlugin getPlugin() {
        return NavState.siteConfig == null ? null : NavState.siteConfig.plugins.get(getModule());
    }

    /** The key CacheUtils.isCached takes: the url that is fetched. */
    public String getCacheKey() {
        return url;
    }
}
