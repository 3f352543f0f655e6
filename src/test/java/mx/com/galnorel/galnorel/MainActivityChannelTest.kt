/*
 * Robolectric tests for the methods MainActivity answers on "flutterModule/channel" and for the
 * events it sends back to Dart, driven through DartSide. start builds a fresh activity through an
 * ActivityController kept in a field, so a test can deliver new intents later. ok and errorCode
 * wrap calls, either asserting success and returning the value or reading the error code.
 * installViewer registers an activity for an intent filter, so calls that open other apps have
 * something to resolve to. The shadows at the end replace the reCAPTCHA client factory and an
 * IsoDep card, so those paths run without services or hardware.
 */
package mx.com.galnorel.galnorel

import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import android.provider.Settings
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.embedding.engine.dart.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import android.nfc.Tag
import android.os.Bundle
import java.io.ByteArrayOutputStream
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaTasksClient
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelTest {
    private val channel = "flutterModule/channel"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Set by start; the deep-link test uses it to send new intents to the running activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(intent: Intent? = null): Pair<MainActivity, DartSide> {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // DartSide also gets the channel name, and the tests read the calls sent back on it from
        // dart.events.
        return controller.get() to DartSide(controller.get().flutterEngine!!, channel)
    }

    /**
     * Fails with the whole reply as its message unless the kind is success, then returns the
     * reply's value.
     */
    private fun DartSide.ok(method: String, arguments: Any? = null): Any? {
        val reply = call(channel, method, arguments)!!
        assertEquals(reply.toString(), "success", reply.kind)
        return reply.value
    }

    /**
     * The safe call gives null instead of throwing when no reply comes back.
     */
    private fun DartSide.errorCode(method: String, arguments: Any? = null) = call(channel, method, arguments)?.code

    /**
     * Adds an activity named "<pkg>.Viewer" that matches the filter with CATEGORY_DEFAULT added,
     * because an implicit intent started from an activity only resolves to filters with that
     * category.
     */
    private fun installViewer(pkg: String, filter: IntentFilter) {
        val viewer = ComponentName(pkg, "$pkg.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun saveInvoiceFileWritesToDownloadsAndOpensIt() {
        val (activity, dart) = start()
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        val saved = Uri.parse("content://media/external/downloads/1")
        resolver.registerOutputStream(saved, written)
        installViewer("pdf.viewer", IntentFilter(Intent.ACTION_VIEW, "application/pdf"))

        // The bytes arrive as a list of ints, and only the low 8 bits of each are written, so 255
        // becomes -1 and 300 becomes 44 (300 - 256).
        val reply = dart.ok("save_invoice_file", mapOf("bytes" to arrayListOf(37, 80, 255, 300), "fileName" to "f.pdf"))
        assertEquals(mapOf("saved" to true, "opened" to true, "path" to saved.toString()), reply)
        assertEquals(listOf<Byte>(37, 80, -1, 44), written.toByteArray().toList())
        // Exactly one MediaStore insert, carrying the name, the MIME type (defaulting to PDF) and
        // the Download relative path.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("f.pdf", values.getAsString("_display_name"))
        assertEquals("application/pdf", values.getAsString("mime_type"))
        assertEquals("Download", values.getAsString("relative_path"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(saved, opened.data)
        // The viewer receives the saved URI with FLAG_GRANT_READ_URI_PERMISSION, so it can read
        // the file.
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A raw byte array of another type with no viewer is saved but not opened.
        val png = dart.ok("save_invoice_file", mapOf("bytes" to byteArrayOf(1, 2), "fileName" to "a.png", "mimeType" to "image/png"))
        assertEquals(false, (png as Map<*, *>)["opened"])
        assertEquals(true, png["saved"])

        // A missing bytes value, a missing or empty fileName, and a list holding a non-number all
        // answer INVALID_ARGUMENT.
        for (bad in listOf(mapOf("fileName" to "f.pdf"), mapOf("bytes" to byteArrayOf(1)),
            mapOf("bytes" to byteArrayOf(1), "fileName" to ""), mapOf("bytes" to arrayListOf(1, "x"), "fileName" to "f.pdf"))) {
            assertEquals(bad.toString(), "INVALID_ARGUMENT", dart.errorCode("save_invoice_file", bad))
        }
    }

    @Test
    fun whatsappAndMessengerOpenOnlyInstalledApps() {
        val (activity, dart) = start()
        // checkActivities(true) makes startActivity throw when nothing resolves, so both calls
        // must check for an installed app first; here they answer false.
        shadowOf(app).checkActivities(true)
        val args = mapOf("whatsappAccountNumber" to "5215550000000", "whatsappToken" to "AB12", "isWhatsappAccountLinked" to false)
        assertEquals(false, dart.ok("openWhatsapp", args))
        assertEquals(false, dart.ok("openMessenger"))

        installViewer("com.whatsapp", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        installViewer("com.facebook.orca", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("fb-messenger") })
        // With the apps installed, the chat intent is aimed at the app's package and carries the
        // number and an encoded message that includes the token.
        assertEquals(true, dart.ok("openWhatsapp", args))
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        assertEquals("https://wa.me/5215550000000?text=%C2%A1Hola!%20Quiero%20vincular%20mi%20WhatsApp%2C%20Mi%20c%C3%B3digo%20es%3A%20AB12", chat.dataString)
        // A linked account sends a different fixed message instead.
        assertEquals(true, dart.ok("openWhatsapp", args + ("isWhatsappAccountLinked" to true)))
        assertEquals("Hola, quiero hacer una recarga", shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("text"))
        assertEquals(true, dart.ok("openMessenger"))
        // openMessenger opens a fixed user URI on the fb-messenger scheme.
        assertEquals("fb-messenger://user/100000000000001", shadowOf(activity).nextStartedActivity.dataString)

        // Leaving out any one of the three arguments answers INVALID_ARGUMENT.
        for (key in args.keys) assertEquals("INVALID_ARGUMENT", dart.errorCode("openWhatsapp", args - key))
    }

    @Test
    fun nfcPresenceAndState() {
        // The static hardware flag and the system feature are both set before start, so the
        // activity sees an NFC adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        var (_, dart) = start()
        assertEquals(true, dart.ok("has_nfc"))
        // nfc_enabled follows the adapter's state at each call, not a value read at startup.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        assertEquals(false, dart.ok("nfc_enabled"))
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertEquals(true, dart.ok("nfc_enabled"))

    }

    @Test
    fun withoutNfcHardwareNothingReads() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val (_, dart) = start()
        assertEquals(false, dart.ok("has_nfc"))
        assertEquals(false, dart.ok("nfc_enabled"))
        // Without hardware, starting the reader fails with NFC_UNAVAILABLE, but stopping it still
        // succeeds with null.
        assertEquals("NFC_UNAVAILABLE", dart.errorCode("start_nfc_reader"))
        assertNull(dart.ok("stop_nfc_reader"))
    }

    @Test
    @Config(shadows = [EmvCardShadow::class])
    fun nfcReaderSendsTheCardReadFromATag() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val (activity, dart) = start()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        assertNull(dart.ok("start_nfc_reader"))
        assertTrue(adapter.isInReaderMode)
        // The reader-mode extras carry a presence-check delay of 250 ms.
        assertEquals(250, adapter.readerModeExtras.getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY))

        // Three tags in turn: one that answers, one without ISO-DEP, and one with a blank card.
        // Each gives exactly one nfc_card event, in this order, and the last two give only an
        // error flag.
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L))
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(2), intArrayOf(1 /* NFC_A only */), arrayOf(Bundle()), 0L))
        // A companion flag, so it stays true for every card read after this point.
        EmvCardShadow.blank = true
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(3), intArrayOf(3), arrayOf(Bundle()), 0L))
        // The events come asynchronously, so the test waits for all three before comparing.
        dart.awaitUntil { dart.events.size == 3 }
        assertEquals(listOf(
            DartSide.Event(channel, "nfc_card", mapOf("number" to "4111111111111111", "expiry" to "03/27")),
            DartSide.Event(channel, "nfc_card", mapOf("error" to "true")),
            DartSide.Event(channel, "nfc_card", mapOf("error" to "true"))), dart.events)

        assertNull(dart.ok("stop_nfc_reader"))
        // Stopping the reader takes the adapter out of reader mode.
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun deepLinksFromLaunchNotificationAndNewIntents() {
        // When a launch intent has both a deep_link and a url extra, the deep_link value is
        // answered.
        var (_, dart) = start(Intent().putExtra("deep_link", "https://app.example/b").putExtra("url", "https://app.example/c"))
        assertEquals("https://app.example/b", dart.ok("handleDeeplink"))
        // The data URI of an ACTION_VIEW intent is answered, not the deeplink extra.
        dart = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/a")).putExtra("deeplink", "x")).second
        assertEquals("https://app.example/a", dart.ok("handleDeeplink"))
        assertNull(dart.ok("clearDeeplink"))
        // After clearDeeplink, handleDeeplink answers UNAVAILABLE until another link is set.
        assertEquals("UNAVAILABLE", dart.errorCode("handleDeeplink"))

        // An empty link is rejected. A non-empty one is stored, answered by handleDeeplink, and
        // sent to Dart once as onDeepLinkReceived.
        assertEquals("INVALID_ARGUMENT", dart.errorCode("setDeepLinkFromNotification", mapOf("deeplink" to "")))
        assertNull(dart.ok("setDeepLinkFromNotification", mapOf("deeplink" to "https://app.example/n")))
        assertEquals("https://app.example/n", dart.ok("handleDeeplink"))
        assertEquals(listOf("onDeepLinkReceived"), dart.events.map { it.method })

        // Two intents with the same url and one with no link add only one event, so the total is
        // 2, and the repeated url and the linkless intent send nothing more.
        controller.newIntent(Intent().putExtra("url", "https://app.example/u"))
        controller.newIntent(Intent().putExtra("url", "https://app.example/u"))
        controller.newIntent(Intent().putExtra("other", "y"))
        // A bounded wait for a third event, which must not come.
        dart.awaitUntil(200) { dart.events.size > 2 }
        assertEquals(2, dart.events.size)
        assertEquals("https://app.example/u", dart.ok("handleDeeplink"))
    }

    @Test
    fun installedAppsLeaveOutSystemAppsByDefault() {
        val (_, dart) = start()
        // The two packages differ only in name, label and flags, so FLAG_SYSTEM alone decides
        // whether a package is left out.
        fun install(pkg: String, label: String, flags: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; versionName = "2.1"; longVersionCode = 21
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        })
        install("com.user.app", "User App", 0)
        install("com.vendor.system", "System", ApplicationInfo.FLAG_SYSTEM)
        // Keys the reply list by package_name.
        fun apps(args: Any?) = (dart.ok("getInstalledApps", args) as List<*>).associateBy { (it as Map<*, *>)["package_name"] }
        val user = apps(null)
        // CharSequence values are turned into strings before comparing, because a label need not
        // come back as a String; version_code is compared as a Long.
        assertEquals(mapOf("name" to "User App", "package_name" to "com.user.app", "version_name" to "2.1", "version_code" to 21L),
            (user["com.user.app"] as Map<*, *>).mapValues { it.value.toString().takeIf { _ -> it.value is CharSequence } ?: it.value })
        assertTrue(user.keys.toString(), "com.vendor.system" !in user.keys)
        // With exclude_system_apps set to false, the system package is listed as well.
        assertEquals(user.keys + "com.vendor.system", apps(mapOf("exclude_system_apps" to false)).keys)
    }

    @Test
    fun cleverTapWebUrlAndRecaptcha() {
        val (activity, dart) = start()
        assertNull(dart.ok("record_clevertap", mapOf("identity" to "user@example.com")))
        // The record call needs an identity argument.
        assertEquals("INVALID_ARGUMENT", dart.errorCode("record_clevertap", emptyMap<String, Any>()))

        // open_web_url starts an intent with the custom-tabs session extra and answers a token
        // starting with "login.". recaptcha_token answers a different token of the same form and
        // starts nothing.
        val token = dart.ok("open_web_url", mapOf("url" to "https://shop.example/help")) as String
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://shop.example/help", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        val next = dart.ok("recaptcha_token") as String
        assertTrue(token.startsWith("login.") && next.startsWith("login.") && token != next)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * instrumentedPackages lets Robolectric apply OfflineRecaptcha to the library's class.
     */
    @Test
    @Config(shadows = [OfflineRecaptcha::class], instrumentedPackages = ["com.google.android.recaptcha"])
    fun recaptchaTokenIsNullWhenNoClientCanBeMade() {
        val (_, dart) = start()
        // When no client can be made, the token call answers success with a null value rather than
        // an error.
        assertEquals(Reply("success", null), dart.call(channel, "recaptcha_token"))
    }

    @Test
    fun inAppUpdatesNeedASuccessfulCheckFirst() {
        val (_, dart) = start()
        val updates = listOf("performImmediateUpdate", "startFlexibleUpdate", "completeFlexibleUpdate")
        // Each update method answers REQUIRE_CHECK_FOR_UPDATE until a check has succeeded.
        for (method in updates) assertEquals("REQUIRE_CHECK_FOR_UPDATE", dart.errorCode(method))
        // No Play Store on this device: the check fails, and the updates still need one.
        val check = dart.call(channel, "checkForUpdate", null, 20000)!!
        assertEquals("TASK_FAILURE", check.code)
        assertTrue(check.message!!.contains("Play Store"))
        for (method in updates) assertEquals("REQUIRE_CHECK_FOR_UPDATE", dart.errorCode(method))
    }

    @Test
    fun deviceIdentifiersAndVersion() {
        val (_, dart) = start()
        val fingerprint = dart.ok("get_fingerprint") as String
        // The fingerprint is 64 lowercase hex characters, it is the same on repeated calls, and it
        // changes once the Android ID changes.
        assertTrue(fingerprint, fingerprint.matches(Regex("[0-9a-f]{64}")))
        assertEquals(fingerprint, dart.ok("get_fingerprint"))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        // get_device_id tries the Android ID first ("secure_"), then the telephony device id with
        // READ_PHONE_STATE ("tele_"), then a MAC-based value with ACCESS_WIFI_STATE ("mac_"). With
        // none of them available it answers null.
        assertEquals("secure_abc123", dart.ok("get_device_id"))
        assertTrue(fingerprint != dart.ok("get_fingerprint"))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("355000000000001")
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        assertEquals("tele_355000000000001", dart.ok("get_device_id"))
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE)
        assertTrue((dart.ok("get_device_id") as String).startsWith("mac_"))
        shadowOf(app).denyPermissions(ACCESS_WIFI_STATE)
        assertNull(dart.ok("get_device_id"))

        // get_android_version answers 35 under this Robolectric configuration.
        assertEquals(35, dart.ok("get_android_version"))
        // install_source is null until an installer package is recorded, then answers that
        // package's name.
        assertNull(dart.ok("install_source"))
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        assertEquals("com.android.vending", dart.ok("install_source"))
        // Any method the channel does not know answers notImplemented.
        assertEquals("notImplemented", dart.call(channel, "no_such_method")?.kind)
    }
}

