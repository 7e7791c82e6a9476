/*
 * Connects to a Bluetooth LE device as a GATT client and turns its button notifications into
 * push-to-talk on and off events for a WebView page. The flow is: startScan collects nearby,
 * bonded and connected devices into scanResults and pushes them to JavaScript. connectDevice opens
 * a GATT link, and onServicesDiscovered queues notification-enable writes that processNextOp sends
 * one at a time. Incoming packets reach handleCharacteristicEvent, which either learns the PTT
 * characteristic and its payloads (detection) or passes presses to onButtonEvent. onButtonEvent
 * applies the momentary, tot or toggle mode from SharedPreferences and calls deliverPtt. All
 * timers and JavaScript calls run through one main-thread Handler, and SharedPreferences holds the
 * saved device so that handleDisconnect and connectSavedDevice can reconnect.
 */
package com.lanrenex.transceiver

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * BlePttManager
 * ─────────────────────────────────────────────────────────────────────────────
 * Подключается к любому BLE-устройству как HID GATT клиент (напрямую через
 * Bluetooth LE), автоматически обнаруживает characteristic-канал кнопки PTT,
 * подписывается на его уведомления и транслирует нажатия в JS PTT-обработчик
 * приложения.
 *
 * Режимы PTT:
 *   MOMENTARY  – PTT активен пока кнопка зажата; отпускание → сброс
 *   TOT        – Time-Out Timer: PTT включается при нажатии и выключается
 *                через N секунд (настраивается)
 *   TOGGLE     – одно нажатие вкл / второе выкл
 * ─────────────────────────────────────────────────────────────────────────
 */
class BlePttManager(private val context: Context) {

    /**
     * Set to true only when registration in init succeeds, so destroy never unregisters a receiver
     * that was never registered.
     */
    private var isBondReceiverRegistered = false

    companion object {
        private const val TAG                   = "BlePttManager"

        // Prefs keys
        private const val PREFS_NAME      = "lanrenex_prefs"
        /**
         * These keys describe one saved device. completeDetection, onKeyEventDetected and
         * saveDevice each write a different subset. clearDevice removes all of them except mode,
         * TOT seconds and the enabled flag.
         */
        private const val KEY_ADDRESS     = "ble_ptt_address"
        private const val KEY_NAME        = "ble_ptt_name"
        private const val KEY_SVC_UUID    = "ble_ptt_service_uuid"
        private const val KEY_CHAR_UUID   = "ble_ptt_char_uuid"
        private const val KEY_MODE        = "ble_ptt_mode"       // momentary|tot|toggle
        private const val KEY_TOT_SEC     = "ble_ptt_tot_seconds"
        private const val KEY_ENABLED     = "ble_ptt_enabled"
        /**
         * Holds the Android key code of an assigned hardware key. Readers use -1 as the "none"
         * default, and isBleConnected treats any value above 0 as an assigned key.
         */
        private const val KEY_CUSTOM_KEY  = "ble_ptt_custom_key_code"
        private const val KEY_CUSTOM_KEY_NAME = "ble_ptt_custom_key_name"
        /**
         * Stored as uppercase hex with no separators, for example "0100". They are compared
         * case-insensitively in isPacketPressed. An empty string is saved when a payload is
         * unknown, and the isNullOrBlank checks then skip it.
         */
        private const val KEY_PRESS_PAYLOAD   = "ble_ptt_press_payload"
        private const val KEY_RELEASE_PAYLOAD = "ble_ptt_release_payload"

        // Defaults
        private const val DEFAULT_TOT_SECONDS      = 30
        /**
         * Used by handleDisconnect: up to MAX_RECONNECT_TRIES attempts spaced RECONNECT_DELAY_MS
         * apart, then one RECONNECT_LONG_PAUSE wait that also resets the counter.
         */
        private const val RECONNECT_DELAY_MS       = 5_000L
        private const val RECONNECT_LONG_PAUSE     = 60_000L
        private const val MAX_RECONNECT_TRIES      = 5
        /**
         * Default scan length for startScan; a caller can pass a different duration.
         */
        private const val SCAN_DURATION_MS         = 12_000L

        // HID over GATT — Service and characteristic UUIDs
        private val HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb")
        /**
         * In onServicesDiscovered these two characteristics of the HID service get a single queued
         * write each, ahead of any notification subscriptions.
         */
        private val PROTOCOL_MODE_UUID = UUID.fromString("00002a4e-0000-1000-8000-00805f9b34fb")
        private val HID_CONTROL_PT_UUID = UUID.fromString("00002a4c-0000-1000-8000-00805f9b34fb")
        private val REPORT_CHAR_UUID = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb")

        // UUID дескриптора Client Characteristic Configuration (включает notify)
        private val CCCD_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Задержка отпускания в momentary-режиме, если отпускание пришло
        // сразу после нажатия (короткий импульс).
        private const val MOMENTARY_PULSE_WINDOW_MS = 400L
    }

    // ── State machine ──────────────────────────────────────────────────────────
    enum class State {
        /**
         * IDLE comes from stopScan, onScanFailed, a failed connectGatt and disconnect.
         * DISCONNECTED is set only by handleDisconnect. ACTIVE is set by onServicesDiscovered,
         * stopDetection, completeDetection and onKeyEventDetected.
         */
        IDLE,
        SCANNING,
        CONNECTING,
        DETECTING,      // After connection, waiting for user to press a button
        ACTIVE,         // Services discovered & monitoring configured characteristic
        DISCONNECTED
    }

    /**
     * Written from the scan callback, the GATT callbacks and the public methods. isBleConnected
     * and isGattActive depend on it being ACTIVE.
     */
    var state: State = State.IDLE
        private set

    // ── Internal ───────────────────────────────────────────────────────────────
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Every delay in the class goes through this Handler: scan stop, result coalescing, detection
     * timeout, TOT, momentary release, reconnects and write retries. Toasts and JavaScript calls
     * go through it too. disconnect clears all of them with one removeCallbacksAndMessages call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bleScanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null

    // Очередь операций GATT для последовательного выполнения
    private sealed class GattOp {
        /**
         * retries is a var inside the data class. processNextOp puts the same instance back at the
         * head of the queue after a busy write, so the count carries over between attempts.
         */
        data class WriteDesc(val descriptor: BluetoothGattDescriptor, val value: ByteArray, var retries: Int = 0): GattOp()
        data class WriteChar(val characteristic: BluetoothGattCharacteristic, val value: ByteArray, var retries: Int = 0): GattOp()
    }
    /**
     * At most one operation is in flight. A non-null currentOp means processNextOp is waiting for
     * onDescriptorWrite or onCharacteristicWrite, which clear it and pull the next item. Queue
     * access is synchronized because callbacks and Handler posts both reach it.
     */
    private val gattOpQueue = java.util.ArrayDeque<GattOp>()
    @Volatile private var currentOp: GattOp? = null
    /**
     * Maps each address to its display name. Bonded and connected entries carry a suffix that
     * connectDevice strips again. An entry whose value equals the address means no name has been
     * found yet.
     */
    private val scanResults = ConcurrentHashMap<String, String>() // address → name

