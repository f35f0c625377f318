/*
 * Robolectric tests of MainActivity's native channel, driven through Dart. They check the
 * notification channels made at start, the install-permission query and its settings screen,
 * downloading an update from a local HttpServer, and handing the file to the installer. Each test
 * gets a fresh activity, a fresh Dart helper and a fresh server; the @After method stops the
 * server.
 */
package com.b2c.b2c_app

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    /**
     * it.toByte() wraps, so the pattern repeats every 256 bytes; index 300 holds 44.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * The location where a successful download is expected to land; the failure tests check that
     * nothing is left here.
     */
    private val update = File(activity.cacheDir, "updates/update.apk")
    /**
     * Port 0 lets the OS pick a free port, which is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of 0 makes the response chunked, so the client gets no size from the headers.
        createContext("/app.apk") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(apk) } }
        // Announces 9 body bytes but never sends or closes them, so the client blocks until its
        // read timeout.
        createContext("/stall") { it.sendResponseHeaders(200, 9) }
        // A length of -1 means no body; the relative Location points back to /app.apk on the same
        // server.
        createContext("/moved") { it.responseHeaders.add("Location", "/app.apk"); it.sendResponseHeaders(302, -1) }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test
    fun startMakesTheChannels() {
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        val calls = nm.getNotificationChannel("calls")
        // The expected values are compared as one list, so a failure shows every field at once.
        assertEquals(listOf("Calls", NotificationManager.IMPORTANCE_HIGH, Settings.System.DEFAULT_RINGTONE_URI,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE, listOf(0L, 800L, 600L, 800L, 600L, 800L)),
            listOf(calls.name, calls.importance, calls.sound, calls.audioAttributes.usage, calls.vibrationPattern.toList()))
        val chat = nm.getNotificationChannel("chat")
        assertEquals(listOf("Messages", NotificationManager.IMPORTANCE_HIGH), listOf(chat.name, chat.importance))
    }

    @Test
    fun canInstallFollowsTheDeviceSwitch() {
        // Robolectric reports that install requests are not allowed until the test turns that
        // switch on.
        assertEquals(false, dart.call("canInstall"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, dart.call("canInstall"))
    }

    @Test
    fun allowSettingsOpensTheInstallScreen() {
        assertEquals(true, dart.call("allowSettings"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("${Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES} package:com.b2c.b2c_app", "${intent.action} ${intent.data}")
    }

    @Test
    fun downloadFollowsARedirectAndChecksTheFile() {
        // A leftover file in the updates folder; the download is expected to remove it.
        val old = File(update.parentFile, "old.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        // Uppercase hex with two digits per byte, which the download must accept as the expected
        // hash.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        val answer = dart.call("download", mapOf("url" to "$url/moved", "sha256" to sha, "size" to apk.size))
        assertEquals(update.path, answer)
        assertArrayEquals(apk, update.readBytes())
        assertFalse(old.exists())
        // Progress ends at 100, so the values are read as percentages.
        assertEquals(100, dart.progress.last())
    }

    @Test
    fun downloadErrors() {
        // No context is registered for /none, so the server answers 404.
        assertEquals("error download: The server answered 404", dart.call("download", mapOf("url" to "$url/none")))
        assertEquals("error download: Read timed out", dart.call("download", mapOf("url" to "$url/stall")))
        // Each case gives a good download with a wrong size (5 against 200,000 bytes) or a wrong
        // hash. Both must fail with the message shown and leave no update file.
        for ((arguments, message) in listOf(
            mapOf("size" to 5L) to "The download was incomplete.",
            mapOf("sha256" to "00") to "The downloaded file did not match."
        )) {
            val answer = dart.call("download", arguments + ("url" to "$url/app.apk"))
            assertEquals("error download: $message Please try again.", answer)
            assertFalse(update.exists())
        }
    }

    @Test
    fun installOpensTheInstallerForUpdatesOnly() {
        update.parentFile!!.mkdirs()
        update.writeBytes(apk)
        assertEquals(true, dart.call("install", mapOf("path" to update.path)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} content://com.b2c.b2c_app.updates/updates/update.apk application/vnd.android.package-archive",
            "${intent.action} ${intent.data} ${intent.type}")
        // The flags must match exactly: a new task, plus read access to the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // A file under filesDir, outside the updates folder, must be refused.
        val answer = dart.call("install", mapOf("path" to File(activity.filesDir, "a.apk").path))
        assertTrue(answer.toString(), answer.toString().startsWith("error install: "))
    }

    /**
     * The activity does not handle "restart", so the call falls through to notImplemented.
     */
    @Test
    fun otherMethodsAreNotImplemented() = assertEquals("not implemented", dart.call("restart"))
}
