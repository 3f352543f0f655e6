package mx.com.galnorel.galnorel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.dart.DartSide
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import www.galnorel.com.mx.standin.WalletApiServer

/**
 * The start command (README, "Start"): runs the app under Robolectric, its host here. System
 * properties: start.before (Runnable classes run first, e.g. local server stand-ins),
 * start.activity (default MainActivity; ".X" is relative to this package), start.data (a URI) and
 * start.extras (a JSON object) for the launching intent, start.set ("fully.qualified.Class.field=value",
 * separated by ",": static fields, a Kotlin companion var among them, set before the launch to
 * true/false, a whole number or text), start.calls ("channel method [JSON
 * arguments]", separated by ";", played as the Dart side), start.timeout (ms per call, 5000) and
 * start.png (a file for a picture of the screen; -Drobolectric.graphicsMode=NATIVE draws it for real,
 * on x86 only: Robolectric's native graphics has no Linux Arm library).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The native screens' requests go to the wallet API stand-in, never to the real domain
        println("wallet API stand-in at " + WalletApiServer().start().server.url("/"))
        prop("start.before")?.split(",")?.filter { it.isNotBlank() }?.forEach {
            (Class.forName(it.trim()).getDeclaredConstructor().newInstance() as Runnable).run()
        }
        prop("start.set")?.split(",")?.filter { it.isNotBlank() }?.forEach { setting ->
            val (path, value) = setting.trim().split("=", limit = 2)
            val field = Class.forName(path.substringBeforeLast('.')).getDeclaredField(path.substringAfterLast('.'))
            field.isAccessible = true
            field.set(null, value.toBooleanStrictOrNull() ?: value.toIntOrNull() ?: value)
        }
        val name = prop("start.activity") ?: MainActivity::class.java.name
        val activityClass = Class.forName(if (name.startsWith(".")) "mx.com.galnorel.galnorel$name" else name).asSubclass(Activity::class.java)
        val intent = Intent(Intent.ACTION_MAIN).setClassName("mx.com.galnorel.galnorel", activityClass.name)
        prop("start.data")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        prop("start.extras")?.let { extras -> JSONObject(extras).let { o -> o.keys().forEach { putExtra(intent, it, o.get(it)) } } }
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("started ${activityClass.name}")

        val calls = parseCalls(prop("start.calls") ?: "")
        if (activity is FlutterFragmentActivity) {
            val dart = DartSide(activity.flutterEngine!!, *(calls.map { it.first } + "flutterModule/channel").distinct().toTypedArray())
            var shown = 0
            fun printEvents() = dart.events.drop(shown).forEach { println("event ${it.channel} ${it.method} ${show(it.arguments)}"); shown++ }
            for ((channel, method, arguments) in calls) {
                val replies = dart.send(channel, method, arguments)
                dart.awaitUntil(prop("start.timeout")?.toLong() ?: 5000) { replies.isNotEmpty() }
                val reply = replies.firstOrNull()
                println("call $channel $method ${show(arguments)} -> " + when (reply?.kind) {
                    null -> "(no reply)"
                    "success" -> "success ${show(reply.value)}"
                    "error" -> "error ${reply.code}: ${reply.message}"
                    else -> "notImplemented"
                })
                printEvents()
            }
            dart.awaitUntil(300) { false }
            printEvents()
        } else if (calls.isNotEmpty()) {
            println("(${activityClass.simpleName} is no Flutter host: calls skipped)")
        }

        texts(activity.window.decorView).forEach { println("text: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        shadowOf(activity).nextStartedActivity?.let { println("next activity: ${it.component?.className ?: it.action} ${it.dataString ?: ""} ${it.extras?.keySet()?.associateWith { k -> it.extras!!.get(k) } ?: ""}") }
        prop("start.png")?.let { path ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(path).absoluteFile.also { it.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("png: ${File(path).absolutePath}")
        }
    }

    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    private fun putExtra(intent: Intent, key: String, value: Any) {
        when (value) {
            is Boolean -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
    }

    /** "channel method [JSON]; ..." with JSON turned into what Flutter's codec delivers (Map, List, ...). */
    private fun parseCalls(spec: String): List<Triple<String, String, Any?>> {
        val calls = mutableListOf<Triple<String, String, Any?>>()
        val tokens = JSONTokener(spec)
        while (tokens.more()) {
            val channel = tokens.nextTo(" \t;").trim()
            if (channel.isEmpty()) { tokens.next(); continue }
            tokens.nextClean().also { if (it != 0.toChar()) tokens.back() }
            val method = tokens.nextTo(" \t;").trim()
            val next = tokens.nextClean()
            val arguments = if (next == ';' || next == 0.toChar()) null else { tokens.back(); flutterValue(tokens.nextValue()) }
            calls += Triple(channel, method, arguments)
        }
        return calls
    }

    private fun flutterValue(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWithTo(HashMap<String, Any?>()) { flutterValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).mapTo(ArrayList()) { flutterValue(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    private fun show(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"$value\""
        is ByteArray -> value.toList().toString()
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
