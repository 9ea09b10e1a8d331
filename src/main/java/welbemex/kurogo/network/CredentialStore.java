package welbemex.kurogo.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.auth.Credential;

import welbemex.kurogo.application.KurogoApplication;

/** The HTTP auth credentials that the app stored, by host and realm. */
public class CredentialStore {
    static final String PREFS = "credentials";

    private static SharedPreferences prefs() {
        return KurogoApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void store(String host, String realm, Credential credential) {
        prefs().edit()
                .putString(host + "@" + realm + ".user", credential.getUsername())
                .putString(host + "@" + realm + ".password", credential.getPassword())
                .apply();
    }

    /** The credential stored for the host and realm, or null. */
    public static Credential find(String host, String realm) {
        String username = prefs().getString(host + "@" + realm + ".user", null);
        return username == null ? null
                : new Credential(username, prefs().getString(host + "@" + realm + ".password", null));
    }
}
