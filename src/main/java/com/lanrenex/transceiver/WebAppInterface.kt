/*
 * Exposes the activity and the radio foreground service to the script running in the WebView. Each
 * @JavascriptInterface method here is a call the page can make. Almost every method wraps its work
 * in try/catch, logs failures under one tag and falls back to a fixed value, so the script gets an
 * empty string, false or default JSON instead of an exception. The bridge runs these methods on a
 * background thread, so view work is posted with runOnUiThread. Settings go to the
 * "lanrenex_prefs" preferences file, and BLE PTT calls go through the foreground service's
 * manager, which can be absent.
 */
package com.lanrenex.transceiver

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * Holds the activity it was built with; every method forwards to it, to its preferences or to
 * state it owns.
 */
class WebAppInterface(private val activity: MainActivity) {

    companion object {
        private const val TAG = "WebAppInterface"
    }

    /**
     * Called by the page once its script has loaded, so the loading overlay can be hidden; a
     * failure is only logged.
     */
    @JavascriptInterface
    fun notifyAppReady() {
        try {
            activity.hideLoadingOverlay()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in notifyAppReady", e)
        }
    }

    /**
     * Passes the page's status text to the foreground service through its static updateStatus,
     * using the activity as the context.
     */
    @JavascriptInterface
    fun updateRadioStatus(status: String) {
        try {
            RadioForegroundService.updateStatus(activity, status)
        } catch (e: Throwable) {
            Log.e(TAG, "Error in updateRadioStatus", e)
        }
    }

