package welbemex.kurogo.fragment;

public class LoginAuthority {
    /** The preference key under which the authority's login token is stored. */
    public static String getTokenKey(String authority) {
        return "login_token_" + authority;
    }
}
