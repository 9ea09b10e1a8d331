package welbemex.kurogo.application;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.nav.NavState;
import welbemex.kurogo.url.KgoUrl;

public class ServerResetHelper {
    /** Returns the app to the site of the home url setting. */
    public static void resetServer(ModuleActivity activity) {
        NavState.switchSite(KgoUrl.parse(KurogoApplication.getHomeUrl()));
    }
}
