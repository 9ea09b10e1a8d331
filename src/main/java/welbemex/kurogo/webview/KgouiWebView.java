package welbemex.kurogo.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** The web view of a page: runs the page script and reports to its client through WebViewScripts. */
public class KgouiWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public KgouiWebView(Context context, BaseWebViewClient client) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(client);
        addJavascriptInterface(new WebViewScripts.Interface(client), WebViewScripts.INTERFACE);
    }

    /** Shows the page once it has loaded; KurogoFragment.showLoader hides it while it loads. */
    public void finishLoad() {
        setVisibility(VISIBLE);
    }
}
