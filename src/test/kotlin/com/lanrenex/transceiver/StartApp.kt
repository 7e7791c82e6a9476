/*
 * Boots the activity and its radio service against a server URL read from a system property, with
 * a local default. It then waits for the connection check and prints the splash status, the loaded
 * URL and the notification text.
 */
package com.lanrenex.transceiver

import android.app.NotificationManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, against the server named by -Dserver.url, and
 * prints what it shows. Not a test: it asserts nothing and Surefire runs it only by name, as in
 * mvn -B -ntp test -Dtest=StartApp -Dserver.url=http://127.0.0.1:8765/
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTestSupport() {

    @Test
    fun start() {
        val url = System.getProperty("server.url") ?: "http://127.0.0.1:8765/"
        startApp(url)
        startService()
        val webView = shadowOf(activity.webView)
        try {
            // The check counts as done once a page has loaded or the splash status no longer ends
            // in an ellipsis. A timeout is only reported, so the state is printed either way.
            waitUntil(20_000) { webView.lastLoadedUrl != null || !activity.splashStatus.text.endsWith("…") }
        } catch (e: AssertionError) {
            println("The connection check did not finish in time")
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(RadioForegroundService.NOTIFICATION_ID)
        println("Splash status: ${activity.splashStatus.text}")
        println("Loaded URL: ${webView.lastLoadedUrl}")
        println("Notification: ${notification?.extras?.getString("android.text")}")
    }
}
