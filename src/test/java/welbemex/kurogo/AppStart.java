/*
 * Starts the app on the local site server and prints what the first screen shows: the site url,
 * the action bar's title and visibility, the current fragment's class and url, and the html in its
 * web view. It asserts nothing beyond start() reaching a shown page.
 */
package welbemex.kurogo;

import org.junit.Test;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.KurogoFragment;

/** The README's start: the launcher on the site stand-in, and what its screen then shows. */
public class AppStart extends AppTest {
    @Test
    public void showsHome() throws Exception {
        ModuleActivity activity = start();
        KurogoFragment page = activity.getCurrentFragment();
        System.out.println("site stand-in: " + url("/"));
        System.out.println("action bar: \"" + activity.getActionBar().getTitle() + "\", "
                + (activity.getActionBar().isShowing() ? "showing" : "hidden"));
        System.out.println("fragment: " + page.getClass().getSimpleName() + " " + page.getUrl());
        System.out.println("web view content:\n" + shown(page));
    }
}
