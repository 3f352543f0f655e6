/*
 * Robolectric tests that drive the plugins on MainActivity's Flutter engine through DartSide,
 * which calls platform method channels the way Dart would and returns each Reply. One test gets
 * card tokens from the udt_conekta channel for a well-formed card and a refused one. Another
 * checks that the openpay channel keeps only its first initialization and then answers a session
 * id and tokens. The last checks the identifiers channel, including which thread answers, and then
 * detaches the plugins to see the replies that follow.
 */
package io.flutter.plugins

import android.os.Build
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.embedding.engine.dart.DartSide.Reply
import mx.com.galnorel.galnorel.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The plugins that MainActivity's engine registers through GeneratedPluginRegistrant. */
@RunWith(RobolectricTestRunner::class)
class AppPluginsTest {
    /**
     * JUnit makes a new instance for each test, so this field gives every test a freshly set-up
     * activity, engine and plugin set.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!)

    private val card = mapOf("holder_name" to "Ana Lopez", "card_number" to "4242424242424242",
        "cvv" to "123", "month" to "12", "year" to "2099")

    @Test
    fun conektaTokenForAWellFormedCardAndErrorOtherwise() {
        // The shared card plus a public key gives a token starting with "tok_". Changing only the
        // last digit of the card number gets the reply kind "error" with code "Error".
        val token = dart.call("udt_conekta", "getConektaToken", card + ("public_key" to "key_test"))!!
        assertEquals("success", token.kind)
        assertTrue(token.value.toString().startsWith("tok_"))

        val refused = dart.call("udt_conekta", "getConektaToken",
            card + mapOf("public_key" to "key_test", "card_number" to "4242424242424241"))!!
        assertEquals("error" to "Error", refused.kind to refused.code)
    }

    @Test
    fun openpayDeviceIdAndTokenAfterTheFirstInitialization() {
        // The device-id call already succeeds before any initialization, with a fixed answer.
        assertEquals(Reply("success", "0000"), dart.call("openpay", "getOpenPayDeviceID"))

        assertEquals(Reply("success", null), dart.call("openpay", "initializeOpenPay",
            mapOf("MERCHANT_ID" to "m1", "PUBLIC_API_KEY" to "pk1", "PRODUCTION_MODE" to "sandbox")))
        // A later call with other keys is ignored: the first configuration stays.
        dart.send("openpay", "initializeOpenPay", mapOf("PRODUCTION_MODE" to "sandbox"))

        // After initialization, the device id turns into 32 lowercase hex characters.
        val session = dart.call("openpay", "getOpenPayDeviceID")!!.value as String
        assertTrue(session, session.matches(Regex("[0-9a-f]{32}")))
        val token = dart.call("openpay", "getOpenPayTokenID", card)!!
        assertEquals("success", token.kind)
        assertTrue((token.value as String).isNotEmpty())
        // A month of 13 makes the token call fail with code "Error".
        assertEquals("Error", dart.call("openpay", "getOpenPayTokenID", card + ("month" to "13"))!!.code)
    }

    @Test
    fun identifiersPlatformVersionAndAdvertisingId() {
        val channel = "mx.com.galnorel.identifiers"
        assertEquals(Reply("success", "Android ${Build.VERSION.RELEASE}"), dart.call(channel, "getPlatformVersion"))
        // Without Google Play services the look-up fails, which answers the all-zero id, on the main thread.
        var reply: Pair<Any?, Boolean>? = null
        // A raw MethodChannel is used instead of dart.call so the callback can record, together
        // with the result, whether it ran on the main looper.
        MethodChannel(activity.flutterEngine!!.dartExecutor.dartMessenger, channel).invokeMethod("getAdvertisingId", null, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result to (Looper.myLooper() == Looper.getMainLooper()) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // Waits until the callback has stored its pair, because the answer comes asynchronously.
        dart.awaitUntil { reply != null }
        assertEquals("00000000-0000-0000-0000-000000000000" to true, reply)

        // Once the plugins are detached from the activity, getAdvertisingId answers error code
        // "A_001" and the token channel no longer implements getConektaToken.
        activity.flutterEngine!!.plugins.detachFromActivity()
        assertEquals("A_001", dart.call(channel, "getAdvertisingId")!!.code)
        assertEquals("notImplemented", dart.call("udt_conekta", "getConektaToken", card)!!.kind)
    }
}