    // Detection: which characteristic is sending PTT presses
    private var detectedCharUuid: String? = null
    /**
     * Candidate values during detection. They are filled on a press packet, completed by a release
     * on the same characteristic or by the 1200 ms timeout, and then written to prefs by
     * completeDetection.
     */
    private var detectedSvcUuid:  String? = null
    private var detectedPressPayload: String? = null
    private var detectedReleasePayload: String? = null
    /**
     * Controls two choices. After discovery or bonding it picks between subscribing to every
     * characteristic and subscribing only to the saved one. For incoming packets it picks between
     * learning the button and firing PTT.
     */
    var isDetecting = false
        private set

    // Realtime target characteristic
    private var targetCharUuid: String? = null
    /**
     * targetCharUuid holds either a real UUID string or the "Key: name" marker set by
     * onKeyEventDetected. enableSavedNotification and isGattActive both treat the "Key:" prefix as
     * not being a GATT characteristic.
     */
    private var targetSvcUuid:  String? = null

    // PTT state
    private var pttActive = false
    /**
     * Only momentary mode reads this, to measure how long after a press a release arrives.
     */
    private var lastPressTime = 0L
    private var totRunnable: Runnable? = null

    // Отложенное отпускание в momentary-режиме для коротких импульсов
    // нажатие/отпускание.
    private var momentaryReleaseRunnable: Runnable? = null

    /**
     * Also filters bond broadcasts in bondReceiver. While it is null, bond events from any device
     * are acted on.
     */
    private var connectedAddress: String? = null

    private var connectedName: String? = null

    /**
     * Counts consecutive automatic reconnects. A successful STATE_CONNECTED resets it to 0, and so
     * does the end of the long pause.
     */
    private var reconnectTries = 0

    /**
     * Stays true while a reconnect is pending, so repeated disconnect callbacks cannot stack extra
     * connectDevice calls.
     */
    private var reconnectScheduled = false

    /**
     * Each of these three holds the last posted Runnable so that it can be removed before a new
     * one is posted, which keeps at most one of each pending.
     */
    private var detectionTimeoutRunnable: Runnable? = null

    private var sendScanResultsRunnable: Runnable? = null

    private var scanStopRunnable: Runnable? = null

