// Stand-in for the support library's ActionBar (shrunk name a); hands on to android.app.ActionBar.
package android.support.v7.app;

public class a {
    private final android.app.ActionBar b;
    a(android.app.ActionBar b) { this.b = b; }
    public void a(CharSequence t) { b.setTitle(t); }
    public void c() { b.show(); }
    public void d() { b.hide(); }
}
