/*
 * Sets up notification channels at startup and serves a Flutter method channel that downloads an
 * app update and passes it to the system package installer. onCreate creates the channels, and
 * configureFlutterEngine registers the handler. Its "download" branch runs downloadApk on a
 * background thread, sends "progress" calls back to Dart on the UI thread and finally returns the
 * saved file path. Dart then passes that path to "install", which wraps it in a FileProvider
 * content URI under the "$packageName.updates" authority.
 */
package com.b2c.b2c_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class MainActivity : FlutterActivity() {
    // A call rings with the default ringtone and vibrates, so it gets
    // its own channel with ringtone audio attributes.
    private fun makeChannels() {
        // Notification channels exist only from API 26 (O), so on older versions this returns
        // without creating anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val call = NotificationChannel(
            "calls",
            "Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming calls from the Harbor team"
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
            // Durations alternate between off and on, in milliseconds: no delay, then three 800 ms
            // buzzes separated by 600 ms pauses.
            vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
        }
        // This runs on every launch, and re-creating an existing channel id is allowed and keeps
        // the choices the user made for it.
        nm.createNotificationChannel(call)

        // Messages and news.
        nm.createNotificationChannel(
            NotificationChannel(
                "chat",
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Messages and news from the Harbor team" }
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Installs a downloaded update and lets the user allow installs.
        //
        //   "canInstall"   -> can apps from this source be installed yet?
        //   "allowSettings"-> opens the "install unknown apps" screen for us.
        //   "download"     -> downloads the APK itself, returns its path
        //   "install"      -> hands a file to Android's installer
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "asee/update")
        // Each branch answers result once. "download" answers later from its thread through
        // runOnUiThread, because results and invokeMethod must run on the main thread.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "canInstall" -> result.success(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                            packageManager.canRequestPackageInstalls()
                )

                "allowSettings" -> {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                    startActivity(intent)
                    // A true result only means the settings screen was opened. Whether permission
                    // was granted has to be checked again with "canInstall".
                    result.success(true)
                }

                "download" -> {
                    val url = call.argument<String>("url") ?: ""
                    val sha = (call.argument<String>("sha256") ?: "").lowercase()
                    // Dart may send the size as Int or Long, so it is read as Number. A missing
                    // size becomes 0, which turns off both the size check and the fallback total.
                    val size = call.argument<Number>("size")?.toLong() ?: 0L
                    Thread {
                        try {
                            val path = downloadApk(url, sha, size) { percent ->
                                runOnUiThread {
                                    // Sends Dart a whole number from 0 to 100, and only when the
                                    // percentage changes.
                                    channel.invokeMethod("progress", percent)
                                }
                            }
                            runOnUiThread { result.success(path) }
                        } catch (e: Exception) {
                            runOnUiThread {
                                // Every failure, including a bad HTTP status and a failed
                                // verification, reaches Dart as error code "download" with the
                                // exception message.
                                result.error(
                                    "download",
                                    e.message ?: "Download failed",
                                    null
                                )
                            }
                        }
                    }.start()
                }

                "install" -> try {
                    val path = call.argument<String>("path") ?: ""
                    // Throws if the path lies outside the directories the provider is configured
                    // for, and the catch below reports that.
                    val uri = FileProvider.getUriForFile(
                        this, "$packageName.updates", File(path)
                    )
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it as a separate task.
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("install", e.message ?: "Could not open the installer", null)
                }

                else -> result.notImplemented()
            }
        }
    }

    // Downloads to the cache directory, reports progress as a whole-number
    // percentage, then checks both the expected size (skipped when none was
    // given) and the SHA-256 (skipped when none was given).
    private fun downloadApk(
        link: String, sha: String, size: Long,
        progress: (Int) -> Unit
    ): String {
        val folder = File(cacheDir, "updates").apply { mkdirs() }
        // Clearing the folder leaves at most one APK, and an earlier download is gone even if this
        // one fails.
        folder.listFiles()?.forEach { it.delete() }
        val out = File(folder, "update.apk")

        var http = (URL(link).openConnection() as HttpURLConnection)
            .apply { connectTimeout = 15_000; readTimeout = 15_000 }
        try {
            var hops = 0
            // hops is compared before it is incremented, so up to five redirects are followed. A
            // sixth 3xx response then fails the status check below. Each Location is resolved
            // against the current URL, so relative redirects work.
            while (http.responseCode in 300..399 && hops++ < 5) {
                val next = URL(http.url, http.getHeaderField("Location"))
                http.disconnect()
                http = (next.openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 15_000; readTimeout = 15_000 }
            }
            if (http.responseCode != 200) {
                throw Exception("The server answered ${http.responseCode}")
            }

            // The server's length is used first and the caller's size second. If neither is
            // positive, no progress is reported.
            val total = if (http.contentLengthLong > 0) http.contentLengthLong else size
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            var lastReported = -1

            http.inputStream.use { input ->
                out.outputStream().use { file ->
                    val block = ByteArray(1 shl 16)
                    while (true) {
                        val read = input.read(block)
                        if (read < 0) break
                        file.write(block, 0, read)
                        digest.update(block, 0, read)
                        done += read
                        if (total > 0) {
                            // Multiplying before dividing keeps integer precision. For example,
                            // 3,400,000 of 10,000,000 bytes gives 340,000,000 / 10,000,000 = 34.
                            // The cap holds the value at 100 if more bytes arrive than expected.
                            val percent = minOf(((100 * done) / total).toInt(), 100)
                            if (percent != lastReported) {
                                lastReported = percent
                                progress(percent)
                            }
                        }
                    }
                }
            }

            // The file on disk is compared with the expected size, and a mismatching file is
            // removed so that it is never returned.
            if (size > 0 && out.length() != size) {
                out.delete()
                throw Exception("The download was incomplete. Please try again.")
            }
            // Each byte becomes two lowercase hex digits. The expected value was lowercased when
            // read, so letter case alone never causes a mismatch.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (sha.isNotEmpty() && actual != sha) {
                out.delete()
                throw Exception("The downloaded file did not match. Please try again.")
            }
            return out.absolutePath
        } finally {
            // This disconnects the last connection on success and on failure. Earlier redirect
            // connections were already closed inside the loop.
            http.disconnect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are created on every start, so they exist even after a fresh install.
        makeChannels()
    }
}
