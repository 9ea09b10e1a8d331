// Stand-in for the support library's AppCompatActivity (shrunk name e); hands on to android.app.Activity.
package android.support.v7.app;

import android.support.v4.a.n;

public class e extends android.app.Activity {
    public n getSupportFragmentManager() { return new n(getFragmentManager()); }
    public a getSupportActionBar() { return getActionBar() == null ? null : new a(getActionBar()); }
}
