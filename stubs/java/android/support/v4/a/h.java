// Stand-in for the support library's DialogFragment (shrunk name h); hands on to android.app.DialogFragment.
package android.support.v4.a;

public class h extends android.app.DialogFragment {
    public void a(n m, String tag) { show(m.f, tag); }
}
