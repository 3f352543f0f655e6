/*
 * Routes three Dart calls on the openpay channel to one OpenPayHelper, created together with the
 * channel when the plugin attaches to the engine. initializeOpenPay must run before the other two
 * calls, which use the client it builds. getOpenPayDeviceID answers at once with the session id
 * for the stored activity. getOpenPayTokenID hands the result to the helper, which completes it
 * asynchronously. Attaching to an activity stores it and registers the handler, and a full
 * activity detach or an engine detach removes the handler.
 */
package mx.com.galnorel.openpay

import android.app.Activity
import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class OpenpayPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel : MethodChannel
    /**
     * One helper per plugin instance, so its client lasts as long as the engine attachment.
     */
    private lateinit var openPayHelper: OpenPayHelper
    private lateinit var activity: Activity

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "openpay")
        channel.setMethodCallHandler(this)
        openPayHelper = OpenPayHelper()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        channel.setMethodCallHandler(this)
    }

    /**
     * Config changes keep the handler, and the new activity replaces the earlier one on reattach.
     * Only a full detach clears the handler.
     */
    override fun onDetachedFromActivityForConfigChanges() { }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // After this the channel handles no calls until an activity attaches and registers the
        // handler again.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "initializeOpenPay") {
            openPayHelper.initializeOpenPay(call.arguments as Map<String, String>)
            // Answers null right away. A second call with other keys also succeeds but keeps the
            // first client.
            result.success(null)
        } else if (call.method == "getOpenPayDeviceID") {
            // Uses the stored activity, which is the newest one after a config change.
            result.success(openPayHelper.getDeviceSessionId(activity))
        } else if (call.method == "getOpenPayTokenID") {
            // The result is not answered here; the helper's callback completes it.
            openPayHelper.getTokenId(call.arguments as Map<String, String>, result)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

}
