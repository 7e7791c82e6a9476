/*
 * Keeps the transceiver alive in the background as a foreground service. It holds a partial wake
 * lock and a low-latency Wi-Fi lock, shows an ongoing low-priority notification with a status
 * text, forwards media-button key events to MainActivity through a MediaSession, and owns a
 * BlePttManager that it connects on creation. The companion object is the control surface:
 * startService and stopService set the shared isExplicitlyStopped flag and start or tear down the
 * service, and updateStatus redraws the notification on one background thread, starting the
 * service when no instance exists. The static instance is set in onCreate and cleared in
 * onDestroy, so companion calls reach the live service only in between.
 */
package com.lanrenex.transceiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors

class RadioForegroundService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Public so other code can reach it through getInstance(); it is null before onCreate and
     * after onDestroy.
     */
    var blePttManager: BlePttManager? = null
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Set before the rest of setup so companion calls such as updateStatus can find this
        // service as soon as it exists.
        instance = this
        createNotificationChannel()
        acquireLocks()
        initMediaSession()
        // Created once per service lifetime and destroyed in onDestroy.
        blePttManager = BlePttManager(applicationContext).apply {
            connectSavedDevice()
        }
    }

    private fun initMediaSession() {
        try {
            mediaSession = MediaSession(this, "LanreNexMediaSession").apply {
                setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                        // API 33 and above use the typed getParcelableExtra, and older levels use
                        // the deprecated untyped form.
                        val keyEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        }
                        if (keyEvent != null) {
                            Log.i(TAG, "MediaSession received keyEvent: ${keyEvent.keyCode} (${KeyEvent.keyCodeToString(keyEvent.keyCode)}) action=${keyEvent.action}")
                            // Every action, down and up alike, is forwarded unchanged. The button
                            // counts as handled only when an activity exists to receive it;
                            // otherwise default MediaSession handling runs.
                            val activity = MainActivity.getInstance()
                            if (activity != null) {
                                activity.runOnUiThread {
                                    activity.dispatchKeyEvent(keyEvent)
                                }
                                return true
                            }
                        }
                        return super.onMediaButtonEvent(mediaButtonIntent)
                    }
                })
                // The session must be active to receive media button events.
                isActive = true
            }
            Log.i(TAG, "MediaSession initialized and activated")
        } catch (e: Exception) {
            Log.w(TAG, "Could not initialize MediaSession", e)
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it, and the null-intent branch covers a restart that happens anyway.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Defensive check: if service was started with null intent or after explicit stop, terminate immediately
        if (isExplicitlyStopped || intent == null) {
            Log.i(TAG, "Service started with null intent or after explicit stop, terminating")
            stopForeground(STOP_FOREGROUND_REMOVE)
            val manager = getSystemService(NotificationManager::class.java)
            manager?.cancel(NOTIFICATION_ID)
            releaseLocks()
            stopSelf()
            return START_NOT_STICKY
        }

        // Only ACTION_STOP is handled here; any other action, including an unknown one, falls
        // through to the foreground path.
        when (intent.action) {
            ACTION_STOP -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                val manager = getSystemService(NotificationManager::class.java)
                manager?.cancel(NOTIFICATION_ID)
                releaseLocks()
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // ACTION_START and ACTION_UPDATE_STATUS both come from startForegroundService, so both
        // enter the foreground here with their status text.
        val status = intent.getStringExtra(EXTRA_STATUS) ?: "Standby"
        // A missing EXTRA_STATUS shows "Standby".
        val notification = buildNotification(status)

        // On API 29 and above the type passed must be among those declared for this service in the
        // manifest, or the platform rejects the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun acquireLocks() {
        // Acquire partial wake lock to keep processor awake
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "LanreNex::RadioWakeLock"
            ).apply {
                // Not reference counted, so a single release frees it however often it was
                // acquired; the 24-hour timeout (86,400,000 ms) frees it even if release never
                // runs.
                setReferenceCounted(false)
                acquire(24 * 60 * 60 * 1000L) // 24 hours max timeout
            }
        } catch (e: Exception) {
            // ignored
        }

        // Acquire high-performance Wi-Fi lock to keep Wi-Fi connection active
        try {
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // API 29 and above use WIFI_MODE_FULL_LOW_LATENCY, and older levels use the deprecated
            // WIFI_MODE_FULL_HIGH_PERF.
            wifiLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
                    "LanreNex::WifiLock"
                )
            } else {
                @Suppress("DEPRECATION")
                wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "LanreNex::WifiLock"
                )
            }.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Public because stopService calls it on the instance. It can run repeatedly: each lock is
     * released only while held, and the two releases sit in separate try blocks, so a failure on
     * the wake lock does not skip the Wi-Fi lock.
     */
    fun releaseLocks() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
            // ignored
        }
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Runs on every onCreate; creating a channel whose id already exists does not add a second
     * one.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "LanreNex Radio Channel",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "LanreNex background transceiver channel"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Also called from the updateStatus executor thread. A tap opens MainActivity, and SINGLE_TOP
     * reuses the instance already on top; FLAG_IMMUTABLE is required for PendingIntents on API 31
     * and above.
     */
    private fun buildNotification(status: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("LanreNex Transceiver")
            .setContentText(status)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Each step is guarded on its own, so a failure in one does not skip the rest, and instance is
     * cleared last so companion calls can use the service until teardown ends.
     */
    override fun onDestroy() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
            val manager = getSystemService(NotificationManager::class.java)
            manager?.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            // ignored
        }
        releaseLocks()
        try {
            mediaSession?.isActive = false
            mediaSession?.release()
            mediaSession = null
        } catch (e: Exception) {
            // ignored
        }
        try {
            blePttManager?.destroy()
        } catch (e: Exception) {
            // ignored
        }
        blePttManager = null
        instance = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RadioFGService"
        const val CHANNEL_ID = "lanrenex_radio_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val ACTION_UPDATE_STATUS = "ACTION_UPDATE_STATUS"
        const val EXTRA_STATUS = "EXTRA_STATUS"

        /**
         * Both instance and isExplicitlyStopped are read by the updateStatus executor thread as
         * well as the calling thread.
         */
        private var instance: RadioForegroundService? = null
        private var isExplicitlyStopped = false

        /**
         * Holds the last text handed to updateStatus, so an identical repeat is dropped before any
         * work is queued.
         */
        @Volatile
        private var lastStatusText: String = ""

        /**
         * A single thread runs notification updates one at a time, in the order they were
         * submitted.
         */
        private val notifyExecutor = Executors.newSingleThreadExecutor()

        fun getInstance(): RadioForegroundService? = instance

        fun isExplicitlyStopped(): Boolean = isExplicitlyStopped

        /**
         * The flag is cleared before the intent is sent, so onStartCommand does not reject this
         * start. On API 26 and above, startForegroundService requires a startForeground call soon
         * after, which onStartCommand makes.
         */
        fun startService(context: Context, status: String = "Standby") {
            isExplicitlyStopped = false
            val intent = Intent(context, RadioForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_STATUS, status)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopService(context: Context) {
            // Set first so queued updateStatus tasks and any later onStartCommand bail out instead
            // of bringing the notification back.
            isExplicitlyStopped = true
            // A restart shows its own start text, so the next status must not be skipped as a repeat.
            lastStatusText = ""

            // Immediately dismiss the notification and stop the service if instance is available
            try {
                // Tears down the live service directly, and context.stopService below covers the
                // case where no instance is set.
                instance?.let { svc ->
                    svc.stopForeground(STOP_FOREGROUND_REMOVE)
                    val manager = svc.getSystemService(NotificationManager::class.java)
                    manager?.cancel(NOTIFICATION_ID)
                    svc.releaseLocks()
                    svc.stopSelf()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping service instance", e)
            }

            try {
                // Also invoke a normal stopService to ensure system-level teardown
                context.stopService(Intent(context, RadioForegroundService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "Could not call stopService on context", e)
            }
        }

        /**
         * For example, two calls with "Transmitting" queue only one update. Nothing happens while
         * stopped until startService clears the flag.
         */
        fun updateStatus(context: Context, status: String) {
            if (isExplicitlyStopped) return
            if (status == lastStatusText) return
            lastStatusText = status
            val appCtx = context.applicationContext
            notifyExecutor.execute {
                // Checked again because stopService may have run between queuing this task and
                // running it.
                if (isExplicitlyStopped) return@execute
                val serviceInstance = instance
                if (serviceInstance != null) {
                    try {
                        val notification = serviceInstance.buildNotification(status)
                        val manager = serviceInstance.getSystemService(NotificationManager::class.java)
                        manager?.notify(NOTIFICATION_ID, notification)
                        return@execute
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error updating status via instance", t)
                    }
                }
                // If service instance is not available, start it with the status extra so
                // onStartCommand can build the notification.
                try {
                    val intent = Intent(appCtx, RadioForegroundService::class.java).apply {
                        action = ACTION_UPDATE_STATUS
                        putExtra(EXTRA_STATUS, status)
                    }
                    // On API 26 and above the service is started as a foreground service, and
                    // onStartCommand then shows a notification with this status.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appCtx.startForegroundService(intent)
                    } else {
                        appCtx.startService(intent)
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "Could not startService for updateStatus: ${e.message}")
                }
            }
        }
    }
}
