/*
 * Exposes LtsHelper to Flutter over the MethodChannel named "lts". onAttachedToEngine creates the
 * channel, sets this as its handler and keeps the application context. onMethodCall maps each
 * method name to the LtsHelper call of the same name and returns its Boolean through
 * result.success. LtsHelper is a singleton object, so its state outlives detaching from an engine.
 */
package com.dorrara.lts

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LtsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    var TAG = "LtsPlugin"

    /// The MethodChannel that handles the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lts")
        channel.setMethodCallHandler(this)
        // The application context is kept rather than an activity, and ltsInit passes it to
        // HiAnalytics.
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ltsInit" -> {
                result.success(
                    LtsHelper.ltsInit(
                        context,
                        call.argument("region"),
                        call.argument("projectId"),
                        call.argument("groupId"),
                        call.argument("streamId")
                    )
                )
            }
            "setChannel" -> {
                result.success(
                    LtsHelper.setChannel(
                        call.argument("channelName")
                    )
                )
            }
            "log" -> {
                // A missing content argument becomes the string "null", because toString on a null
                // Any? returns "null", and that text is what gets logged.
                result.success(
                    LtsHelper.log(
                        call.argument<Map<String, String>>("params"),
                        call.argument<Any>("content").toString()
                    )
                )
            }
            "event" -> {
                // In the same way, a missing eventName is sent as an event named "null".
                result.success(
                    LtsHelper.event(
                        call.argument<Any>("eventName").toString(),
                        call.argument<Map<String, String>>("params")
                    )
                )
            }
            else -> {
                // Any other method name reports not-implemented back to the Dart side.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further calls on this channel from reaching onMethodCall.
        channel.setMethodCallHandler(null)
    }
}
