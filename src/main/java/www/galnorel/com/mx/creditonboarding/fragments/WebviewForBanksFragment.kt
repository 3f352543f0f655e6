/*
 * Loads the bank page into a WebView with JavaScript enabled. The continue button logs a
 * "continue-button" event and passes control to the host's callback.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.HttpRequester

/**
 * Shows the bank page (R.string.banks_url) in a WebView; continue hands over to the host's
 * callback.
 */
class WebviewForBanksFragment : Fragment() {
    private var callback: FragmentCallback? = null

    fun setCallback(callback: FragmentCallback?) {
        this.callback = callback
    }

    /**
     * The lint warning is suppressed because the page needs JavaScript, which is enabled just
     * below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_webview_for_banks, container, false)
        val webView = view.findViewById<WebView>(R.id.banksWebView)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, links the page opens load inside this WebView, not in an
        // outside browser.
        webView.webViewClient = WebViewClient()
        // The loaded address is what HttpRequester.target builds from the banks_url string.
        webView.loadUrl(HttpRequester.target(getString(R.string.banks_url)).toString())

        // Continuing does not depend on what the page did or whether it loaded.
        view.findViewById<Button>(R.id.banksContinue).setOnClickListener {
            CardUtils(activity as AppCompatActivity).udt("continue-button", null, "credit-onboarding_banks")
            callback?.action()
        }
        return view
    }

    companion object {
        val instance: WebviewForBanksFragment
            get() = WebviewForBanksFragment()
    }
}
