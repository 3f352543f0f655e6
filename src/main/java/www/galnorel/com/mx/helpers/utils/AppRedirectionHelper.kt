package www.galnorel.com.mx.helpers.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Turns a link the web view meets into the intent that opens another app (whatsapp://,
 * fb-messenger:, intent:, tel:, mailto:, ...).
 */
class AppRedirectionHelper(private val activity: Activity) {

    /**
     * Null when url is not an app link: web pages and the web view's own redirect:// links.
     * Throws ActivityNotFoundException when no installed app opens it.
     */
    fun getAppRedirectionIntent(url: String): Intent? {
        val scheme = Uri.parse(url).scheme?.lowercase() ?: return null
        if (scheme in listOf("http", "https", "redirect", "javascript", "about", "data", "file")) return null
        val intent = if (scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(activity.packageManager) == null) {
            throw ActivityNotFoundException("No app opens $url")
        }
        return intent
    }
}
