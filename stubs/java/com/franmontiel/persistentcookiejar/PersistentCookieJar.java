// Stand-in for PersistentCookieJar: an okhttp3 CookieJar over a SetCookieCache, persisting the persistent cookies.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import java.util.*;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {
    private final SetCookieCache c;
    private final SharedPrefsCookiePersistor p;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        c = cache;
        p = persistor;
        c.addAll(p.loadAll());
    }

    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        c.addAll(cookies);
        List<Cookie> keep = new ArrayList<>(), session = new ArrayList<>();
        for (Cookie k : cookies) (k.persistent() ? keep : session).add(k);
        // Removing the session cookies is stub-only; the library just saves the persistent
        // cookies.
        p.removeAll(session);
        p.saveAll(keep);
    }

    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> r = new ArrayList<>(), gone = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = c.iterator(); it.hasNext(); ) {
            Cookie k = it.next();
            if (k.expiresAt() < now) { gone.add(k); it.remove(); }
            else if (k.matches(url)) r.add(k);
        }
        p.removeAll(gone);
        return r;
    }

    public synchronized void clearSession() {
        // The library instead empties the cache and reloads it from the persistor.
        for (Iterator<Cookie> it = c.iterator(); it.hasNext(); ) if (!it.next().persistent()) it.remove();
    }

    public synchronized void clear() {
        c.clear();
        p.clear();
    }
}