/** Offline: no reCAPTCHA client can be made. */
@Implements(Recaptcha::class)
class OfflineRecaptcha {
    companion object {
        /**
         * Returns a task that has already failed with an IOException, so every client lookup fails
         * at once.
         */
        @JvmStatic @Implementation
        fun getTasksClient(application: Application, siteKey: String): Task<RecaptchaTasksClient> = Tasks.forException(IOException("offline"))
    }
}

/** The card in the field: answers the EMV commands a contactless Visa card answers, or nothing when blank. */
@Implements(IsoDep::class)
class EmvCardShadow : ShadowIsoDep() {
    companion object {
        /**
         * A companion flag, so once set it holds for every later card and is not reset here.
         */
        var blank = false
        /**
         * Builds one TLV item: the tag, one hex length byte giving the value's byte count, then
         * the value. For example, tlv("87", "01") gives "870101".
         */
        private fun tlv(tag: String, vararg value: String) = value.joinToString("").let { tag + "%02X".format(it.length / 2) + it }
    }

    @Implementation
    fun getHistoricalBytes() = byteArrayOf(0x80.toByte())

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        // The command is turned into uppercase hex, so it can be matched by prefix.
        val command = data.joinToString("") { "%02X".format(it) }
        // A blank card, or a command with none of the listed prefixes, gets only 6A82; each listed
        // prefix gets nested TLV data followed by 9000.
        val answer = when {
            blank -> "6A82"
            command.startsWith("00A404000E325041592E5359532E4444463031") -> tlv("6F", tlv("84", "325041592E5359532E4444463031"),
                tlv("A5", tlv("BF0C", tlv("61", tlv("4F", "A0000000031010"), tlv("87", "01"))))) + "9000"
            command.startsWith("00A4040007A0000000031010") -> tlv("6F", tlv("84", "A0000000031010"), tlv("A5", tlv("50", "56495341"))) + "9000"
            command.startsWith("80A80000") -> tlv("77", tlv("82", "0000"), tlv("94", "08010100")) + "9000"
            command.startsWith("00B2010C") -> tlv("70", tlv("57", "4111111111111111D2703201123456789F")) + "9000"
            else -> "6A82"
        }
        // Turns hex pairs back into bytes; for example, "9000" becomes 0x90, 0x00.
        return answer.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
