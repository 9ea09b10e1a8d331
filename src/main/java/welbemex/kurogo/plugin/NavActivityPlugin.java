package welbemex.kurogo.plugin;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Iterator;

/** A plugin that starts its activity, with the extras the site config gives. */
public class NavActivityPlugin extends NavPlugin {
    public final Bundle extras;

    public NavActivityPlugin(String name, Class<?> activityClass, JSONObject extras) {
        super(name, activityClass);
        this.extras = extras == null ? null : new Bundle();
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                this.extras.putString(key, extras.optString(key));
            }
        }
    }
}
