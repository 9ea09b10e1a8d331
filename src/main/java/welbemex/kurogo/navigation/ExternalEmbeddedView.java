package welbemex.kurogo.navigation;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import welbemex.kurogo.activity.ModuleActivity;

/** Shows an outside page inside the app: a full-screen dialog holding a plain web view. */
public class ExternalEmbeddedView {

    @SuppressLint("SetJavaScriptEnabled")
    public ExternalEmbeddedView(ModuleActivity activity, String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(webView);
        dialog.show();
    }
}
