/*
 * Drives SuperAppPaymentsActivity through Robolectric and checks where its WebView page sends the
 * user. The activity is opened with a redirect URL extra, and links are then fed straight to the
 * WebView's client. Each link is either left to the WebView, handed back to MainActivity, opened
 * in an installed app, or passed on to SuperAppActivity. The second test covers the back key, a
 * Google user id delivered by a new intent, and a launch with no URL. Started activities are read
 * one at a time from the shadow's queue, so the order of the assertions matters.
 */
package www.galnorel.com.mx

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import mx.com.galnorel.galnorel.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStartActivityIfNeeded::class])
class SuperAppPaymentsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pageUrl = "https://pay.example/checkout?service=cfe&amount=389"

    /**
     * setup() runs the activity through create, start and resume, so the page has already been
     * loaded when the activity is returned. The default intent carries pageUrl under the
     * superAppRedirectURL key.
     */
    private fun open(intent: Intent = Intent(app, SuperAppPaymentsActivity::class.java).putExtra("superAppRedirectURL", pageUrl)) =
        Robolectric.buildActivity(SuperAppPaymentsActivity::class.java, intent).setup()

    private fun web(activity: SuperAppPaymentsActivity): ShadowWebView =
        shadowOf(activity.findViewById<WebView>(R.id.webView_superAppPayments))

    /**
     * Calls the client's shouldOverrideUrlLoading directly. A true result means the activity took
     * the link itself, and false means the WebView is left to load it.
     */
    private fun follow(activity: SuperAppPaymentsActivity, url: String): Boolean {
        val webView = activity.findViewById<WebView>(R.id.webView_superAppPayments)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    @Test
    fun pageLoadsAndItsLinksLeadToTheAppOrOtherApps() {
        val activity = open().get()
        assertEquals(pageUrl, web(activity).lastLoadedUrl)
        val agent = activity.findViewById<WebView>(R.id.webView_superAppPayments).settings.userAgentString
        assertTrue(agent, agent.startsWith("Android app ver 13.3.10 "))
        // A plain https page of the payment site is not taken over, so it stays inside the
        // WebView.
        assertFalse(follow(activity, "https://pay.example/step2"))

        // The app's own index page goes back to the Flutter host.
        assertTrue(follow(activity, "https://www.galnorel.com.mx/index.php?r=wallet"))
        // nextStartedActivity removes the intent from the shadow's queue, so each later read sees
        // only activities started after this one.
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("superAppRedirection", main.getStringExtra("purpose"))
        assertEquals("https://www.galnorel.com.mx/index.php?r=wallet", main.getStringExtra("superAppRedirectURL"))
        assertTrue(activity.isFinishing)

        // An app link opens the app when it is installed, else the page shows why not.
        val other = open().get()
        // With nothing installed to resolve the scheme, the link is not taken and the page is told
        // through its showalert function instead.
        assertFalse(follow(other, "whatsapp://send?text=hola"))
        assertTrue(web(other).lastEvaluatedJavascript.startsWith("showalert('Ocurrió un error abriendo WhatsApp."))
        // The ResolveInfo is registered for exactly the VIEW intent the activity builds, which
        // lets the second attempt resolve and start an activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?text=hola")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "com.whatsapp.Main" } })
        assertTrue(follow(other, "whatsapp://send?text=hola"))
        val whatsapp = shadowOf(other).nextStartedActivity
        assertEquals("whatsapp://send?text=hola", whatsapp.dataString)
        assertEquals("SuperAppPayments", whatsapp.getStringExtra("activity"))

        // redirect:// hands its page to SuperAppActivity; a cancelled payment says so.
        assertTrue(follow(other, "redirect://?url=https%3A%2F%2Fpay.example%2Fdone&stage=paymentCancel"))
        assertEquals("compra cancelada", ShadowToast.getTextOfLatestToast())
        val redirect = shadowOf(other).nextStartedActivity
        assertEquals(SuperAppActivity::class.java.name, redirect.component!!.className)
        assertEquals("paymentCancel", redirect.getStringExtra("stage"))
        // decodeRequired is false because the URL is already decoded when it is passed on, and the
        // next activity loads it as it stands, as the last assertion shows.
        assertFalse(redirect.getBooleanExtra("decodeRequired", true))
        assertTrue(other.isFinishing)
        val next = Robolectric.buildActivity(SuperAppActivity::class.java, redirect).setup().get()
        assertEquals("https://pay.example/done", shadowOf(next.webView).lastLoadedUrl)
    }

    @Test
    fun backSocialSignInAndAMissingUrl() {
        val controller = open()
        val activity = controller.get()
        // While the WebView can go back, back steps back in its history. Otherwise it is handed to
        // the page's backPressSuperappLogic script.
        web(activity).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        web(activity).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("javascript:backPressSuperappLogic();", web(activity).lastLoadedUrl)

        // The Google id arrives through a new intent, and the test cycles pause and resume before
        // it reads the snippet the WebView loaded.
        controller.newIntent(Intent().putExtra("purpose", "googleUserId").putExtra("userId", "g-1'7")).pause().resume()
        val snippet = web(activity).lastLoadedUrl
        assertTrue(snippet, snippet.startsWith("javascript:var securityData = new FormData();securityData.append('type', 'google');"))
        assertTrue(snippet, snippet.contains("securityData.append('info', 'g-1\\u00277');"))
        assertTrue(snippet, snippet.endsWith("setOauthToken(securityData);"))

        // Without a redirect URL the activity goes straight back to MainActivity, asks it to hide
        // its loader, and finishes.
        val noUrl = open(Intent(app, SuperAppPaymentsActivity::class.java)).get()
        val main = shadowOf(noUrl).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("superAppRedirection", main.getStringExtra("purpose"))
        assertTrue(main.getBooleanExtra("hideLoadingRequired", false))
        assertTrue(noUrl.isFinishing)
    }
}
