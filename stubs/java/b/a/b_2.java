/*
 * Stand-in for the KingCard (tmsdk) SDK's activation viewer under its obfuscated name b.a.b_2
 * (not served by any registry): a plain WebView with no activation page to show. a() loads it,
 * b() releases it.
 */
package b.a;

import android.app.Activity;
import android.webkit.WebView;

public class b_2 {
    private final WebView webView;

    public b_2(Activity activity) {
        webView = new WebView(activity);
    }

    public WebView getWebView() {
        return webView;
    }

    public void a() {
        webView.loadUrl("about:blank");
    }

    public void b() {
        webView.destroy();
    }
}
