package mx.com.galnorel.galnorel

import io.flutter.embedding.engine.dart.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelTest {
    private val channel = "flutterModule/channel"

    private fun start(): Pair<MainActivity, DartSide> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to DartSide(activity.flutterEngine!!, channel)
    }

    @Test
    fun versionAndUnknownMethods() {
        val (_, dart) = start()
        assertEquals(DartSide.Reply("success", 35), dart.call(channel, "get_android_version"))
        assertEquals("notImplemented", dart.call(channel, "no_such_method")?.kind)
    }
}
