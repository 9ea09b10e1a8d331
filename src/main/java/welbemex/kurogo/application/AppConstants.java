package welbemex.kurogo.application;

public class AppConstants {
    /** Scheme prefix of the urls that end a login, carrying the authority and its token. */
    public static final String AUTH_API = "kgoauth://";
    /** AUTH_API urls that ask the app to log in. */
    public static final String LOGIN_PREFIX = AUTH_API + "login";
}
