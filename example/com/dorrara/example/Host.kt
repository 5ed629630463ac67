/*
 * Drives the app's six Flutter plugins inside Robolectric the way the engine and the Dart side
 * would. attach gives Settings a value for android_id if it has none, then hands every plugin one
 * binding on a new messenger. call wraps a MethodCall for invokeMethod and returns a Reply that
 * records whichever answer came. decode turns org.json values into the maps and lists a Dart codec
 * carries. HostRun reads command lines on a daemon thread while the test thread idles the main
 * looper and dispatches each line, then keeps idling until threads started during the run have
 * ended; the plugin tests reuse attach and call.
 */
package com.dorrara.example

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.dorrara.flutter.aliyun_push.AliyunPushPlugin
import com.dorrara.flutter.base.KbitFlutterBasePlugin
import com.dorrara.lts.LtsPlugin
import com.dorrara.obs.ObsPlugin
import com.example.fusion_page.FusionPagePlugin
import com.example.fusion_view.FusionViewPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Does the Flutter engine's and the Dart side's part for the app's six plugins: attaches them to
 * one messenger, delivers method calls and listens on event channels.
 */
object Host {
    /**
     * Call this before any call or listen, because the handlers exist only after each plugin's
     * onAttachedToEngine has run. Each call makes new plugin objects on a new messenger.
     */
    fun attach(app: Application): BinaryMessenger {
        // A device answers Settings.System's android_id with its Android ID; Robolectric's has none
        // until one is given.
        val resolver = app.contentResolver
        // Only a missing value is set, so later attaches in the same test keep the id already
        // stored.
        if (Settings.System.getString(resolver, "android_id") == null) {
            // The last 16 characters of a random UUID, e.g. "a5f-0123456789ab": the last three
            // characters of the fourth group, the hyphen and the twelve-character last group.
            Settings.System.putString(resolver, "android_id", UUID.randomUUID().toString().takeLast(16))
        }
        val messenger = BinaryMessenger()
        // Plugins register their channel handlers through this binding, so all six end up on the
        // one messenger returned below.
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        listOf(
            AliyunPushPlugin(), KbitFlutterBasePlugin(), LtsPlugin(), ObsPlugin(), FusionPagePlugin(), FusionViewPlugin()
        ).forEach { it.onAttachedToEngine(binding) }
        return messenger
    }

    /**
     * Fields the handler fills before invokeMethod returns are readable at once. A handler that
     * answers later fills the same Reply afterwards.
     */
    fun call(messenger: BinaryMessenger, channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.invokeMethod(channel, MethodCall(method, arguments), it) }

    /** What a method call answered, as the Dart side would see it. */
    class Reply : MethodChannel.Result {
        /**
         * Each of the three callbacks sets answered, so a Reply with answered false means the
         * handler has not answered yet.
         */
        var answered = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            error = "$errorCode $errorMessage"
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }

        /**
         * The order decides what prints: no answer first, then not implemented, then the error,
         * and otherwise the value, so success(null) prints "null".
         */
        override fun toString() = when {
            !answered -> "no answer"
            notImplemented -> "not implemented"
            error != null -> "error $error"
            else -> "$value"
        }
    }

    /** A sink that prints each event of a channel. */
    fun printer(channel: String) = object : EventChannel.EventSink {
        // Every callback only prints, prefixed by the channel, e.g. "obs_progress_listener event:
        // {...}".
        override fun success(event: Any?) = println("$channel event: $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$channel error: $errorCode $errorMessage")
        override fun endOfStream() = println("$channel end")
    }

    /** Decodes JSON as the Dart side's codec would: maps, lists, strings, numbers, booleans. */
    fun decode(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { decode(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { decode(json.get(it)) }
        // JSONObject.NULL is a single sentinel object, matched by equality after the two type
        // checks, and it becomes Kotlin null. Other values pass through unchanged, so
        // {"a":[1,null]} gives mapOf("a" to listOf(1, null)).
        JSONObject.NULL -> null
        else -> json
    }
}

/** Reads lines from standard input: `CHANNEL METHOD {json arguments}` or `listen CHANNEL`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    /**
     * Input ends the loop only when standard input closes, so this test is meant to be started
     * through main with a driver on stdin.
     */
    @Test
    fun run() {
        // Android Log output goes to stdout, so lines the plugins log appear interleaved with the
        // replies.
        ShadowLog.stream = System.out
        // These are the threads alive before the plugins attach, so the final wait counts only
        // threads started during the run.
        val before = Thread.getAllStackTraces().keys
        val messenger = Host.attach(RuntimeEnvironment.getApplication())
        // Tells the driver that commands are now accepted.
        println("ready")
        val lines = LinkedBlockingQueue<String>()
        // Reading stdin blocks, so it runs on a daemon thread that cannot keep the JVM alive. The
        // END marker is queued when input closes.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().lineSequence().forEach { lines.put(it) }
            lines.put(END)
        }
        // Robolectric's main looper is paused, so work posted to it, such as answers and events,
        // runs only during idle().
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idle()
            // The 50 ms timeout keeps main-thread work running while no line arrives.
            val line = lines.poll(50, TimeUnit.MILLISECONDS) ?: continue
            // The === check compares identity, so only the END instance queued by the reader stops
            // the loop, never a line read from input.
            if (line === END) break
            if (line.isBlank()) continue
            try {
                // The split makes at most three words, so spaces inside the JSON survive. For
                // example, obs obsInit {"a": 1} gives obs, obsInit and {"a": 1}.
                val words = line.trim().split(Regex("\\s+"), 3)
                // "listen" with no channel name makes words[1] throw, and the catch below prints
                // that exception.
                if (words[0] == "listen") {
                    messenger.listen(words[1], null, Host.printer(words[1]))
                    println("listening on ${words[1]}")
                } else {
                    // Arguments must be one JSON object. A line holding only a channel calls the
                    // method "" with null arguments.
                    val arguments = words.getOrNull(2)?.let { Host.decode(JSONObject(it)) }
                    println("-> ${Host.call(messenger, words[0], words.getOrNull(1) ?: "", arguments)}")
                }
            } catch (e: Exception) {
                // Any failure, including bad JSON, is printed, and the loop goes on with the next
                // line.
                println("-> $e")
            }
        }
        // Uploads run on threads of their own: deliver their events until each has ended.
        val deadline = System.currentTimeMillis() + 120_000
        // Each 50 ms step idles the looper so that events posted from upload threads are
        // delivered. The loop stops when no new non-daemon thread is alive or 120 s have passed.
        do {
            looper.idle()
            Thread.sleep(50)
            val running = Thread.getAllStackTraces().keys.filter {
                it.isAlive && !it.isDaemon && it != Thread.currentThread() && it !in before
            }
        } while (running.isNotEmpty() && System.currentTimeMillis() < deadline)
        // A last idle delivers whatever the final threads posted just before they ended.
        looper.idle()
    }

    companion object {
        /**
         * A new String instance, used only as the end-of-input marker.
         */
        private val END = String()

        @JvmStatic
        fun main(args: Array<String>) {
            // Running through JUnit lets Robolectric build the Android environment before run
            // reads input. The exit code is 0 only if the test passed.
            val result = JUnitCore.runClasses(HostRun::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
