/*
 * Covers how the activity gets from launch to a loaded page. This includes checking the server,
 * falling back to starting the VPN through broadcasts to its receiver, the server settings dialog,
 * the loading overlay and page permission requests. Tests start real or unreachable local servers
 * through the shared support class. Results are observed through splash status text, the recording
 * WebView shadow, toasts, stored preferences and recorded broadcasts. Preferences are written
 * before startApp because the activity reads them while starting.
 */
package com.lanrenex.transceiver

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.CheckBox
import android.widget.EditText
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest : AppTestSupport() {

    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    private val status get() = activity.splashStatus.text.toString()
    /**
     * Only broadcasts sent explicitly to the VPN app's receiver class count.
     */
    private fun tailscaleBroadcasts(action: String) =
        shadowOf(app).broadcastIntents.filter { it.action == action && it.component?.className == "com.tailscale.ipn.IPNReceiver" }

    @Test
    fun startLoadsTheServerAndStartsTheRadioService() {
        val url = startServer()
        startApp(url)
        // The overlay stays visible while loading, and the status reads connected-and-loading once
        // the server URL has been loaded.
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        waitUntil { shadowOf(activity.webView).lastLoadedUrl == url }
        assertEquals(activity.getString(R.string.splash_connected_loading), status)

        startService()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(RadioForegroundService.NOTIFICATION_ID)
        // Before any status arrives from the page, the service shows its standby text.
        assertEquals(app.getString(R.string.radio_service_standby), notification.extras.getString("android.text"))
    }

    @Test
    fun unreachableServerWithTailscaleOnStartOffLoadsNothing() {
        // With VPN start on launch off, an unreachable server ends at the disabled-VPN status,
        // loads nothing and sends no connect broadcast.
        prefs.edit().putBoolean("ts_on_start", false).commit()
        startApp(unreachableUrl())
        waitUntil { status == activity.getString(R.string.splash_server_unreachable_ts_disabled) }
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(tailscaleBroadcasts("com.tailscale.ipn.CONNECT_VPN").isEmpty())
        assertFalse(bridge.isTailscaleActive())
    }

    @Test
    fun unreachableServerStartsTailscaleAndReportsFailure() {
        startApp(unreachableUrl())
        // By default an unreachable server triggers a connect broadcast, and retries continue
        // until the failure status, allowed up to 15 seconds. The count of one shows that the
        // connect is not repeated.
        waitUntil { tailscaleBroadcasts("com.tailscale.ipn.CONNECT_VPN").isNotEmpty() }
        assertTrue(bridge.isTailscaleActive())
        waitUntil(15_000) { status == activity.getString(R.string.splash_failed_ts) }
        assertEquals(1, tailscaleBroadcasts("com.tailscale.ipn.CONNECT_VPN").size)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun serverAnsweringOnceTailscaleIsUpIsLoaded() {
        val url = unreachableUrl()
        startApp(url)
        waitUntil { bridge.isTailscaleActive() }
        // A server brought up on the same port after the VPN started lets a retry succeed, which
        // uses the VPN-specific status and toast.
        startServer(Uri.parse(url).port)
        waitUntil { shadowOf(activity.webView).lastLoadedUrl == url }
        assertEquals(activity.getString(R.string.splash_connected_loading_ts), status)
        assertEquals(activity.getString(R.string.splash_connected_ts_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tailscaleSettingsResumeAndOpenButton() {
        prefs.edit().putBoolean("ts_on_start", false).putBoolean("ts_on_resume", false).commit()
        startApp(unreachableUrl())
        waitUntil { status == activity.getString(R.string.splash_server_unreachable_ts_disabled) }
        // The arguments are on-start then on-resume, as the JSON below shows.
        bridge.setTailscaleSettings(false, true)
        assertEquals("{\"tsOnStart\":false,\"tsOnResume\":true}", bridge.getTailscaleSettings())

        // Pause and resume runs the on-resume VPN start just enabled.
        controller.pause().resume()
        waitUntil { tailscaleBroadcasts("com.tailscale.ipn.CONNECT_VPN").isNotEmpty() }
        assertTrue(bridge.isTailscaleActive())

        // Overlay child 4 opens the VPN app; with nothing to open in this environment it shows an
        // error toast.
        activity.loadingOverlay.getChildAt(4).performClick()
        assertEquals(activity.getString(R.string.toast_tailscale_open_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverDialogSavesTheUrlAndCheckBoxesAndResetsBlankToDefault() {
        prefs.edit().putBoolean("ts_on_start", false).commit()
        startApp(unreachableUrl())
        val newUrl = startServer()
        bridge.openServerSettings()
        idle()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.server_dialog_title), shadowOf(dialog).title)
        // The form holds the URL field, then the on-start checkbox, then the on-resume checkbox.
        var form = shadowOf(dialog).view as ViewGroup
        (form.getChildAt(0) as EditText).setText(newUrl)
        (form.getChildAt(1) as CheckBox).isChecked = true
        (form.getChildAt(2) as CheckBox).isChecked = false
        // Saving stores the URL and both flags and loads the new URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(newUrl, prefs.getString(MainActivity.KEY_SERVER_URL, null))
        assertTrue(prefs.getBoolean("ts_on_start", false))
        assertFalse(prefs.getBoolean("ts_on_resume", true))
        waitUntil { shadowOf(activity.webView).lastLoadedUrl == newUrl }

        // Overlay child 3 opens the same dialog; a URL of only spaces is saved as the default URL.
        activity.loadingOverlay.getChildAt(3).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        form = shadowOf(dialog).view as ViewGroup
        (form.getChildAt(0) as EditText).setText("  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MainActivity.DEFAULT_SERVER_URL, prefs.getString(MainActivity.KEY_SERVER_URL, null))
    }

    @Test
    fun appReadyHidesTheOverlayAndMainFrameErrorsShowIt() {
        val url = startServer()
        startApp(url)
        val client = shadowOf(activity.webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame error before the page reports ready shows a failure status naming the URL.
        client.onReceivedError(activity.webView, request(true), error)
        idle()
        assertEquals(activity.getString(R.string.splash_failed_url, url), status)

        // After the page reports ready the overlay hides. Sub-resource errors leave it hidden,
        // while a main-frame error brings it back with a connection-lost status.
        bridge.notifyAppReady()
        idle()
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        client.onReceivedError(activity.webView, request(false), error)
        idle()
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        client.onReceivedError(activity.webView, request(true), error)
        idle()
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        assertEquals(activity.getString(R.string.splash_connection_lost), status)
    }

    @Test
    fun pageMicrophoneRequestFollowsTheRecordAudioPermission() {
        startApp()
        val answers = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("http://127.0.0.1/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant ${resources.toList()}" }
            override fun deny() { answers += "deny" }
        }
        val chrome = shadowOf(activity.webView).webChromeClient
        // Without RECORD_AUDIO the page's microphone request is denied and a toast is shown; once
        // the permission is granted, the same request is granted for audio capture only.
        chrome.onPermissionRequest(request)
        idle()
        assertEquals(listOf("deny"), answers)
        assertEquals(activity.getString(R.string.toast_mic_permission), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chrome.onPermissionRequest(request)
        idle()
        assertEquals("grant [${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]", answers.last())
    }
}
