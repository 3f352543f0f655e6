// Plays the Dart side of a Flutter engine for the tests and the start command (no Dart program
// runs here): calls the native handlers of a channel, keeps each reply, and records every call
// that native code sends back on the channels it listens to.
package io.flutter.embedding.engine.dart

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

class DartSide(engine: FlutterEngine, vararg listenTo: String) {
    /** A reply: kind is "success", "error" or "notImplemented". */
    data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)
    data class Event(val channel: String, val method: String, val arguments: Any?)

    private val messenger = engine.dartExecutor.dartMessenger
    val events = mutableListOf<Event>()

    init {
        listenTo.forEach { listen(it) }
    }

    fun listen(channel: String) = MethodChannel(messenger, channel).setMethodCallHandler { call, result ->
        events += Event(channel, call.method, call.arguments)
        result.success(null)
    }

    /** Sends the call without waiting; the returned list gets the replies as they come. */
    fun send(channel: String, method: String, arguments: Any? = null): List<Reply> {
        val replies = mutableListOf<Reply>()
        MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies += Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { replies += Reply("notImplemented", null) }
        })
        return replies
    }

    /** Sends the call and runs the main looper until it is answered or timeoutMs has passed. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 5000): Reply? {
        val replies = send(channel, method, arguments)
        awaitUntil(timeoutMs) { replies.isNotEmpty() }
        return replies.firstOrNull()
    }

    /** Runs the main looper (the app's main thread) until done() or timeoutMs has passed. */
    fun awaitUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
