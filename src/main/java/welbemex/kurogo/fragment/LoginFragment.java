package welbemex.kurogo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.ParamUtils;

/** Shows a login url's sign-in page; the page ends the login by going to an AUTH_API url. */
public class LoginFragment extends KurogoFragment {

    public static LoginFragment newInstance(Bundle args) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Keeps the token that the AUTH_API url hands over for its authority, then ends the login. */
    public static void openAuthUrl(ModuleActivity activity, String authUrl) {
        KgoUrl auth = KgoUrl.parse(authUrl);
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putString(LoginAuthority.getTokenKey(ParamUtils.getParam(auth, ParamUtils.AUTHORITY)),
                        ParamUtils.getParam(auth, ParamUtils.TOKEN))
                .apply();
        activity.setResult(Activity.RESULT_OK);
        KurogoFragment current = activity.getCurrentFragment();
        UrlNavigator.finishLogin(activity, current instanceof LoginFragment ? current.kgoUrl : auth);
    }
}