    /**
     * Posts the dialog to the UI thread; the catch covers only the posting, not the dialog itself,
     * which runs later.
     */
    @JavascriptInterface
    fun openServerSettings() {
        try {
            activity.runOnUiThread {
                activity.showServerUrlDialog()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in openServerSettings", e)
        }
    }

    /**
     * On API 26 and up a one-shot effect at default amplitude is used, and the plain duration call
     * on older versions. A non-positive duration, for example vibrate(0), makes createOneShot
     * throw, which is caught and logged. A missing vibrator service gives null and nothing
     * happens.
     */
    @JavascriptInterface
    fun vibrate(milliseconds: Long) {
        try {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(milliseconds)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in vibrate", e)
        }
    }

    /**
     * Reads versionName from the package manager, using the PackageInfoFlags overload on API 33
     * and up. A null versionName or any Exception, such as NameNotFoundException, returns the same
     * fixed fallback string, and an exception here is not logged.
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            return packageInfo.versionName ?: "1.36"
        } catch (e: Exception) {}
        return "1.36"
    }

    @JavascriptInterface
    fun saveAuthToken(token: String, login: String) {
        try {
            activity.saveAuthToken(token, login)
        } catch (e: Throwable) {
            Log.e(TAG, "Error in saveAuthToken", e)
        }
    }

    /**
     * Returns an empty string on failure, so the script must treat "" as "no token" either way.
     */
    @JavascriptInterface
    fun getAuthToken(): String {
        return try {
            activity.getAuthToken()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in getAuthToken", e)
            ""
        }
    }

    @JavascriptInterface
    fun getAuthLogin(): String {
        return try {
            activity.getAuthLogin()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in getAuthLogin", e)
            ""
        }
    }

    @JavascriptInterface
    fun clearAuthToken() {
        try {
            activity.clearAuthToken()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in clearAuthToken", e)
        }
    }

    /**
     * The choice is stored with apply(), which writes to disk asynchronously. The locale change is
     * then posted to the UI thread, so a restart can restore the language the page picked.
     */
    @JavascriptInterface
    fun setAppLanguage(lang: String) {
        try {
            activity.getSharedPreferences("lanrenex_prefs", MODE_PRIVATE).edit()
                .putString("app_language", lang).apply()
            activity.runOnUiThread { activity.applyAppLocale(activity, lang) }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in setAppLanguage", e)
        }
    }

    /**
     * Returns a constant string and reads nothing from the package.
     */
    @JavascriptInterface
    fun getAppVersionDate(): String {
        return "19.11.2026"
    }

    /**
     * Tells the activity first, then stores the flag under "sync_system_volume" so it survives a
     * restart.
     */
    @JavascriptInterface
    fun setSystemVolumeSyncEnabled(enabled: Boolean) {
        activity.setSystemVolumeSyncEnabled(enabled)
        try {
            val prefs = activity.getSharedPreferences("lanrenex_prefs", MODE_PRIVATE)
            prefs.edit().putBoolean("sync_system_volume", enabled).apply()
            Log.i(TAG, "System volume sync enabled set to: $enabled")
        } catch (e: Throwable) {
            Log.e(TAG, "Error in setSystemVolumeSyncEnabled", e)
        }
    }

    @JavascriptInterface
    fun isSystemVolumeSyncEnabled(): Boolean {
        return activity.isSystemVolumeSyncEnabled()
    }

    @JavascriptInterface
    fun getSystemVolume(): Int {
        return activity.getSystemVolumePercent()
    }

    @JavascriptInterface
    fun setSystemVolume(percent: Int) {
        activity.setSystemVolumePercent(percent)
    }

    @JavascriptInterface
    fun isVolumeUpPttEnabled(): Boolean {
        return activity.isVolumeUpPttEnabled()
    }

    @JavascriptInterface
    fun setVolumeUpPttEnabled(enabled: Boolean) {
        // Intentionally a no-op.
    }

    @JavascriptInterface
    fun isVolumeDownPttEnabled(): Boolean {
        return activity.isVolumeDownPttEnabled()
    }

    @JavascriptInterface
    fun setVolumeDownPttEnabled(enabled: Boolean) {
        // Intentionally a no-op.
    }

    /**
     * When the activity's JSON cannot be built, a default is returned: volume_up mode, no custom
     * key (key and scan codes -1, empty name) and capture off. The page can then parse it the same
     * way.
     */
    @JavascriptInterface
    fun getHardwarePttConfig(): String {
        return try {
            activity.getHardwarePttConfigJson()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in getHardwarePttConfig", e)
            "{\"mode\":\"volume_up\",\"customKeyCode\":-1,\"customScanCode\":-1,\"customKeyName\":\"\",\"capturing\":false}"
        }
    }

    /**
     * This method and the three below change key-capture state, so the call is posted to the UI
     * thread rather than run on the bridge thread.
     */
    @JavascriptInterface
    fun setHardwarePttMode(mode: String) {
        try {
            activity.runOnUiThread { activity.setHardwarePttMode(mode) }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in setHardwarePttMode", e)
        }
    }

    @JavascriptInterface
    fun startHardwarePttKeyCapture() {
        try {
            activity.runOnUiThread { activity.startHardwarePttKeyCapture() }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in startHardwarePttKeyCapture", e)
        }
    }

    /**
     * Passes false to the activity's cancel; what that flag selects is decided there.
     */
    @JavascriptInterface
    fun cancelHardwarePttKeyCapture() {
        try {
            activity.runOnUiThread { activity.cancelHardwarePttKeyCapture(false) }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in cancelHardwarePttKeyCapture", e)
        }
    }

    @JavascriptInterface
    fun clearHardwarePttCustomKey() {
        try {
            activity.runOnUiThread { activity.clearHardwarePttCustomKey() }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in clearHardwarePttCustomKey", e)
        }
    }

    @JavascriptInterface
    fun exitApp() {
        try {
            activity.runOnUiThread { activity.exitApp() }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in exitApp", e)
        }
    }

    @JavascriptInterface
    fun exitImmediately() {
        try {
            activity.runOnUiThread { activity.exitImmediately() }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in exitImmediately", e)
        }
    }

    /**
     * Same exit path as exitApp, but with the dialog strings supplied by the page, so they follow
     * the page's language.
     */
    @JavascriptInterface
    fun exitAppWithTexts(title: String, msg: String, tsMsg: String, btnExit: String, btnCancel: String) {
        try {
            activity.runOnUiThread { activity.exitApp(title, msg, tsMsg, btnExit, btnCancel) }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in exitAppWithTexts", e)
        }
    }

    /**
     * The JS bridge chooses an overload by argument count, so downloadApk(), downloadApk(url) and
     * downloadApk(url, name) all end in downloadApkWithFilename.
     */
    @JavascriptInterface
    fun downloadApk() {
        downloadApkWithFilename(null, null)
    }

    @JavascriptInterface
    fun downloadApk(url: String?) {
        downloadApkWithFilename(url, null)
    }

    @JavascriptInterface
    fun downloadApk(url: String?, filename: String?) {
        downloadApkWithFilename(url, filename)
    }

    /**
     * A null or blank url becomes the relative path "/download/apk", and a blank filename is
     * derived from that url by the activity. Example: downloadApk() gives url "/download/apk" and
     * the name returned by getApkFilenameFromUrl("/download/apk").
     */
    @JavascriptInterface
    fun downloadApkWithFilename(url: String?, filename: String?) {
        try {
            var targetUrl = url
            if (targetUrl.isNullOrBlank()) {
                targetUrl = "/download/apk"
            }
            var targetFilename = filename
            if (targetFilename.isNullOrBlank()) {
                targetFilename = activity.getApkFilenameFromUrl(targetUrl)
            }
            Log.i(TAG, "downloadApk called with url: $targetUrl, filename: $targetFilename")
            activity.downloadApkFile(targetUrl, targetFilename)
        } catch (e: Throwable) {
            Log.e(TAG, "Error in downloadApk", e)
        }
    }

    /**
     * A null or blank url returns before anything is logged or started. A null filename is passed
     * on as is, for the activity to handle.
     */
    @JavascriptInterface
    fun downloadFile(url: String?, filename: String?) {
        try {
            if (url.isNullOrBlank()) {
                return
            }
            Log.i(TAG, "downloadFile called with url: $url, filename: $filename")
            activity.downloadFile(url, filename = filename)
        } catch (e: Throwable) {
            Log.e(TAG, "Error in downloadFile", e)
        }
    }

    /**
     * Delegates to downloadFile; the name only tells the page what the file is for.
     */
    @JavascriptInterface
    fun saveMp3ToDownloads(url: String?, filename: String?) {
        downloadFile(url, filename)
    }

    /**
     * Returns true only when the activity hands back a Uri for the saved file. Missing data or
     * name, bad Base64 (Base64.decode throws IllegalArgumentException) or a null Uri all give
     * false.
     */
    @JavascriptInterface
    fun saveBase64ToDownloads(base64Data: String?, filename: String?, mimeType: String?): Boolean {
        try {
            if (base64Data.isNullOrBlank() || filename.isNullOrBlank()) {
                return false
            }
            Log.i(TAG, "saveBase64ToDownloads called for $filename (${base64Data.length} chars)")
            // Strip a data-URL prefix such as "data:audio/mpeg;base64,"
            val pureBase64 = if (base64Data.contains(",")) {
                // Cuts at the first comma, so "data:audio/mpeg;base64,SUQz" becomes "SUQz". Plain
                // Base64 never has a comma and is kept whole.
                base64Data.substringAfter(",")
            } else {
                base64Data
            }
            val bytes = Base64.decode(pureBase64, Base64.DEFAULT)
            // With no MIME type given, audio/mpeg is assumed, since this path is used for audio
            // saves.
            val safeMime = if (mimeType.isNullOrBlank()) "audio/mpeg" else mimeType
            val uri = activity.saveBytesToDownloads(bytes, filename, safeMime)
            return if (uri != null) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "File $filename saved to Downloads", Toast.LENGTH_SHORT).show()
                }
                true
            } else {
                false
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in saveBase64ToDownloads", e)
            return false
        }
    }

    /**
     * Builds the JSON by hand from the ts_on_start and ts_on_resume flags. Each defaults to true
     * when never set, so a fresh install yields {"tsOnStart":true,"tsOnResume":true}, the same as
     * the error fallback.
     */
    @JavascriptInterface
    fun getTailscaleSettings(): String {
        return try {
            val prefs = activity.getSharedPreferences("lanrenex_prefs", MODE_PRIVATE)
            val tsOnStart = prefs.getBoolean("ts_on_start", true)
            val tsOnResume = prefs.getBoolean("ts_on_resume", true)
            "{\"tsOnStart\":$tsOnStart,\"tsOnResume\":$tsOnResume}"
        } catch (e: Throwable) {
            Log.e(TAG, "Error in getTailscaleSettings", e)
            "{\"tsOnStart\":true,\"tsOnResume\":true}"
        }
    }

    /**
     * Both flags are written in one editor and one apply(), so they are stored together.
     */
    @JavascriptInterface
    fun setTailscaleSettings(tsOnStart: Boolean, tsOnResume: Boolean) {
        try {
            val prefs = activity.getSharedPreferences("lanrenex_prefs", MODE_PRIVATE)
            prefs.edit()
                .putBoolean("ts_on_start", tsOnStart)
                .putBoolean("ts_on_resume", tsOnResume)
                .apply()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in setTailscaleSettings", e)
        }
    }

    @JavascriptInterface
    fun isTailscaleActive(): Boolean {
        return try {
            activity.getTailscaleActivatedByApp()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in isTailscaleActive", e)
            false
        }
    }

    // ======================================================================
    // BLE PTT & TOT
    // ======================================================================

    private fun bleMgr() = RadioForegroundService.getInstance()?.blePttManager

    /**
     * The Elvis branch logs a warning when the call chain yields null, as it does when the service
     * or its manager is not available. The stop and clear calls below skip that warning.
     */
    @JavascriptInterface
    fun startBleScan() {
        try { bleMgr()?.startScan() ?: Log.w(TAG, "startBleScan: blePttManager not ready") }
        catch (e: Throwable) { Log.e(TAG, "Error in startBleScan", e) }
    }

    @JavascriptInterface
    fun stopBleScan() {
        try { bleMgr()?.stopScan() }
        catch (e: Throwable) { Log.e(TAG, "Error in stopBleScan", e) }
    }

    @JavascriptInterface
    fun connectBleDevice(address: String) {
        try { bleMgr()?.connectDevice(address) ?: Log.w(TAG, "connectBleDevice: blePttManager not ready") }
        catch (e: Throwable) { Log.e(TAG, "Error in connectBleDevice", e) }
    }

    @JavascriptInterface
    fun connectBleDeviceWithName(address: String, name: String) {
        try { bleMgr()?.connectDevice(address, name) ?: Log.w(TAG, "connectBleDeviceWithName: blePttManager not ready") }
        catch (e: Throwable) { Log.e(TAG, "Error in connectBleDeviceWithName", e) }
    }

    @JavascriptInterface
    fun startBleDetection() {
        try { bleMgr()?.startDetection() ?: Log.w(TAG, "startBleDetection: blePttManager not ready") }
        catch (e: Throwable) { Log.e(TAG, "Error in startBleDetection", e) }
    }

    @JavascriptInterface
    fun stopBleDetection() {
        try { bleMgr()?.stopDetection() }
        catch (e: Throwable) { Log.e(TAG, "Error in stopBleDetection", e) }
    }

    @JavascriptInterface
    fun clearBlePttDevice() {
        try { bleMgr()?.clearDevice() }
        catch (e: Throwable) { Log.e(TAG, "Error in clearBlePttDevice", e) }
    }

    /**
     * Reports false both when no manager exists and when the check throws.
     */
    @JavascriptInterface
    fun isBleConnected(): Boolean {
        return try { bleMgr()?.isBleConnected() ?: false }
        catch (e: Throwable) { Log.e(TAG, "Error in isBleConnected", e); false }
    }

    /**
     * The default JSON describes an unpaired, disabled device in toggle mode with a 30-second TOT.
     * It is used both when the manager is missing and on error, so the page always gets the same
     * keys.
     */
    @JavascriptInterface
    fun getBlePttConfig(): String {
        return try {
            bleMgr()?.getSavedDeviceInfo()
                ?: "{\"address\":\"\",\"name\":\"\",\"mode\":\"toggle\",\"totSeconds\":30,\"enabled\":false,\"charUuid\":\"\",\"connected\":false}"
        } catch (e: Throwable) {
            Log.e(TAG, "Error in getBlePttConfig", e)
            "{\"address\":\"\",\"name\":\"\",\"mode\":\"toggle\",\"totSeconds\":30,\"enabled\":false,\"charUuid\":\"\",\"connected\":false}"
        }
    }

    @JavascriptInterface
    fun setBlePttMode(mode: String) {
        try { bleMgr()?.setMode(mode) }
        catch (e: Throwable) { Log.e(TAG, "Error in setBlePttMode", e) }
    }

    /**
     * The value is passed to the manager unchanged; any range check is the manager's.
     */
    @JavascriptInterface
    fun setBleTotSeconds(seconds: Int) {
        try { bleMgr()?.setTotSeconds(seconds) }
        catch (e: Throwable) { Log.e(TAG, "Error in setBleTotSeconds", e) }
    }

    @JavascriptInterface
    fun setBlePttEnabled(enabled: Boolean) {
        try { bleMgr()?.setEnabled(enabled) }
        catch (e: Throwable) { Log.e(TAG, "Error in setBlePttEnabled", e) }
    }

    // ======================================================================
    // BLUETOOTH MICROPHONE
    // ======================================================================

    @JavascriptInterface
    fun getConnectedBtMics(): String {
        // Unlike the methods above, these Bluetooth microphone calls have no try/catch, so an
        // exception from the helper is not turned into a default here.
        return activity.bluetoothAudioHelper.getConnectedBtMics()
    }

    @JavascriptInterface
    fun setBluetoothMicEnabled(enabled: Boolean, deviceId: String): Boolean {
        return activity.bluetoothAudioHelper.setBluetoothMicEnabled(enabled, deviceId)
    }

    @JavascriptInterface
    fun isBluetoothMicEnabled(): Boolean {
        return activity.bluetoothAudioHelper.isBluetoothMicEnabled()
    }

    // ======================================================================
    // DEVICE GPS LOCATION
    // ======================================================================

    @JavascriptInterface
    fun requestGpsLocation() {
        // Only asks the activity to start a location request and returns nothing; how the result
        // reaches the page is decided by the activity.
        try { activity.requestDeviceLocation() }
        catch (e: Throwable) { Log.e(TAG, "Error in requestGpsLocation", e) }
    }
}
