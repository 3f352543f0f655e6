/*
 * Builds its WebView in code as the whole content view, with JavaScript and DOM storage on. The
 * view is kept in a protected field that onBackPressed also uses.
 */
package www.galnorel.com.mx;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The web view SuperAppPaymentsActivity hands a redirect:// link's page to: loads the "URL" extra,
 * URL-decoded first when "decodeRequired" is set.
 */
public class SuperAppActivity extends AppCompatActivity {

    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("URL");
        // Without a URL there is nothing to load, so the activity closes at once.
        if (url == null) {
            finish();
            return;
        }
        // Decoding runs before sanitizeURL, so sanitizeURL receives the decoded text.
        if (getIntent().getBooleanExtra("decodeRequired", false)) {
            url = Uri.decode(url);
        }
        webView.loadUrl(UDTWebViewUtils.sanitizeURL(url));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is no page to
        // go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
