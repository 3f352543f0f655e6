/*
 * Answers two calls on the mx.com.galnorel.identifiers channel: the Android release string and the
 * advertising id. The id lookup needs the activity kept by the ActivityAware callbacks. Without
 * one, the call fails with code A_001. Otherwise AdvertiserHelper runs the lookup and its callback
 * completes the result. Lookup errors are turned into the all-zero id, so Dart gets a success
 * either way.
 */
package mx.com.galnorel.identifiers

import android.app.Activity
import android.os.Build
import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class IdentifiersPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel : MethodChannel
    /**
     * This is null until an activity attaches and again after detach. After a config change the
     * new activity replaces the previous one.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mx.com.galnorel.identifiers")
        channel.setMethodCallHandler(this);
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "getAdvertisingId" -> {
                // Copied to a local so the null check and the later use see the same value, which
                // Kotlin needs for a mutable property.
                val act = this.activity
                if (act != null) {
                    AdvertiserHelper.getAdvertiserId(object : AdvertiserHelper.AdvIdCallback {
                        override fun success(advertiserId: String) {
                            result.success(advertiserId)
                        }

                        override fun error(e: Exception) {
                            // Any failure, including a null id, becomes the same all-zero id that
                            // is returned when ad tracking is limited.
                            result.success("00000000-0000-0000-0000-000000000000")
                        }
                    }, act)
                } else {
                    result.error("A_001", "Activity not initialized", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only the handler is cleared here. The activity reference is cleared by
     * onDetachedFromActivity.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    /**
     * Left empty: the previous activity stays stored until the reattach call replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }
}
