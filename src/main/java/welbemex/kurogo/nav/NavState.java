package welbemex.kurogo.nav;

import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.plugin.NavActivityPlugin;
import welbemex.kurogo.plugin.NavPlugin;
import welbemex.kurogo.url.KgoUrl;

/**
 * The site the app shows: its home url, its data (the config document) and config, and the login
 * that is under way.
 */
public class NavState {
    public static final String TAG = NavState.class.getSimpleName();
    /** The site's config document, served next to its home page. */
    public static final String CONFIG_FILE = "config.json";

    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    public static String homeUrl;
    public static JSONObject siteData;
    public static SiteConfig siteConfig;
    public static String stateHash;
    public static String loginAuthority;
    public static String loginReturnUrl;

    public static class SiteConfig {
        private final boolean showsActionBar;
        /** nav group urls by id */
        public final Map<String, String> navGroups = new HashMap<>();
        /** plugins by module */
        public final Map<String, NavPlugin> plugins = new HashMap<>();

        SiteConfig(JSONObject data, HttpUrl home) throws Exception {
            showsActionBar = data.optBoolean("showsActionBar", true);
            JSONObject groups = data.optJSONObject("navGroups");
            for (Iterator<String> ids = groups != null ? groups.keys() : Collections.<String>emptyIterator(); ids.hasNext(); ) {
                String id = ids.next();
                navGroups.put(id, home.resolve(groups.getString(id)).toString());
            }
            JSONObject modules = data.optJSONObject("plugins");
            for (Iterator<String> names = modules != null ? modules.keys() : Collections.<String>emptyIterator(); names.hasNext(); ) {
                String module = names.next();
                JSONObject plugin = modules.getJSONObject(module);
                plugins.put(module, plugin.has("activity")
                        ? new NavActivityPlugin(module, Class.forName(plugin.getString("activity")), plugin.optJSONObject("extras"))
                        : new NavPlugin(module, null));
            }
        }

        public boolean showsActionBar() {
            return showsActionBar;
        }
    }

    /**
     * Loads the site of the url (its home) and its config; false, leaving them null, when that fails.
     * The fetch runs on a worker thread, so the UI thread may call this too.
     */
    public static boolean switchSite(KgoUrl url) {
        final HttpUrl home = url == null ? null : HttpUrl.parse(url.getUrl());
        if (home == null) {
            return false;
        }
        try {
            JSONObject data = loader.submit(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    Request request = new Request.Builder().url(home.resolve(CONFIG_FILE)).build();
                    try (Response response = CacheUtils.getClient().newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            throw new Exception("site config: " + response.code());
                        }
                        return new JSONObject(response.body().string());
                    }
                }
            }).get();
            siteConfig = new SiteConfig(data, home);
            siteData = data;
            homeUrl = home.toString();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "site switch failed: " + e);
            siteData = null;
            siteConfig = null;
            return false;
        }
    }

    /** The url of the nav group, from the site config. */
    public static KgoUrl getNavGroupUrl(String id) {
        return siteConfig == null ? null : KgoUrl.parse(siteConfig.navGroups.get(id));
    }

    public static void setStateHash(String hash) {
        stateHash = hash;
    }
}
