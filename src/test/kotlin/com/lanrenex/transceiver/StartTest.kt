package com.lanrenex.transceiver

import android.app.NotificationManager
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest : AppTestSupport() {

    @Test
    fun startLoadsTheServerAndStartsTheRadioService() {
        val url = startServer()
        startApp(url)
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        waitUntil { shadowOf(activity.webView).lastLoadedUrl == url }
        assertEquals(activity.getString(R.string.splash_connected_loading), activity.splashStatus.text.toString())

        startService()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(RadioForegroundService.NOTIFICATION_ID)
        assertEquals(app.getString(R.string.radio_service_standby), notification.extras.getString("android.text"))
    }
}
