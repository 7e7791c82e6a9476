/*
 * Drives the JavaScript bridge that the activity registers on its WebView under the name
 * "Android". Tests call its methods the way the page would, then check the effects on the
 * foreground notification, dialogs, key handling, preferences, audio, files, location and
 * vibration. Each test starts the activity through the shared support class and reaches the bridge
 * through the recording WebView shadow. What the page would have received is read back from the
 * list of scripts that shadow recorded. Work the bridge hands to other threads is awaited with
 * waitUntil, and work posted to the main looper is drained with idle() before asserting.
 */
package com.lanrenex.transceiver

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Environment
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BridgeJobsTest : AppTestSupport() {

    /**
     * Looked up again on each access because several tests destroy the activity and start a new
     * one, whose WebView carries its own bridge instance.
     */
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Reads the body text from the extras of the notification posted under the service's id. It is
     * null when nothing is posted, which the tests use to prove that no repost happened.
     */
    private fun notificationText() =
        shadowOf(notifications).getNotification(RadioForegroundService.NOTIFICATION_ID)?.extras?.getString("android.text")
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }
    /**
     * Sends an event with equal down and event times, no meta state and device 0. It then drains
     * the main looper so that scripts posted by the handler are recorded before the caller
     * asserts, and returns whether the activity consumed the key.
     */
    private fun key(action: Int, code: Int, scanCode: Int = 0, repeat: Int = 0): Boolean {
        val now = SystemClock.uptimeMillis()
        val handled = activity.dispatchKeyEvent(KeyEvent(now, now, action, code, repeat, 0, 0, scanCode))
        idle()
        return handled
    }

    /**
     * The download runs off the main thread, so this polls until an ACTION_VIEW start appears.
     * Each pass drains the queue of started activities, so any other started intents are discarded
     * along the way.
     */
    private fun nextInstallIntent(): Intent {
        var install: Intent? = null
        waitUntil {
            install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // Non-null here because waitUntil only returns once the condition held; on timeout it
        // throws AssertionError instead.
        return install!!
    }

    @Test
    fun radioStatusReachesTheNotificationOnceAndNotAfterStop() {
        startApp()
        startService()
        bridge.updateRadioStatus("On air: channel 5")
        waitUntil { notificationText() == "On air: channel 5" }

        // Cancelling the notification and then sending the same text shows that an unchanged
        // status is not reposted.
        notifications.cancel(RadioForegroundService.NOTIFICATION_ID)
        bridge.updateRadioStatus("On air: channel 5")
        // The sleep gives any asynchronous repost time to land before absence is asserted, and
        // idle() runs whatever it queued on the main looper.
        Thread.sleep(300)
        idle()
        assertNull(notificationText())

        // Once the service is stopped through this call, even a changed status must not bring the
        // notification back.
        RadioForegroundService.stopService(activity)
        bridge.updateRadioStatus("Receiving on channel 6")
        Thread.sleep(300)
        idle()
        assertNull(notificationText())
    }

    @Test
    fun radioStatusWithNoServiceRunningStartsItInTheForeground() {
        startApp()
        // Popping it leaves the queue empty, so the peek below can only see a start caused by the
        // bridge.
        shadowOf(app).nextStartedService // the activity's start, which has not run yet
        bridge.updateRadioStatus("Scanning channel 7")
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Creating the service from the queued start shows that its first foreground notification
        // already carries the status text.
        val service = startService()
        assertEquals("Scanning channel 7", shadowOf(service).lastForegroundNotification?.extras?.getString("android.text"))
    }

    @Test
    fun exitDialogsAndExitAfterTheAppStartedTailscale() {
        // With VPN start on launch off, the unreachable server leaves the VPN inactive, so the
        // first exit dialog uses the default title and message.
        prefs.edit().putBoolean("ts_on_start", false).commit()
        startApp(unreachableUrl())
        startService()
        waitUntil { activity.splashStatus.text == activity.getString(R.string.splash_server_unreachable_ts_disabled) }
        bridge.exitApp()
        idle()
        var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.exit_dialog_title), dialog.title)
        assertEquals(activity.getString(R.string.exit_dialog_msg), dialog.message)

        // Resuming starts the VPN, since the on-resume setting is left at its default here; the
        // exit texts then come from the page.
        controller.pause().resume()
        waitUntil { bridge.isTailscaleActive() }
        bridge.exitAppWithTexts("Quit?", "Radio stops.", "VPN goes down.", "Quit", "Stay")
        idle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        dialog = shadowOf(alert)
        assertEquals("Quit?", dialog.title)
        // The message joins the body and the VPN note with a blank line, so "Radio stops." and
        // "VPN goes down." give "Radio stops.\n\nVPN goes down.".
        assertEquals("Radio stops.\n\nVPN goes down.", dialog.message)
        assertEquals("Stay", alert.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.toast_exiting), ShadowToast.getTextOfLatestToast())
        // Because this run started the VPN, confirming the exit sends exactly one disconnect
        // broadcast. It also marks the service as explicitly stopped, stops it and finishes the
        // activity.
        assertEquals(1, broadcasts("com.tailscale.ipn.DISCONNECT_VPN").size)
        assertTrue(RadioForegroundService.isExplicitlyStopped())
        assertEquals(RadioForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backTwiceExitsWithoutTouchingTailscale() {
        startApp()
        // The first back press only warns with a toast and the second one finishes; no disconnect
        // is sent because this run never started the VPN.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(activity.getString(R.string.toast_back_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(broadcasts("com.tailscale.ipn.DISCONNECT_VPN").isEmpty())
    }

    @Test
    fun hardwarePttKeysModesAndCapture() {
        startApp()
        startService()
        assertEquals("volume_up", JSONObject(bridge.getHardwarePttConfig()).getString("mode"))
        assertTrue(bridge.isVolumeUpPttEnabled())
        bridge.setHardwarePttMode("volume_down")
        idle()
        assertTrue(bridge.isVolumeDownPttEnabled())
        assertFalse(bridge.isVolumeUpPttEnabled())
        // In volume-down mode the press, its auto-repeat and the release are all consumed, yet
        // only the first press and the release reach the page. The volume-up press is not a
        // trigger and adds no script.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat = 1))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        val trigger = "if(typeof window.triggerHardwarePtt==='function') window.triggerHardwarePtt("
        assertEquals(listOf(trigger + "true);", trigger + "false);"), scripts.filter { "triggerHardwarePtt" in it })

        // Capture turns the next pressed key into the custom PTT key, storing its key code, scan
        // code and name. It then ends capture and tells the page through onHardwarePttKeyCaptured.
        bridge.startHardwarePttKeyCapture()
        idle()
        assertTrue(JSONObject(bridge.getHardwarePttConfig()).getBoolean("capturing"))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, scanCode = 226))
        val config = JSONObject(bridge.getHardwarePttConfig())
        assertEquals("custom", config.getString("mode"))
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, config.getInt("customKeyCode"))
        assertEquals(226, config.getInt("customScanCode"))
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_HEADSETHOOK), config.getString("customKeyName"))
        assertFalse(config.getBoolean("capturing"))
        assertTrue(scripts.last().contains("window.onHardwarePttKeyCaptured({"))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertEquals(trigger + "true);", scripts.last())

        // A key without a code is matched by its scan code.
        bridge.startHardwarePttKeyCapture()
        idle()
        // Captured with no key code, so scan code 250 alone identifies the key.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, scanCode = 250)
        val before = scripts.size
        // Scan code 251 differs, so that press is not consumed; 250 matches and adds exactly one
        // trigger script after the remembered count.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, scanCode = 251))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, scanCode = 250))
        assertEquals(listOf(trigger + "true);"), scripts.drop(before))

        bridge.clearHardwarePttCustomKey()
        idle()
        // -1 marks that no custom key is stored.
        assertEquals(-1, JSONObject(bridge.getHardwarePttConfig()).getInt("customKeyCode"))

        bridge.startHardwarePttKeyCapture()
        idle()
        // Back during capture is consumed and ends capture, calling the page's cancel callback
        // instead of becoming the PTT key.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("if(typeof window.onHardwarePttKeyCaptureCancelled==='function') window.onHardwarePttKeyCaptureCancelled();", scripts.last())
        assertFalse(JSONObject(bridge.getHardwarePttConfig()).getBoolean("capturing"))
        bridge.startHardwarePttKeyCapture()
        // Cancelling from the bridge also ends capture, but the count staying at one shows that it
        // does not call the page's cancel callback.
        bridge.cancelHardwarePttKeyCapture()
        idle()
        assertFalse(JSONObject(bridge.getHardwarePttConfig()).getBoolean("capturing"))
        assertEquals(1, scripts.count { "onHardwarePttKeyCaptureCancelled" in it })
    }

    @Test
    fun loginTokenIsSavedReadAndCleared() {
        startApp()
        // Token and login are stored together; after clearing, both read back as empty strings
        // rather than null.
        bridge.saveAuthToken("tok-123", "operator")
        assertEquals("tok-123", bridge.getAuthToken())
        assertEquals("operator", bridge.getAuthLogin())
        bridge.clearAuthToken()
        assertEquals("", bridge.getAuthToken())
        assertEquals("", bridge.getAuthLogin())
    }

    @Test
    fun appLanguageAppliesNowAndOnTheNextStart() {
        // The test changes the JVM default locale, so the original is kept and restored in
        // finally.
        val initial = Locale.getDefault()
        try {
            startApp()
            bridge.setAppLanguage("ru")
            idle()
            assertEquals("ru", prefs.getString("app_language", null))
            assertEquals("ru", activity.resources.configuration.locales[0].language)

            controller.pause().stop().destroy()
            // Resetting the application configuration and the default locale to US before
            // restarting proves that startup applies the stored language again, to both the
            // resources and the default locale.
            app.resources.configuration.setLocale(Locale.US)
            Locale.setDefault(Locale.US)
            startApp()
            assertEquals("ru", activity.resources.configuration.locales[0].language)
            assertEquals("ru", Locale.getDefault().language)
        } finally {
            Locale.setDefault(initial)
        }
    }

    @Test
    fun systemVolumeSyncAndLevel() {
        startApp()
        // Sync is off until enabled, and the setting survives recreating the activity.
        assertFalse(bridge.isSystemVolumeSyncEnabled())
        bridge.setSystemVolumeSyncEnabled(true)
        assertTrue(bridge.isSystemVolumeSyncEnabled())
        controller.pause().stop().destroy()
        startApp()
        assertTrue(bridge.isSystemVolumeSyncEnabled())

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Percent maps to a stream index with rounding: for a maximum of 15, (40 × 15 + 50) / 100
        // = 6. Reading back uses floor division, 6 × 100 / 15 = 40, and 100 maps to the maximum
        // and reads back as exactly 100.
        bridge.setSystemVolume(40)
        assertEquals((40 * max + 50) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max, bridge.getSystemVolume())
        bridge.setSystemVolume(100)
        assertEquals(100, bridge.getSystemVolume())
    }

    @Test
    fun apkDownloadStartsTheInstallerThroughFileProvider() {
        startApp()
        // With no argument the default path /download/apk is fetched; the test server answers each
        // path with "body of" followed by the path.
        bridge.downloadApk()
        val install = nextInstallIntent()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        assertEquals("com.lanrenex.transceiver.fileprovider", install.data?.authority)
        // The installer gets a content URI from the app's FileProvider with read permission
        // granted, and a path given to downloadApk keeps its own file name.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue("/download/apk" in requests)
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "LanreNex.apk")
        assertEquals("body of /download/apk", apk.readText())

        bridge.downloadApk("/files/radio-2.0.apk")
        assertTrue(nextInstallIntent().data!!.path!!.endsWith("/radio-2.0.apk"))
    }

    @Test
    fun filesAreSavedToDownloads() {
        startApp()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The explicit name is used for the saved file. With a null name, as in the MP3 call
        // below, the last path segment is used.
        bridge.downloadFile("/files/report.txt", "saved.txt")
        waitUntil { ShadowToast.getTextOfLatestToast() == "File saved.txt saved to Downloads" }
        assertEquals("body of /files/report.txt", File(downloads, "saved.txt").readText())
        bridge.saveMp3ToDownloads("/files/talk.mp3", null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "File talk.mp3 saved to Downloads" }
        assertEquals("body of /files/talk.mp3", File(downloads, "talk.mp3").readText())

        // A data-URL prefix is stripped before decoding, and plain Base64 is accepted when a MIME
        // type is given; empty input returns false.
        assertTrue(bridge.saveBase64ToDownloads("data:audio/mpeg;base64,SGVsbG8=", "a.mp3", null))
        assertEquals("Hello", File(downloads, "a.mp3").readText())
        assertTrue(bridge.saveBase64ToDownloads("SGk=", "b.mp3", "audio/mpeg"))
        assertEquals("Hi", File(downloads, "b.mp3").readText())
        assertFalse(bridge.saveBase64ToDownloads("", "c.mp3", null))

        // An HTTP error is reported in a toast with its status code and leaves no file behind.
        bridge.downloadFile("/missing/x.mp3", null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Download failed: HTTP 404" }
        assertFalse(File(downloads, "x.mp3").exists())
    }

    @Test
    fun gpsLocationWithAndWithoutPermission() {
        startApp()
        // Without location permission, the page gets an onGpsError script and the activity asks
        // for fine and coarse location together.
        bridge.requestGpsLocation()
        idle()
        assertEquals("if(typeof window.onGpsError==='function') window.onGpsError('Location permission not granted');", scripts.last())
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        // Granting fine location alone is enough for the next request to deliver a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.requestGpsLocation()
        idle()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75
            longitude = 37.62
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
        // The fix reaches the page as latitude, longitude and accuracy, with the float accuracy
        // printed as 8.0.
        assertEquals("if(typeof window.onGpsLocation==='function') window.onGpsLocation(55.75,37.62,8.0);", scripts.last())
    }

    @Test
    fun vibrateAndVersion() {
        startApp()
        bridge.vibrate(250)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals(250L, shadowOf(vibrator).milliseconds)
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, bridge.getAppVersion())
        assertEquals("1.36", bridge.getAppVersion())
        assertEquals("19.11.2026", bridge.getAppVersionDate())
    }
}
