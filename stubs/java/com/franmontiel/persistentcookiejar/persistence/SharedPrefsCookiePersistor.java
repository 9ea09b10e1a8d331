// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor: one SharedPreferences entry a cookie (key: url|hostOnly|name, value: Set-Cookie form).
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.*;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    private final SharedPreferences p;
    public SharedPrefsCookiePersistor(Context c) { p = c.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE); }
    /**
     * The library's key leaves out hostOnly: scheme, domain and path, then name.
     */
    private static String key(Cookie c) { return (c.secure() ? "https" : "http") + "://" + c.domain() + c.path() + "|" + c.hostOnly() + "|" + c.name(); }
    public List<Cookie> loadAll() {
        List<Cookie> r = new ArrayList<>();
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            Cookie c = Cookie.parse(HttpUrl.get(e.getKey().substring(0, e.getKey().indexOf('|'))), String.valueOf(e.getValue()));
            if (c != null) r.add(c);
        }
        return r;
    }
    public void saveAll(Collection<Cookie> cs) {
        SharedPreferences.Editor ed = p.edit();
        // The library stores a serialized cookie, not Set-Cookie text.
        for (Cookie c : cs) ed.putString(key(c), c.toString());
        ed.apply();
    }
    public void removeAll(Collection<Cookie> cs) {
        SharedPreferences.Editor ed = p.edit();
        for (Cookie c : cs) ed.remove(key(c));
        ed.apply();
    }
    public void clear() { p.edit().clear().apply(); }
}
