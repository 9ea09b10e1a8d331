// Stand-in for the support library's FragmentManager (shrunk name n); hands on to android.app.FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class n {
    final FragmentManager f;
    public n(FragmentManager f) { this.f = f; }
    public s a() { return new s(f.beginTransaction()); }
    public android.app.Fragment a(String tag) { return f.findFragmentByTag(tag); }
    public boolean b() { return f.executePendingTransactions(); }
    public a_2 b(int i) { return new a_2(f.getBackStackEntryAt(i)); }
    public boolean b(String name, int flags) { return f.popBackStackImmediate(name, flags); }
    public boolean b(int id, int flags) { return f.popBackStackImmediate(id, flags); }
    public boolean c() { return f.popBackStackImmediate(); }
    public int d() { return f.getBackStackEntryCount(); }

    public static class a_2 {
        private final FragmentManager.BackStackEntry e;
        a_2(FragmentManager.BackStackEntry e) { this.e = e; }
        public String f() { return e.getName(); }
    }
}
