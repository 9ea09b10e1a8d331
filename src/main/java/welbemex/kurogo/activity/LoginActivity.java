package welbemex.kurogo.activity;

import welbemex.kurogo.navigation.UrlNavigator;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.url.KgoUrl;

/** A ModuleActivity that shows its start url, a login url, in a LoginFragment instead of home. */
public class LoginActivity extends ModuleActivity {
    /** Tag of the login fragments and dialogs; as an extra, says a login led to the activity. */
    public static final String FRAGMENT_LOGIN = "fragment_login";

    @Override
    protected void openStart(KgoUrl loginUrl) {
        // this login is the one whose completion reopens the app on NavState.loginReturnUrl
        NavState.loginAuthority = loginUrl.params.get("_kgologin_authority");
        UrlNavigator.showLoginFragment(this, loginUrl);
    }
}
