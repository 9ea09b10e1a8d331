// Stand-in for the support library's Fragment (shrunk name i); hands on to android.app.Fragment.
package android.support.v4.a;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class i extends android.app.Fragment {
    public boolean u() { return isAdded(); }
    public View y() { return getView(); }
    public Bundle j() { return getArguments(); }
    public Activity m() { return getActivity(); }
}
