/*
 * Defines the script injected into pages and the Java side that receives its calls. The script
 * reports link clicks, form submits and XMLHttpRequest methods through the object named INTERFACE.
 * Interface turns each call into a WebViewListener callback, wrapping methods and form data in
 * small event objects. The script holds back POST submits inside the page; SUBMIT_PENDING_FORM
 * later sends the held form.
 */
package welbemex.kurogo.webview;

import android.webkit.JavascriptInterface;

/**
 * The page script that reports link clicks, form submits and request methods to the app, through
 * the JavaScript interface that the fragment's web view registers.
 */
public class WebViewScripts {
    /** The name of the JavaScript interface in the page. */
    public static final String INTERFACE = "KgoScripts";

    /** Submits the POST form that the script held back. */
    public static final String SUBMIT_PENDING_FORM =
            "window.kgoPendingForm && HTMLFormElement.prototype.submit.call(window.kgoPendingForm);";

    /**
     * The window.kgoIntercepting flag turns a second run into a no-op, so listeners are not added
     * twice. Both listeners capture, so they see events before the page's own handlers. A POST
     * submit is cancelled and kept in window.kgoPendingForm, while other methods are only
     * reported. Fields go out url-encoded; for example, fields q="a b" and x="1" give "q=a+b&x=1".
     * Every XMLHttpRequest open reports its upper-cased method before the real open runs.
     */
    private static final String INTERCEPT_HEADER = "(function() {"
            + "if (window.kgoIntercepting) return; window.kgoIntercepting = true;"
            + "var app = window." + INTERFACE + ";"
            + "document.addEventListener('click', function(e) {"
            + " var a = e.target.closest && e.target.closest('a[href]'); if (a) app.click(a.href); }, true);"
            + "document.addEventListener('submit', function(e) {"
            + " var f = e.target, m = (f.getAttribute('method') || 'GET').toUpperCase();"
            + " app.submit(m, new URLSearchParams(new FormData(f)).toString());"
            + " if (m == 'POST') { e.preventDefault(); window.kgoPendingForm = f; } }, true);"
            + "var open = XMLHttpRequest.prototype.open;"
            + "XMLHttpRequest.prototype.open = function(m) {"
            + " app.method(String(m).toUpperCase()); return open.apply(this, arguments); };"
            + "})();";

    /**
     * Implemented by the web view client, which KgouiWebView hands to Interface.
     */
    public interface WebViewListener {
        void setClickLink(String url);

        void onMethodEvent(MethodEvent event);

        void onFormSubmit(FormSubmitEvent event);
    }

    /**
     * Carries the upper-cased HTTP method that the page script reported.
     */
    public static class MethodEvent {
        private final String method;

        public MethodEvent(String method) {
            this.method = method;
        }

        public String getMethod() {
            return method;
        }
    }

    /**
     * Carries a submit report: the form's method, which is GET when the form names none, and its
     * url-encoded fields.
     */
    public static class FormSubmitEvent extends MethodEvent {
        private final String formData;

        public FormSubmitEvent(String method, String formData) {
            super(method);
            this.formData = formData;
        }

        public String getFormData() {
            return formData;
        }
    }

    /** The JavaScript interface: hands the script's reports to the listener. */
    public static class Interface {
        private final WebViewListener listener;

        public Interface(WebViewListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void click(String url) {
            listener.setClickLink(url);
        }

        @JavascriptInterface
        public void method(String method) {
            listener.onMethodEvent(new MethodEvent(method));
        }

        @JavascriptInterface
        public void submit(String method, String formData) {
            listener.onFormSubmit(new FormSubmitEvent(method, formData));
        }
    }

    /**
     * Returns the script to inject into each loaded page; the script itself guards against being
     * installed twice.
     */
    public static String getInterceptHeader() {
        return INTERCEPT_HEADER;
    }
}
