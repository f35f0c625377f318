/*
 * Acts as the Dart side of the "asee/update" channel in tests. Each call goes through the stub
 * messenger, then the Robolectric main looper is pumped until a Result arrives or 30 seconds pass.
 * Calls that the activity sends back to Dart are caught here, and their arguments are kept
 * whenever the method is "progress".
 */
package com.b2c.b2c_app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: an answer is the value, "error CODE: message" or "not implemented". */
class Dart(activity: MainActivity) {
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val progress = mutableListOf<Any?>()

    init {
        messenger.dart = { _, call -> if (call.method == "progress") progress += call.arguments }
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        // Unit means no answer yet, so a null success still ends the wait; after the deadline,
        // Unit is returned.
        var answer: Any? = Unit
        messenger.send("asee/update", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
            override fun notImplemented() { answer = "not implemented" }
        })
        val end = System.currentTimeMillis() + 30_000
        while (answer == Unit && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the paused main looper, so replies posted there can reach
            // the Result.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer
    }
}
