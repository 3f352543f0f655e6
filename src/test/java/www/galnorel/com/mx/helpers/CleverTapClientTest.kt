package www.galnorel.com.mx.helpers

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import com.clevertap.android.sdk.CTInboxListener
import com.clevertap.android.sdk.CTInboxStyleConfig
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.clevertap.android.sdk.pushnotification.PushConstants
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import www.galnorel.com.mx.R

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CleverTapClientTest.RecordingCleverTap::class], instrumentedPackages = ["com.clevertap.android.sdk"])
class CleverTapClientTest {

    /** Records what the client hands to CleverTap instead of sending it. */
    @Implements(CleverTapAPI::class)
    class RecordingCleverTap {
        companion object {
            /**
             * Each pushEvent is appended as its name paired with a HashMap copy of its data, so a
             * later change to the caller's map cannot alter what was recorded.
             */
            val events = mutableListOf<Pair<String, Map<String, Any?>>>()
            val logins = mutableListOf<Map<String, Any?>>()
            /**
             * Holds the last config passed to showAppInbox; null until the client opens the inbox.
             */
            var inbox: CTInboxStyleConfig? = null
            /**
             * Set by setCTNotificationInboxListener and called back synchronously by
             * initializeInbox, so the inbox start-up completes inside the test thread.
             */
            var listener: CTInboxListener? = null
            /**
             * Cached so every getDefaultInstance call returns the same CleverTapAPI object.
             */
            private var instance: CleverTapAPI? = null

            @JvmStatic @Implementation
            fun getDefaultInstance(context: Context): CleverTapAPI = instance ?: Shadow.newInstance(CleverTapAPI::class.java,
                arrayOf(Context::class.java, CleverTapInstanceConfig::class.java, String::class.java),
                arrayOf(context, null, null)).also { instance = it }

            /**
             * A no-op, so setting up a notification channel touches no system service.
             */
            @JvmStatic @Implementation
            fun createNotificationChannel(context: Context, id: String, name: CharSequence, description: String, importance: Int, badge: Boolean) {}
        }

        @Implementation fun __constructor__(context: Context, config: CleverTapInstanceConfig?, id: String?) {}
        @Implementation fun pushEvent(name: String, data: Map<String, Any?>) { events.add(name to HashMap(data)) }
        @Implementation fun onUserLogin(profile: Map<String, Any?>) { logins.add(HashMap(profile)) }
        @Implementation fun getCleverTapID() = "ct-1"
        @Implementation fun getDevicePushToken(type: PushConstants.PushType) = "fcm-1"
        @Implementation fun enableDeviceNetworkInfoReporting(enable: Boolean) {}
        @Implementation fun getInboxMessageUnreadCount() = 3
        @Implementation fun setCTNotificationInboxListener(inboxListener: CTInboxListener) { listener = inboxListener }
        @Implementation fun initializeInbox() { listener?.inboxDidInitialize() }
        @Implementation fun showAppInbox(config: CTInboxStyleConfig) { inbox = config }
    }

    /**
     * Uri.encode escapes the JSON's braces, quotes, colons and commas, so the whole object
     * survives as the value of one query parameter.
     */
    private fun event(name: String, data: String) = "clevertap://event?eventName=$name&eventData=${Uri.encode(data)}"

    @Test
    fun eventsLoginsSessionsAndInboxReachCleverTap() {
        val app = RuntimeEnvironment.getApplication()
        CleverTapClient.setActivity(app)
        val client = CleverTapClient.getClientInstance()
        val webView = WebView(app)
        client.setWebView(webView)
        val events = RecordingCleverTap.events
        val logins = RecordingCleverTap.logins

        client.handleMessage(event("transactionSuccess", """{"transactionAmount":150,"userMobile":"5512345678"}"""))
        // camelCase keys are expected back in snake_case. The 10-digit mobile gains +52:
        // "5512345678" becomes "+525512345678", and the amount stays the Int 150.
        assertEquals("transactionSuccess" to mapOf("transaction_amount" to 150, "user_mobile" to "+525512345678"), events.last())
        assertEquals(mapOf("Phone" to "+525512345678"), logins.last())

        client.handleMessage(event("login", """{"userEmail":"ana@correo.mx","userID":"77","userName":"Ana","userMobile":"5512345678","isLoggedIn":true}"""))
        // Index 1, because the transactionSuccess message already produced the first login, with
        // only the phone.
        assertEquals(mapOf("Email" to "ana@correo.mx", "Identity" to "77", "Name" to "Ana", "Phone" to "+525512345678"), logins[1])
        assertEquals("login", events.last().first)

        // session_started carries the user id encrypted with the app's key and vector
        val key = app.getString(R.string.itb311_key).take(16).toByteArray()
        val iv = app.getString(R.string.itb311_vector).take(16).toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // NO_WRAP keeps the Base64 text on one line, so it can be placed straight into the JSON
        // string.
        val itb311 = Base64.encodeToString(cipher.doFinal("9001".toByteArray()), Base64.NO_WRAP)
        client.handleMessage(event("session_started", """{"itb311":"$itb311"}"""))
        assertEquals(mapOf("Identity" to "9001"), logins.last())

        // With fireInbox set, startInbox is expected to reach showAppInbox through the listener
        // callback, with a config titled Notificaciones.
        CleverTapClient.fireInbox = true
        client.startInbox()
        assertEquals("Notificaciones", RecordingCleverTap.inbox!!.navBarTitle)
        client.inboxMessagesDidUpdate()
        // The shadow's unread count of 3 is expected as a quoted string inside a try/catch call
        // that is loaded into the WebView.
        assertEquals("javascript:try{getUnreadNotificationCount('3');}catch(ex){}", shadowOf(webView).lastLoadedUrl)
    }
}
