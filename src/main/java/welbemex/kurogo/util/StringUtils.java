package welbemex.kurogo.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {
    /** Link targets that open in the browser. */
    public static boolean isExternalTarget(String target) {
        return "_blank".equals(target) || "external".equals(target);
    }

    /** Urls of files that are downloaded rather than shown. */
    public static boolean isDownloadUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().matches(".*\\.(pdf|zip|doc|docx|xls|xlsx|ppt|pptx|apk)");
    }

    /** The decoded values of an encoded query, by name. */
    public static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(eq < 0 ? "" : Uri.decode(pair.substring(eq + 1).replace('+', ' ')));
        }
        return params;
    }
}
