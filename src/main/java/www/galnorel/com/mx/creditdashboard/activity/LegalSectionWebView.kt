package www.galnorel.com.mx.creditdashboard.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import www.galnorel.com.mx.R

/**
 * Shows the document LegalSection asked for through its flags: the terms and conditions or the
 * privacy notice. The flags are cleared once read, so the next link picks its own document.
 */
class LegalSectionWebView : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_webview)
        val terms = LegalSection.isTerminos
        LegalSection.isTerminos = false
        LegalSection.isPrivacy = false
        findViewById<TextView>(R.id.legalTitle).setText(if (terms) R.string.legal_terms else R.string.legal_privacy)
        findViewById<TextView>(R.id.backArrowLegalDocument).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.legalWebView)
        webView.webViewClient = WebViewClient()
        webView.loadUrl(getString(if (terms) R.string.legal_terms_url else R.string.legal_privacy_url))
    }
}
