// Stand-in for the support library's FragmentTransaction (shrunk name s); hands on to android.app.FragmentTransaction.
package android.support.v4.a;

import android.app.FragmentTransaction;

public class s {
    private final FragmentTransaction t;
    s(FragmentTransaction t) { this.t = t; }
    public s a(int id, android.app.Fragment f, String tag) { t.replace(id, f, tag); return this; }
    public s a(String name) { t.addToBackStack(name); return this; }
    public int b() { return t.commit(); }
    public int c() { return t.commitAllowingStateLoss(); }
}
