package com.lanrenex.transceiver

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Keeps every script the app evaluates, in order; Robolectric's WebView shadow keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Starts the app as the launcher does, against a local HTTP server, and tears it down after each test. */
abstract class AppTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("lanrenex_prefs", Context.MODE_PRIVATE)
    private var activityController: ActivityController<MainActivity>? = null
    private var serviceController: ServiceController<RadioForegroundService>? = null
    private var server: HttpServer? = null
    val requests = mutableListOf<String>()

    val controller: ActivityController<MainActivity> get() = activityController!!
    val activity: MainActivity get() = controller.get()
    val scripts: List<String> get() = Shadow.extract<RecordingWebView>(activity.webView).scripts

    /** A local server answering every path with the path's bytes, and 404 under /missing. */
    fun startServer(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests += path }
            val body = "body of $path".toByteArray()
            exchange.sendResponseHeaders(if (path.startsWith("/missing")) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun unreachableUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    fun startApp(serverUrl: String = startServer()): MainActivity {
        prefs.edit().putString(MainActivity.KEY_SERVER_URL, serverUrl).commit()
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Creates the radio service from the intent that the activity sent. */
    fun startService(): RadioForegroundService {
        val intent = shadowOf(app).nextStartedService
        serviceController = Robolectric.buildService(RadioForegroundService::class.java, intent).create().startCommand(0, 1)
        return serviceController!!.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met within $timeoutMs ms")
    }

    @After
    fun tearDownApp() {
        serviceController?.destroy()
        activityController?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server?.stop(0)
    }
}
