package welbemex.kurogo.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.fragment.LoginAuthority;
import welbemex.kurogo.url.KgoUrl;

/**
 * The login parameters of site urls: a login url names its authority in _kgologin_authority; a
 * token request asks for the authority's stored token, which goes back in _kgologin_token.
 */
public class ParamUtils {
    public static final String AUTHORITY = "_kgologin_authority";
    public static final String TOKEN = "_kgologin_token";

    public static String getParam(KgoUrl url, String name) {
        return url.params.get(name);
    }

    public static boolean isLoginApi(KgoUrl url) {
        return url.params.containsKey(AUTHORITY);
    }

    public static boolean isLoginApiUrl(String url) {
        KgoUrl kgoUrl = KgoUrl.parse(url);
        return url.startsWith(AppConstants.AUTH_API) || (kgoUrl != null && isLoginApi(kgoUrl));
    }

    public static boolean isTokenRequest(KgoUrl url) {
        return "1".equals(url.params.get("_kgologin_token_request"));
    }

    public static boolean requiresLogin(KgoUrl url) {
        return "1".equals(url.params.get("_kgologin_required"));
    }

    /** A login shown in the app's own page area rather than in TabLoginActivity. */
    public static boolean isEmbeddedLogin(KgoUrl url) {
        return "1".equals(url.params.get("_kgologin_embedded"));
    }

    /** The query parameters that hand the authority's stored token to the token url. */
    public static String getCredentialParams(Context context, String tokenUrl) {
        String authority = KgoUrl.parse(tokenUrl).params.get(AUTHORITY);
        String token = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(LoginAuthority.getTokenKey(authority), "");
        return (tokenUrl.contains("?") ? "&" : "?") + TOKEN + "=" + Uri.encode(token);
    }

    /** The LoginFragment's arguments: the login url, and the page it was opened from. */
    public static Bundle buildLoginArgs(ModuleActivity activity, KgoUrl loginUrl) {
        return KurogoFragment.newArgs(activity, loginUrl);
    }
}