    // ── Bond state receiver ────────────────────────────────────────────────────
    private val bondReceiver = object : BroadcastReceiver() {
        // Handles pairing completion. It starts the notification subscriptions again once the link
        // is encrypted, after onDescriptorWrite has pushed a write back into the queue and asked
        // for bonding.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
            val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            else
                @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // Int.MIN_VALUE is the fallback when the extra is missing, so it can never equal
            // BOND_BONDED.
            val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)
            val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Int.MIN_VALUE)
            
            Log.i(TAG, "ACTION_BOND_STATE_CHANGED: dev=${dev?.address} state=$state prev=$prevState")
            
            if (dev == null) return
            // Broadcasts for other devices are ignored once a connection target is set; address
            // case is ignored.
            if (connectedAddress != null && !dev.address.equals(connectedAddress, ignoreCase = true)) return
            
            // Only the BONDED transition acts. Bonding-in-progress and failed bonding leave the
            // queue waiting.
            if (state == BluetoothDevice.BOND_BONDED) {
                Log.i(TAG, "Device ${dev.address} successfully BONDED. Encrypted link ready.")
                // Give the encrypted link a tiny moment to initialize, then enable notifications
                mainHandler.postDelayed({
                    if (gatt != null) {
                        if (isDetecting) enableAllNotifications() else enableSavedNotification()
                        processNextOp()
                    }
                }, 400L)
            }
        }
    }

    // ── Init ───────────────────────────────────────────────────────────────────
    init {
        // If the Bluetooth service or adapter is missing, bluetoothAdapter stays null, and
        // startScan and connectDevice then return early.
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = btManager?.adapter
        
        try {
            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(bondReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(bondReceiver, filter)
            }
            // Registration errors are only logged; the manager still works, but no bonding retry
            // will happen.
            isBondReceiverRegistered = true
            Log.d(TAG, "bondReceiver registered successfully")
        } catch (e: Exception) {
            Log.w(TAG, "Error registering bondReceiver", e)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────────

    /** Start BLE scan — results forwarded to JS via window.onBleScanResult(JSON) */
    @SuppressLint("MissingPermission")
    fun startScan(durationMs: Long = SCAN_DURATION_MS) {
        // Without an adapter the method returns without calling back into JavaScript at all.
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.w(TAG, "startScan: no Bluetooth adapter")
            return
        }
        
        // With Bluetooth turned off, JavaScript gets an empty list right away and state stays
        // unchanged.
        if (!adapter.isEnabled) {
            notifyJs("window.onBleScanResult('[]')")
            return
        }
        
        bleScanner = adapter.bluetoothLeScanner
        // Results from an earlier scan are dropped, so the list starts from bonded and connected
        // devices only.
        scanResults.clear()
        state = State.SCANNING

        // Add bonded (paired) devices to scan list for visibility
        try {
            // Bonded devices are added without needing to advertise, marked with the "(Сопряжено)"
            // suffix. device.name can throw on some setups, so it is wrapped, and a missing name
            // falls back to the address.
            adapter.bondedDevices?.forEach { device ->
                val addr = device.address ?: return@forEach
                val safeName = try { device.name?.trim() } catch (e: Exception) { null }
                val nameStr = if (!safeName.isNullOrBlank()) "$safeName (Сопряжено)" else addr
                scanResults[addr] = nameStr
                Log.i(TAG, "Added bonded device to scan list: $addr ($nameStr)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error querying bonded devices", e)
        }

        // Also add devices with current GATT connections
        try {
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // Runs after the bonded pass, so a device that is both bonded and connected ends up
            // with the "(Подключено)" suffix.
            val connectedDevices = btManager?.getConnectedDevices(BluetoothProfile.GATT)
            connectedDevices?.forEach { device ->
                val addr = device.address ?: return@forEach
                val safeName = try { device.name?.trim() } catch (e: Exception) { null }
                val nameStr = if (!safeName.isNullOrBlank()) "$safeName (Подключено)" else addr
                scanResults[addr] = nameStr
                Log.i(TAG, "Added connected GATT device to scan list: $addr ($nameStr)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error querying connected GATT devices", e)
        }

        // Send initial results immediately if we have devices
        if (scanResults.isNotEmpty()) {
            // The known devices are shown at once instead of after the first advertisement or the
            // scan timeout.
            scheduleSendScanResults(immediate = true)
        }

        try {
            // A report delay of 0 delivers each advertisement to onScanResult right away instead
            // of in batches.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build()
            // A null filter list means every advertising device is reported, not just HID devices.
            bleScanner?.startScan(null, settings, scanCallback)
            Log.i(TAG, "BLE scan started with SCAN_MODE_LOW_LATENCY")
        } catch (e: Exception) {
            // If the settings-based call throws, the plain overload is tried. If that fails too,
            // the scan simply never reports, and the stop timer below still sends the pre-filled
            // list.
            Log.w(TAG, "startScan with ScanSettings failed, falling back to simple scan", e)
            try {
                bleScanner?.startScan(scanCallback)
            } catch (e2: Exception) {
                Log.e(TAG, "startScan fallback error", e2)
            }
        }
        
        // The final send happens even when no new results arrived, so JS always gets the full list
        // at the end.
        // An earlier scan's timer is dropped, so it cannot cut this scan short.
        scanStopRunnable?.let { mainHandler.removeCallbacks(it) }
        // Runs stopScan first, which cancels any pending coalesced send, and then sends the list
        // directly.
        scanStopRunnable = Runnable {
            stopScan()
            sendScanResults()
        }
        mainHandler.postDelayed(scanStopRunnable!!, durationMs)
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Cancels a pending coalesced send. A scan stopped by hand therefore does not push a final
        // list unless the caller does so.
        sendScanResultsRunnable?.let { mainHandler.removeCallbacks(it) }
        try { bleScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        bleScanner = null
        // State changes only if a scan is what was running, so stopping from connectDevice does
        // not undo CONNECTING or ACTIVE.
        if (state == State.SCANNING) state = State.IDLE
        Log.i(TAG, "BLE scan stopped")
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Example: an advertisement first seen without a name is stored as "AA:BB:..." (old ==
            // null, new device). A later packet carrying "Radio" counts as a name update because
            // old equals the address, so it replaces it. After that, other names are ignored, and
            // suffixed bonded entries are never overwritten.
            val addr = result.device.address ?: return
            val rawName = extractDeviceName(result)
            val old = scanResults[addr]
            val isNewDevice = old == null
            val isNameUpdate = rawName != null && !rawName.isBlank() && (old == null || old == addr)
            
            if (isNameUpdate) {
                scanResults[addr] = rawName!!
            } else if (isNewDevice) {
                scanResults[addr] = rawName ?: addr
            }
            
            if (isNewDevice || isNameUpdate) {
                // Throttle: small pause between coalescing bursts if many new devices rapidly
                scheduleSendScanResults(immediate = isNewDevice && scanResults.size <= 2)
            }
        }
        // The scan stop timer stays posted, so the collected list is still sent when it fires.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "BLE scan failed: $errorCode")
            state = State.IDLE
        }
    }

    /**
     * Tries four sources in order and returns the first non-blank trimmed name: the parsed scan
     * record, a manual walk of the raw advertisement bytes, the device's own name, and the
     * adapter's cached remote device. It returns null if none gives a name.
     */
    @SuppressLint("MissingPermission")
    private fun extractDeviceName(result: ScanResult): String? {
        // 1. Try scanRecord.deviceName (parsed complete name or shortened local name)
        result.scanRecord?.deviceName?.let {
            val trimmed = it.trim()
            if (trimmed.isNotBlank()) return trimmed
        }

        // 2. Parse raw advertisement AD structures
        val bytes = result.scanRecord?.bytes
        var shortName: String? = null
        
        if (bytes != null && bytes.isNotEmpty()) {
            var i = 0
            while (i < bytes.size) {
                // Длина поля AD: первый байт = фактическая длина + 1
                val len = bytes[i].toInt() and 0xFF
                if (len == 0) break // Дошли до конца пакета
                
                // Проверка границ: сегмент должен целиком помещаться в массив
                val segmentEnd = i + 1 + len // позиция первого байта ЗА данным сегментом
                if (segmentEnd > bytes.size) break // данные повреждены или короткий пакет

                val type = bytes[i + 1].toInt() and 0xFF
                val dataLen = len - 1
                // A structure of length 1 carries a type but no data and is skipped. Given the
                // segmentEnd check, the second condition cannot be true here.
                if (dataLen <= 0 || i + dataLen + 2 > bytes.size) { i += len + 1; continue }

                if (type == 0x09) {
                    // 0x09 — Complete Local Name (полное имя из advertisement packet)
                    val nameStr = String(bytes, i + 2, dataLen, Charsets.UTF_8).trim()
                    if (nameStr.isNotBlank()) return nameStr
                } else if (type == 0x08 && shortName == null) {
                    // 0x08 — Shortened Local Name (если полное имя длинное, оно сокращается)
                    val nameStr = String(bytes, i + 2, dataLen, Charsets.UTF_8).trim()
                    if (nameStr.isNotBlank()) shortName = nameStr
                }
                // Jumps past the length byte and the len bytes counted by it.
                i += len + 1
            }
            // A shortened name is used only after the whole packet has been scanned, so a complete
            // name found later in the packet still takes priority.
            if (!shortName.isNullOrBlank()) return shortName
        }
        // 3. Try BluetoothDevice.getName() (may be cached/bonded device name)
        try {
            // name access can throw on some setups, so each fallback is wrapped and a failure just
            // moves on to the next source.
            result.device.name?.let {
                val trimmed = it.trim()
                if (trimmed.isNotBlank()) return trimmed
            }
        } catch (_: Exception) {}

        // 4. Try remote device from BluetoothAdapter (fetches from cache)
        try {
            bluetoothAdapter?.getRemoteDevice(result.device.address)?.name?.let {
                val trimmed = it.trim()
                if (trimmed.isNotBlank()) return trimmed
            }
        } catch (_: Exception) {}

        return null
    }

    /**
     * A debounce: each call cancels the previous pending send. Example: three updates 50 ms apart
     * lead to one send 200 ms after the last. Immediate calls are still posted, so they run after
     * the current callback returns.
     */
    private fun scheduleSendScanResults(immediate: Boolean = false) {
        sendScanResultsRunnable?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable { sendScanResults() }
        sendScanResultsRunnable = r
        if (immediate) {
            mainHandler.post(r)
        } else {
            // Postpone by 200ms to coalescing rapid duplicates or subsequent info updates
            mainHandler.postDelayed(r, 200L)
        }
    }

    /**
     * Builds a JSON array of {address, name} objects. Names are JSON-escaped first, and then the
     * whole text goes through esc so it can sit inside the single-quoted JS argument, where the
     * page receives it as a string.
     */
    private fun sendScanResults() {
        val json = buildString {
            append("[")
            scanResults.entries.joinTo(this, ",") { (addr, name) ->
                """{"address":"$addr","name":"${jsonEsc(name)}"}"""
            }
            append("]")
        }
        notifyJs("window.onBleScanResult('${esc(json)}')")
    }

    /** Connect to a specific device by address */
    @SuppressLint("MissingPermission")
    fun connectDevice(address: String, preferredName: String? = null) {
        // Stopping the scan first also cancels any pending coalesced list send.
        stopScan()
        val adapter = bluetoothAdapter ?: return
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and in that
        // case nothing changes.
        val device = try { adapter.getRemoteDevice(address) } catch (e: Exception) {
            Log.e(TAG, "connectDevice: invalid address $address", e)
            return
        }
        
        // connectedAddress is set before the link exists, so bondReceiver already filters on the
        // target device.
        state = State.CONNECTING
        connectedAddress = address
        
        // Precise name resolution priority:
        // 1. Explicit passed name (e.g. from JS autoconnect or key assignment)
        // 2. Cached scanResults name (removing decorative suffixes)
        // 3. Saved name in SharedPreferences
        // 4. Live BluetoothDevice.getName() (may fetch from stack cache)
        // If none is found, the previous connectedName is kept.
        
        val cleanPassedName = preferredName
            ?.replace(" (Сопряжено)", "")
            ?.replace(" (Подключено)", "")
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != address }
            
        // Example: a scan entry "Radio (Сопряжено)" becomes "Radio". An entry that is only the
        // address is rejected by takeIf.
        val cachedScan = scanResults[address]
            ?.replace(" (Сопряжено)", "")
            ?.replace(" (Подключено)", "")
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != address }
            
        val savedName = prefs.getString(KEY_NAME, null)
            ?.takeIf { it.isNotBlank() && it != address }
            
        val liveName = try {
            device.name?.takeIf { it.isNotBlank() && it != address }
        } catch (e: Exception) { null }
        
        // If no source has a name, connectedName keeps its earlier value, which may belong to a
        // different device.
        val resolvedName = cleanPassedName ?: cachedScan ?: savedName ?: liveName
        if (resolvedName != null) {
            connectedName = resolvedName
        }

        Log.i(TAG, "connectDevice: $address (name: $connectedName, bondState: ${device.bondState})")

        // Queued writes refer to descriptors of the old connection, so they are discarded before
        // the old handle is closed.
        synchronized(gattOpQueue) {
            gattOpQueue.clear()
            currentOp = null
        }
        
        // Closing the old handle before opening a new one leaves at most one GATT client held by
        // this manager.
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        
        try {
            // autoConnect=false for a faster, direct connection
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.e(TAG, "connectDevice error", e)
            // Only an exception thrown from connectGatt is handled here; connection results arrive
            // later through gattCallback.
            state = State.IDLE
        }
    }

    /** Connect to the device saved in prefs */
    fun connectSavedDevice() {
        // Nothing happens unless the saved device is enabled and has an address.
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        val addr    = prefs.getString(KEY_ADDRESS, null)
        val name     = prefs.getString(KEY_NAME, null)
        if (!enabled || addr.isNullOrBlank()) return
        // Target UUIDs are loaded before connecting, so onServicesDiscovered →
        // enableSavedNotification finds them.
        targetCharUuid = prefs.getString(KEY_CHAR_UUID, null)
        targetSvcUuid  = prefs.getString(KEY_SVC_UUID, null)
        Log.i(TAG, "connectSavedDevice: $addr ($name)")
        connectDevice(addr, name)
    }

    /**
     * Put manager into detection mode — after GATT is connected and notifications
     * are subscribed, the next characteristic to notify on a non-zero byte becomes
     * "the PTT characteristic" and is saved automatically.
     */
    fun startDetection() {
        // Clearing the candidates means a press from an earlier, unfinished detection cannot
        // complete this one.
        isDetecting      = true
        detectedCharUuid = null
        detectedSvcUuid  = null
        detectedPressPayload = null
        detectedReleasePayload = null
        detectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        detectionTimeoutRunnable = null
        state = State.DETECTING
        
        // With no open link only the flags change. onServicesDiscovered later sees isDetecting and
        // subscribes to everything.
        gatt?.let { gattLocal ->
            try { gattLocal.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
            enableAllNotifications()
        }
        mainHandler.post { Toast.makeText(context, "🎯 Нажмите и удерживайте PTT кнопку...", Toast.LENGTH_SHORT).show() }
        Log.i(TAG, "Detection mode started — waiting for button press via GATT or KeyEvent")
    }

    fun stopDetection() {
        isDetecting = false
        detectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        detectionTimeoutRunnable = null
        // If detection ends while not in DETECTING, the state is left as it is.
        if (state == State.DETECTING) state = State.ACTIVE
        Log.i(TAG, "Detection mode stopped")
    }

    @SuppressLint("MissingPermission")
    private fun queueWriteDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray) {
        // processNextOp is called right away; it does nothing if an operation is already in
        // flight.
        synchronized(gattOpQueue) {
            gattOpQueue.add(GattOp.WriteDesc(descriptor, value))
        }
        processNextOp()
    }

    @SuppressLint("MissingPermission")
    private fun queueWriteCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        synchronized(gattOpQueue) {
            gattOpQueue.add(GattOp.WriteChar(characteristic, value))
        }
        processNextOp()
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun processNextOp() {
        // Without a handle the in-flight marker is cleared, but queued items remain for a later
        // call.
        val localGatt = gatt
        if (localGatt == null) {
            currentOp = null
            return
        }

        synchronized(gattOpQueue) {
            // This check enforces the single-in-flight rule. A queued item is taken only when
            // nothing awaits a callback.
            if (currentOp != null || gattOpQueue.isEmpty()) return
            currentOp = gattOpQueue.poll()
        }

        val op = currentOp ?: return
        when (op) {
            is GattOp.WriteDesc -> {
                var success = false
                try {
                    // Turns on local delivery of change callbacks for the characteristic; the
                    // descriptor write below tells the device to send them.
                    localGatt.setCharacteristicNotification(op.descriptor.characteristic, true)
                    // From API 33 the write returns an int status instead of a boolean and takes
                    // the value directly instead of reading it from the descriptor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        success = localGatt.writeDescriptor(op.descriptor, op.value) == BluetoothStatusCodes.SUCCESS
                    } else {
                        op.descriptor.value = op.value
                        success = localGatt.writeDescriptor(op.descriptor)
                    }
                    if (!success) {
                        Log.w(TAG, "writeDescriptor busy for ${op.descriptor.characteristic.uuid} (retry ${op.retries})")
                        // Example: the first attempt fails with retries=0, and it is requeued
                        // after 100 ms with retries 1, then 2, then 3. The fourth failure is
                        // dropped, so a descriptor gets four attempts in all.
                        if (op.retries < 3) {
                            op.retries++
                            mainHandler.postDelayed({
                                synchronized(gattOpQueue) {
                                    gattOpQueue.addFirst(op)
                                    currentOp = null
                                }
                                processNextOp()
                            }, 100L)
                        } else {
                            Log.e(TAG, "writeDescriptor dropped after 3 retries: ${op.descriptor.characteristic.uuid}")
                            currentOp = null
                            mainHandler.postDelayed({
                                processNextOp()
                            }, 50L)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "writeDescriptor error", e)
                    // An exception drops the operation without a retry; the queue resumes 50 ms
                    // later.
                    currentOp = null
                    mainHandler.postDelayed({
                        processNextOp()
                    }, 50L)
                }
            }
            is GattOp.WriteChar -> {
                var success = false
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        success = localGatt.writeCharacteristic(
                            op.characteristic,
                            op.value,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        ) == BluetoothStatusCodes.SUCCESS
                    } else {
                        op.characteristic.value = op.value
                        success = localGatt.writeCharacteristic(op.characteristic)
                    }
                    // A busy characteristic write is dropped rather than retried, and the queue
                    // moves on after 50 ms.
                    if (!success) {
                        Log.w(TAG, "writeCharacteristic busy for ${op.characteristic.uuid}")
                        currentOp = null
                        mainHandler.postDelayed({
                            processNextOp()
                        }, 50L)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "writeCharacteristic error", e)
                    currentOp = null
                    mainHandler.postDelayed({
                        processNextOp()
                    }, 50L)
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GATT Callbacks
    // ─────────────────────────────────────────────────────────────────────────
    private val gattCallback = object : BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // On connection the retry counters reset, the actual device address replaces the
                // requested one, and service discovery is posted 150 ms later; its result arrives
                // in onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "GATT connected: ${g.device.address} (status=$status)")
                    reconnectTries     = 0
                    reconnectScheduled = false
                    connectedAddress   = g.device.address
                    
                    // Name fetch fallback chain to ensure we ALWAYS display a valid friendly name:
                    // 1. Name from live connection stack (if not raw MAC)
                    // 2. Existing connectedName if already validated
                    // 3. Name from scanResults cache
                    // 4. Saved preference name
                    // 5. Connected address MAC (as last fallback)
                    val currentGattName = try { g.device.name?.takeIf { it.isNotBlank() && it != g.device.address } } catch (e: Exception) { null }
                    // A real name from the stack always wins. Otherwise the existing connectedName
                    // is kept unless it is blank or equal to the address.
                    if (currentGattName != null) {
                        connectedName = currentGattName
                    } else if (connectedName.isNullOrBlank() || connectedName == connectedAddress) {
                        val fromScan = scanResults[g.device.address]?.takeIf { it.isNotBlank() && it != g.device.address }
                        val fromPrefs = prefs.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() && it != g.device.address }
                        connectedName = fromScan ?: fromPrefs ?: connectedAddress
                    }
                    
                    // Request high connection priority for low-latency PTT
                    try {
                        // A failed priority request is only logged and does not stop discovery.
                        g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    } catch (e: Exception) {
                        Log.w(TAG, "requestConnectionPriority error", e)
                    }
                    
                    // Short delay to allow the link to stabilize before service discovery
                    mainHandler.postDelayed({
                        try { g.discoverServices() } catch (e: Exception) {
                            Log.e(TAG, "discoverServices error", e)
                        }
                    }, 150L)
                }
                // Every disconnect goes through handleDisconnect, which clears the queue, releases
                // PTT and may schedule a reconnect.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.w(TAG, "GATT disconnected (status=$status)")
                    handleDisconnect()
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // A failed discovery only logs; state stays as it was and no retry is scheduled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered failed status=$status")
                return
            }
            // ACTIVE is set here even when detection is pending; isDetecting, not state, decides
            // what happens next.
            state = State.ACTIVE
            Log.i(TAG, "Discovered ${g.services.size} services on ${g.device.address}:")
            
            // Print GATT tree
            for (service in g.services) {
                val svcUuid = service.uuid.toString()
                Log.i(TAG, "Service: $svcUuid")
                
                // If it is HID service, write to Protocol Mode & HID Control Point to wake it up
                if (service.uuid == HID_SERVICE_UUID) {
                    val protoMode = service.getCharacteristic(PROTOCOL_MODE_UUID)
                    if (protoMode != null) {
                        Log.i(TAG, "Configuring HID Protocol Mode -> Report Mode [0x01]")
                        // These HID writes are queued before the notification writes at the end of
                        // this method, so they run first.
                        queueWriteCharacteristic(protoMode, byteArrayOf(0x01))
                    }
                    val controlPt = service.getCharacteristic(HID_CONTROL_PT_UUID)
                    if (controlPt != null) {
                        Log.i(TAG, "Configuring HID Control Point -> Exit Suspend [0x00]")
                        queueWriteCharacteristic(controlPt, byteArrayOf(0x00))
                    }
                }

                for (char in service.characteristics) {
                    val props = mutableListOf<String>()
                    if (char.properties and BluetoothGattCharacteristic.PROPERTY_READ   != 0) props += "READ"
                    if (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE  != 0) props += "WRITE"
                    if (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) props += "WRITE_NR"
                    if (char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) props += "NOTIFY"
                    if (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) props += "INDICATE"
                    
                    // Keeps only the 16-bit part of each descriptor UUID for the log, for example
                    // "00002902-..." becomes "2902".
                    val descriptors = char.descriptors.map { it.uuid.toString().substring(4, 8) }
                    Log.i(TAG, "  -> Char: ${char.uuid} [${props.joinToString(",")}] desc=$descriptors")
                }
            }
            
            // Sends the address and a name to JavaScript, using the address as the name when none
            // is known. Both are escaped for single-quoted literals.
            notifyJs("window.onBleDeviceConnected('${esc(connectedAddress ?: "")}','${esc(connectedName ?: (connectedAddress ?: ""))}')")
            
            if (isDetecting) {
                enableAllNotifications()
            } else {
                enableSavedNotification()
            }
        }

        @SuppressLint("MissingPermission")
        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            Log.d(TAG, "onDescriptorWrite char=${descriptor.characteristic.uuid} status=$status")
            // These statuses mean the link needs encryption. The same operation goes back to the
            // head of the queue, and the queue stalls until bondReceiver sees BOND_BONDED.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                Log.w(TAG, "Descriptor write requires bonding (status=$status). Calling createBond()...")
                try {
                    g.device.createBond()
                } catch (e: Exception) {
                    Log.e(TAG, "createBond error", e)
                }
                // Re-add current op to front of queue
                currentOp?.let { op ->
                    synchronized(gattOpQueue) {
                        gattOpQueue.addFirst(op)
                    }
                }
                currentOp = null
                // Wait for the ACTION_BOND_STATE_CHANGED callback
                return
            }
            // Process next op in queue
            currentOp = null
            // Small pacing pause to allow stack to breathe
            mainHandler.postDelayed({ processNextOp() }, 40L)
        }

        // Колбэк для Android ниже 13 (API < 33).
        @SuppressLint("MissingPermission")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, char: BluetoothGattCharacteristic) {
            // Both overloads call handleCharacteristicEvent with the same arguments, so detection
            // and PTT logic exist once.
            handleCharacteristicEvent(char.uuid.toString(), char.service?.uuid?.toString(), char.value)
        }

        // Колбэк для Android 13+ (TIRAMISU / API 33).
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            char: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleCharacteristicEvent(char.uuid.toString(), char.service?.uuid?.toString(), value)
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(g: BluetoothGatt, char: BluetoothGattCharacteristic, status: Int) {
            Log.d(TAG, "onCharacteristicWrite char=${char.uuid} status=$status")
            // Clears the in-flight marker whatever the status is, so a rejected write cannot stall
            // the queue.
            currentOp = null
            // Small pacing pause to allow stack to breathe before next write
            mainHandler.postDelayed({ processNextOp() }, 40L)
        }
    }

    /**
     * Matches 16-bit identifiers as substrings of the lowercased UUID text. A null UUID becomes an
     * empty string and matches none of them. The same test is used when subscribing and when
     * handling packets.
     */
    private fun isExcludedServiceOrChar(service: String?, char: String?): Boolean {
        val sLow = service?.lowercase() ?: ""
        val cLow = char?.lowercase() ?: ""
        return (sLow.contains("180f") || cLow.contains("2a19") || sLow.contains("1800") || sLow.contains("1801") || sLow.contains("180a"))
                || sLow.contains("1805")
    }

    // Enable notifications (or indications) on all characteristics that support them
    @SuppressLint("MissingPermission")
    private fun enableAllNotifications() {
        // Queues one CCCD write for every notifying or indicating characteristic outside the
        // excluded set, in the order of services and characteristics. Each write then waits for
        // its callback.
        val g = gatt ?: return
        for (service in g.services) {
            val svcUuidStr = service.uuid.toString()
            for (char in service.characteristics) {
                val charUuidStr = char.uuid.toString()
                if (isExcludedServiceOrChar(svcUuidStr, charUuidStr)) continue
                // Characteristics that support neither notify nor indicate are skipped.
                if (char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
                    char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                    enableNotification(char)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun enableNotification(char: BluetoothGattCharacteristic) {
        val descriptor = char.getDescriptor(CCCD_UUID)
        // A characteristic without a CCCD cannot be subscribed, so it is skipped and only logged.
        if (descriptor == null) {
            Log.w(TAG, "No CCCD found for characteristic ${char.uuid}")
            return
        }
        // If a characteristic supports both, indication is chosen over notification.
        val value = if (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        
        queueWriteDescriptor(descriptor, value)
    }

    /** Подписывается на уведомления сохранённой PTT-характеристики */
    @SuppressLint("MissingPermission")
    private fun enableSavedNotification() {
        // Does nothing without a link or target. The first service that has the characteristic
        // wins, and the search is limited to the saved service when one is stored.
        val localGatt = gatt ?: return
        val charUuidStr = targetCharUuid ?: return
        if (charUuidStr.startsWith("Key:")) return // Это HID клавиша, GATT-нотификации не нужны
        try {
            // A malformed stored UUID makes UUID.fromString throw; the exception is logged and no
            // subscription happens.
            val charUuid = UUID.fromString(charUuidStr)
            val svcUuidStr = targetSvcUuid?.takeIf { it.isNotBlank() }
            val svcUuid = svcUuidStr?.let { UUID.fromString(it) }
            for (service in localGatt.services) {
                if (svcUuid != null && service.uuid != svcUuid) continue
                val char = service.getCharacteristic(charUuid) ?: continue
                enableNotification(char)
                Log.i(TAG, "Enabled saved PTT characteristic: ${char.uuid}")
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "enableSavedNotification error", e)
        }
    }

    /**
     * Saved payloads are checked first: press before release, matched as exact hex. Otherwise a
     * one-byte packet is pressed when it is non-zero, and a longer packet is pressed when any byte
     * after the first is non-zero. Example: 01 00 00 gives false and 00 05 00 gives true.
     */
    private fun isPacketPressed(value: ByteArray?): Boolean {
        if (value == null || value.isEmpty()) return false
        val hex = value.joinToString("") { b -> "%02X".format(b) }
        val savedPress = prefs.getString(KEY_PRESS_PAYLOAD, null)
        val savedRelease = prefs.getString(KEY_RELEASE_PAYLOAD, null)
        if (!savedPress.isNullOrBlank() && hex.equals(savedPress, true)) return true
        if (!savedRelease.isNullOrBlank() && hex.equals(savedRelease, true)) return false
        if (value.size == 1) return value[0].toInt() != 0
        // Нажатие — если после первого байта есть хотя бы один ненулевой
        for (b in value) if (b.toInt() != 0) {
            for (rest in value.drop(1)) if (rest.toInt() != 0) return true
            return false
        }
        return false
    }

    // Общий обработчик GATT-пакета (вызывается из обоих перегрузок onCharacteristicChanged).
    private fun handleCharacteristicEvent(charUuidStr: String, svcUuidStr: String?, value: ByteArray?) {
        // hex has spaces and is used for logs and toasts. hexClean has none and is the format that
        // is saved and compared in isPacketPressed.
        val hex = value?.joinToString(" ") { b -> "%02X".format(b) } ?: "empty"
        val hexClean = value?.joinToString("") { b -> "%02X".format(b) } ?: ""
        
        Log.d(TAG, "GATT packet: $charUuidStr val=[$hex]")
        
        // Packets from the excluded services or characteristics never take part in detection or
        // PTT.
        if (isExcludedServiceOrChar(svcUuidStr, charUuidStr)) return
        val isPressed = isPacketPressed(value)

        if (isDetecting) {
            // Repeated press packets overwrite the candidate and restart the 1200 ms timer, so the
            // last press seen is the one that counts.
            if (isPressed) {
                detectedCharUuid       = charUuidStr
                detectedSvcUuid        = svcUuidStr
                detectedPressPayload = hexClean
                mainHandler.post { Toast.makeText(context, "🎯 Сигнал нажатия: [$hex]. Теперь отпустите...", Toast.LENGTH_SHORT).show() }
                detectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                detectionTimeoutRunnable = Runnable {
                    if (isDetecting && detectedCharUuid != null) {
                        // The timer uses the UUIDs captured when it was posted. With no release
                        // seen, the release payload is null and is saved as an empty string.
                        completeDetection(charUuidStr, svcUuidStr, detectedPressPayload, detectedReleasePayload)
                    }
                }
                mainHandler.postDelayed(detectionTimeoutRunnable!!, 1200L)
            } else {
                detectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                detectionTimeoutRunnable = null
                if (detectedCharUuid != null && detectedCharUuid == charUuidStr) {
                    detectedReleasePayload = hexClean
                    completeDetection(charUuidStr, svcUuidStr, detectedPressPayload, hexClean)
                }
            }
        } else {
            // Штатный режим — слушаем зафиксированную характеристику.
            if (targetCharUuid != null && charUuidStr.equals(targetCharUuid, ignoreCase = true)) {
                onButtonEvent(isPressed)
            }
        }
    }

    /**
     * Switches to normal mode and persists the device, service, characteristic and payloads. It
     * removes any assigned hardware key and enables the device, then subscribes to the saved
     * characteristic.
     */
    private fun completeDetection(charUuidStr: String, svcUuidStr: String?, pressHex: String?, releaseHex: String?) {
        isDetecting     = false
        state           = State.ACTIVE
        targetCharUuid  = charUuidStr
        targetSvcUuid   = svcUuidStr
        val addr        = connectedAddress ?: ""
        val nm          = connectedName ?: addr
        prefs.edit()
            .putString(KEY_ADDRESS,  addr)
            .putString(KEY_NAME,     nm)
            .putString(KEY_SVC_UUID, svcUuidStr ?: "")
            .putString(KEY_CHAR_UUID, charUuidStr)
            .putString(KEY_PRESS_PAYLOAD, pressHex ?: "")
            .putString(KEY_RELEASE_PAYLOAD, releaseHex ?: "")
            .remove(KEY_CUSTOM_KEY)
            .remove(KEY_CUSTOM_KEY_NAME)
            .putBoolean(KEY_ENABLED, true)
            .apply()
        mainHandler.post { Toast.makeText(context, "🎉 Кнопка PTT настроена! (GATT)", Toast.LENGTH_SHORT).show() }
        notifyJs("window.onBleDetectionComplete('${esc(addr)}','${esc(nm)}','${esc(charUuidStr)}')")
        Log.i(TAG, "BLE detection complete: char=$charUuidStr press=[$pressHex] release=[$releaseHex]")
        enableSavedNotification()
    }

    private fun onButtonEvent(isPressed: Boolean) {
        // The mode is read on every event, so setMode takes effect on the next packet. An unknown
        // mode string matches no branch and the event is ignored.
        val mode = prefs.getString(KEY_MODE, "momentary") ?: "momentary"

        when (mode) {
            // ── MOMENTARY ─────────────────────────────────────────────────────
            "momentary" -> {
                // A press cancels any held-back release, so a quick release followed by a new
                // press keeps PTT on without toggling it.
                if (isPressed) {
                    momentaryReleaseRunnable?.let { mainHandler.removeCallbacks(it) }
                    momentaryReleaseRunnable = null
                    lastPressTime = System.currentTimeMillis()
                    if (!pttActive) { pttActive = true; deliverPtt(true) }
                } else {
                    // Example: press at t=0 and release at t=80 ms is under 120 ms, so the release
                    // is sent at t=480 ms unless another press comes first. A release at t=300 ms
                    // is sent at once.
                    val elapsed = System.currentTimeMillis() - lastPressTime
                    // Короткий импульс: отпускание откладывается
                    if (elapsed < 120L) {
                        momentaryReleaseRunnable?.let { mainHandler.removeCallbacks(it) }
                        val r = Runnable {
                            if (pttActive) { pttActive = false; deliverPtt(false) }
                            momentaryReleaseRunnable = null
                        }
                        momentaryReleaseRunnable = r
                        mainHandler.postDelayed(r, MOMENTARY_PULSE_WINDOW_MS)
                    } else {
                        momentaryReleaseRunnable?.let { mainHandler.removeCallbacks(it) }
                        momentaryReleaseRunnable = null
                        if (pttActive) { pttActive = false; deliverPtt(false) }
                    }
                }
            }

            "tot" -> {
                // Each press restarts the countdown. With the default of 30 s, pressing at 0 s and
                // again at 20 s ends transmission at 50 s.
                if (isPressed) {
                    if (!pttActive) {
                        pttActive = true
                        deliverPtt(true)
                    }
                    // (re)start TOT timer
                    scheduleTot()
                }
                // TOT mode: released event is ignored; TOT timer will stop PTT
            }

            "toggle" -> {
                // Only presses count. Each one flips pttActive and sends the new value, so two
                // presses mean on, then off.
                if (isPressed) {
                    pttActive = !pttActive
                    deliverPtt(pttActive)
                }
            }
        }
    }

    /**
     * cancelTot also drops a pending momentary release, so scheduling a TOT never leaves that
     * timer behind.
     */
    private fun scheduleTot() {
        cancelTot()
        val seconds = prefs.getInt(KEY_TOT_SEC, DEFAULT_TOT_SECONDS)
        // When the timer fires, PTT is turned off unconditionally and the page is told separately
        // that the timer ran out.
        val r = Runnable {
            pttActive = false
            deliverPtt(false)
            notifyJs("window.onBleTotExpired()")
            Log.i(TAG, "TOT expired — PTT deactivated")
        }
        totRunnable = r
        // The stored value is multiplied as a Long, so the delay is in milliseconds: 30 s gives
        // 30000 ms.
        mainHandler.postDelayed(r, seconds * 1000L)
        Log.d(TAG, "TOT scheduled: ${seconds}s")
    }

    private fun cancelTot() {
        totRunnable?.let { mainHandler.removeCallbacks(it) }
        totRunnable = null
        // Также отменяем отложенное отпускание momentary-режима
        momentaryReleaseRunnable?.let { mainHandler.removeCallbacks(it) }
        momentaryReleaseRunnable = null
    }

    /**
     * Every state change makes two JavaScript calls in order. The second one is guarded by a
     * typeof check, so a page without triggerHardwarePtt does not throw.
     */
    private fun deliverPtt(pressed: Boolean) {
        notifyJs("window.onBlePttPressed($pressed)")
        notifyJs("if(typeof window.triggerHardwarePtt==='function') window.triggerHardwarePtt($pressed);")
        Log.i(TAG, "BLE PTT delivered: $pressed")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Disconnect / reconnect
    // ─────────────────────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun handleDisconnect() {
        // Runs for every STATE_DISCONNECTED. It clears pending writes, releases an active PTT
        // along with its timers, closes the handle and notifies the page.
        synchronized(gattOpQueue) {
            gattOpQueue.clear()
            currentOp = null
        }
        if (pttActive) {
            cancelTot()
            pttActive = false
            deliverPtt(false)
        }
        
        // Close and clear GATT client handle
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        
        state = State.DISCONNECTED
        notifyJs("window.onBleDeviceDisconnected()")

        // Reconnection depends only on the saved prefs, not on connectedAddress, and only when the
        // saved device is enabled.
        val addr = prefs.getString(KEY_ADDRESS, null)
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        if (enabled && !addr.isNullOrBlank() && !reconnectScheduled) {
            // Example: disconnects one to five retry after 5 s each. On the sixth, with
            // reconnectTries=5, the code waits 60 s, resets the counter and tries again. A
            // successful connection also resets the counter.
            if (reconnectTries < MAX_RECONNECT_TRIES) {
                reconnectTries++
                reconnectScheduled = true
                Log.i(TAG, "Reconnect attempt $reconnectTries in ${RECONNECT_DELAY_MS}ms")
                mainHandler.postDelayed({
                    reconnectScheduled = false
                    // connectDevice is called without a name, so name resolution falls back to
                    // scanResults, prefs or the device.
                    connectDevice(addr)
                }, RECONNECT_DELAY_MS)
            } else {
                reconnectScheduled = true
                Log.i(TAG, "Max reconnect tries reached — pausing ${RECONNECT_LONG_PAUSE}ms")
                mainHandler.postDelayed({
                    reconnectScheduled = false
                    reconnectTries = 0
                    connectDevice(addr)
                }, RECONNECT_LONG_PAUSE)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Tears down everything this manager has pending, including reconnect and scan timers.
        // connectedAddress and the saved prefs are kept, so connectSavedDevice can reconnect
        // later.
        cancelTot()
        synchronized(gattOpQueue) {
            gattOpQueue.clear()
            currentOp = null
        }
        
        // Also drops JavaScript calls and toasts that were posted but not yet run.
        mainHandler.removeCallbacksAndMessages(null)
        // Delivered after the purge; close() below keeps handleDisconnect from releasing PTT.
        if (pttActive) { pttActive = false; deliverPtt(false) }
        
        try { bleScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        // onBleDeviceDisconnected is not sent from here; state goes straight to IDLE.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        
        gatt = null
        state = State.IDLE
        Log.i(TAG, "BlePttManager disconnected/cleaned up")
    }

    /**
     * Runs disconnect and then unregisters the bond receiver. Later bond broadcasts no longer
     * reach this instance.
     */
    fun destroy() {
        disconnect()
        if (isBondReceiverRegistered) {
            try {
                context.unregisterReceiver(bondReceiver)
            } catch (_: Exception) {}
            isBondReceiverRegistered = false
        }
        Log.i(TAG, "BlePttManager destroyed")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Public setters
    // ─────────────────────────────────────────────────────────────────────────

    fun saveDevice(address: String, name: String, svcUuid: String, charUuid: String) {
        // Sets the target for the current session and persists it. The enabled flag and any stored
        // payloads are left as they were, so isPacketPressed still matches payloads saved earlier.
        targetCharUuid = charUuid
        targetSvcUuid  = svcUuid
        prefs.edit()
            .putString(KEY_ADDRESS,  address)
            .putString(KEY_NAME,     name)
            .putString(KEY_SVC_UUID, svcUuid)
            .putString(KEY_CHAR_UUID, charUuid)
            .apply()
        Log.i(TAG, "BLE device saved: $address char=$charUuid")
    }

    /**
     * Forgets the device in memory and in prefs. Mode, TOT seconds and the enabled flag remain, so
     * a later detection keeps those settings.
     */
    fun clearDevice() {
        cancelTot()
        // disconnect() releases an active PTT after dropping every pending post on mainHandler.
        disconnect()
        targetCharUuid = null
        targetSvcUuid  = null
        connectedAddress = null
        connectedName    = null
        prefs.edit()
            .remove(KEY_ADDRESS)
            .remove(KEY_NAME)
            .remove(KEY_SVC_UUID)
            .remove(KEY_CHAR_UUID)
            .remove(KEY_PRESS_PAYLOAD)
            .remove(KEY_RELEASE_PAYLOAD)
            .remove(KEY_CUSTOM_KEY)
            .remove(KEY_CUSTOM_KEY_NAME)
            .apply()
        Log.i(TAG, "BLE device cleared")
    }

    /** Called when the user presses a physical key/button and we should use it as PTT */
    fun onKeyEventDetected(keyCode: Int, keyName: String, deviceName: String) {
        // Use currently connected device if exists, otherwise create a virtual placeholder
        val connectAddr = connectedAddress ?: "HID_KEY"
        val connectName = connectedName ?: deviceName
        // The "Key: " prefix is what enableSavedNotification and isGattActive check to treat this
        // target as a key rather than a GATT characteristic.
        val virtualCharUuid = "Key: $keyName"
        
        prefs.edit()
            .putInt(KEY_CUSTOM_KEY, keyCode)
            .putString(KEY_CUSTOM_KEY_NAME, keyName)
            .putString(KEY_ADDRESS, connectAddr)
            .putString(KEY_NAME, connectName)
            .putString(KEY_CHAR_UUID, virtualCharUuid)
            .putBoolean(KEY_ENABLED, true)
            .apply()
            
        // Ends any GATT detection in progress and switches to normal mode; the GATT link, if there
        // is one, is left unchanged.
        isDetecting = false
        state = State.ACTIVE
        targetCharUuid = virtualCharUuid
        connectedAddress = connectAddr
        connectedName = connectName
        
        mainHandler.post { Toast.makeText(context, "🎉 Назначена кнопка: $keyName ($connectName)", Toast.LENGTH_SHORT).show() }
        notifyJs("window.onBleDetectionComplete('${esc(connectAddr)}','${esc(connectName)}','${esc(virtualCharUuid)}')")
        Log.i(TAG, "onKeyEventDetected: keyCode=$keyCode ($keyName) saved as PTT key for '$connectName'")
    }

    /**
     * Returns -1 when no hardware key has been assigned.
     */
    fun getCustomPttKeyCode(): Int = prefs.getInt(KEY_CUSTOM_KEY, -1)

    fun getMode(): String = prefs.getString(KEY_MODE, "momentary") ?: "momentary"

    fun setMode(mode: String) {
        cancelTot()
        // The cancelled timer or held-back release can no longer end the transmission.
        if (pttActive) { pttActive = false; deliverPtt(false) }
        // The mode is not validated. A value other than momentary, tot or toggle makes
        // onButtonEvent ignore every event.
        prefs.edit().putString(KEY_MODE, mode).apply()
    }

    fun setTotSeconds(seconds: Int) {
        // Example: 2 is stored as 5 and 1000 as 300; the stored value only affects timers
        // scheduled afterwards.
        prefs.edit().putInt(KEY_TOT_SEC, seconds.coerceIn(5, 300)).apply()
    }

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        // Disabling tears down the link and timers. Enabling reconnects only if a saved address
        // exists.
        if (!enabled) { disconnect() } else { connectSavedDevice() }
    }

    /**
     * Returns true for an open GATT link in ACTIVE, and also when a hardware key is assigned, even
     * without any link.
     */
    fun isBleConnected(): Boolean {
        if (gatt != null && state == State.ACTIVE) return true
        // Могли зафиксировать виртуальную клавишу HID
        return prefs.getInt(KEY_CUSTOM_KEY, -1) > 0
    }
    /**
     * Returns true only for a real GATT target on an open, ACTIVE link; an assigned "Key:" target
     * never counts.
     */
    fun isGattActive(): Boolean = gatt != null && state == State.ACTIVE && targetCharUuid != null && !targetCharUuid!!.isBlank() && !targetCharUuid!!.startsWith("Key:")

    /**
     * Returns a JSON object. Strings pass through jsonEsc, and connected mirrors isBleConnected,
     * so a key assignment reports true.
     */
    fun getSavedDeviceInfo(): String {
        val addr  = prefs.getString(KEY_ADDRESS, "") ?: ""
        val name  = prefs.getString(KEY_NAME,    "") ?: ""
        val mode  = getMode()
        val tot   = prefs.getInt(KEY_TOT_SEC, DEFAULT_TOT_SECONDS)
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        val char  = prefs.getString(KEY_CHAR_UUID, "") ?: ""
        val conn  = isBleConnected()
        // Example: a name a"b is written as a\"b, which keeps the JSON valid for the caller.
        return """{"address":"${jsonEsc(addr)}","name":"${jsonEsc(name)}","mode":"${jsonEsc(mode)}","totSeconds":$tot,"enabled":$enabled,"charUuid":"${jsonEsc(char)}","connected":$conn}"""
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    // For a single-quoted JS literal.
    private fun esc(s: String): String = jsonEsc(s).replace("'", "\\'")

    // Inside JSON only the backslash and the double quote are escaped; \' is no JSON escape.
    private fun jsonEsc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    // Выполняет JS в WebView на главном потоке; без активити — ничего не делает
    private fun notifyJs(js: String) {
        // Posting keeps calls in submission order and runs evaluateJavascript on the main thread,
        // even when the call comes from a GATT or scan callback.
        mainHandler.post {
            val activity = MainActivity.instance ?: return@post
            try {
                // The callback argument is null, so the script's result is discarded.
                activity.webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.w(TAG, "notifyJs error", e)
            }
        }
    }
}
