// Stand-in for PersistentCookieJar's SetCookieCache: cookies kept once per name, domain, path, secure and hostOnly.
package com.franmontiel.persistentcookiejar.cache;

import java.util.*;
import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> m = new LinkedHashMap<>();
    public void addAll(Collection<Cookie> cs) {
        for (Cookie c : cs) m.put(c.name() + "|" + c.domain() + "|" + c.path() + "|" + c.secure() + "|" + c.hostOnly(), c);
    }
    public void clear() { m.clear(); }
    public Iterator<Cookie> iterator() { return m.values().iterator(); }
}
