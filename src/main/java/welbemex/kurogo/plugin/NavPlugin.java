package welbemex.kurogo.plugin;

/** A module the site config hands to the app instead of a page. */
public class NavPlugin {
    public final String name;
    public final Class<?> activityClass;

    public NavPlugin(String name, Class<?> activityClass) {
        this.name = name;
        this.activityClass = activityClass;
    }
}
