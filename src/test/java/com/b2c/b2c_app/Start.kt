/*
 * A manual driver run as a test. It builds the activity and prints its notification channels. It
 * then calls each method named in the comma-separated "calls" property, taking arguments from the
 * url, sha256, size and path properties, and prints each answer, its progress and any activities
 * it started.
 */
package com.b2c.b2c_app

import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: see the README. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (c in activity.getSystemService(NotificationManager::class.java)!!.notificationChannels) {
            println(c)
        }
        // Only the exact value "true" grants the install permission.
        if (System.getProperty("allowed") == "true") shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val arguments = HashMap<String, Any?>()
        // size is parsed as a Long; a non-numeric value throws NumberFormatException.
        for (key in listOf("url", "sha256", "size", "path")) System.getProperty(key)?.let { arguments[key] = if (key == "size") it.toLong() else it }
        val dart = Dart(activity)
        for (method in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            val answer = dart.call(method, arguments)
            // Prints, then clears, so each method shows only its own progress.
            dart.progress.onEach { println("progress $it") }.clear()
            println("$method -> $answer")
            // A successful download answers with the file path, so a later "install" in the same
            // run uses it.
            if (method == "download" && answer is String && !answer.startsWith("error ")) arguments["path"] = answer
            // The sequence stops at the first null, draining every activity started by this call.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
                println("  started ${it.action} ${it.data} type ${it.type} flags 0x${Integer.toHexString(it.flags)}")
            }
        }
    }
}
