package com.lanrenex.transceiver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BleJobsTest : AppTestSupport() {

    private val address = "AA:BB:CC:DD:EE:01"
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    private val ble get() = RadioForegroundService.getInstance()!!.blePttManager!!
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device: BluetoothDevice get() = adapter.getRemoteDevice(address)
    private val writes = mutableListOf<String>()

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    private fun characteristic(short: String, properties: Int) =
        BluetoothGattCharacteristic(uuid(short), properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }
    private fun service(short: String, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid(short), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { addCharacteristic(it) }
        }

    private val pttChar = characteristic("ffe1", PROPERTY_NOTIFY)
    private val buttonServices = listOf(
        service("1812", characteristic("2a4e", PROPERTY_WRITE_NO_RESPONSE), characteristic("2a4c", PROPERTY_WRITE_NO_RESPONSE),
            characteristic("2a4d", PROPERTY_NOTIFY)),
        service("ffe0", pttChar),
        service("180f", characteristic("2a19", PROPERTY_NOTIFY)),
    )

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun hex(bytes: ByteArray?) = bytes?.joinToString("") { "%02X".format(it) }

    /** Answers the app's newest GATT link as the button does: connects, offers its services, and logs the writes. */
    private fun buttonAnswers(): Pair<BluetoothGatt, BluetoothGattCallback> {
        val gatt = shadowOf(device).bluetoothGatts.last()
        val link = shadowOf(gatt)
        val app = link.gattCallback
        buttonServices.forEach { link.addDiscoverableService(it) }
        link.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                writes += "write ${c.uuid.toString().substring(4, 8)} ${hex(c.value)}"
                app.onCharacteristicWrite(g, c, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                writes += "subscribe ${d.characteristic.uuid.toString().substring(4, 8)} ${hex(d.value)}"
                app.onDescriptorWrite(g, d, status)
            }
        })
        link.notifyConnection(address)
        advance(1_000)
        return gatt to app
    }

    /** The JSON text of the last scan list, read out of its single-quoted JS literal as a browser does. */
    private fun scanJson(): String {
        val js = scripts.last { it.startsWith("window.onBleScanResult(") }
        return js.removePrefix("window.onBleScanResult('").removeSuffix("')").replace(Regex("""\\(.)"""), "\$1")
    }

    private fun scanList() = JSONArray(scanJson())

    private fun pttScripts() = scripts.filter { it.startsWith("window.onBlePttPressed") || it.startsWith("window.onBleTot") }

    @Test
    fun scanListsBondedAndAdvertisingDevices() {
        startApp()
        startService()
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("PTT Pro")
        shadowOf(adapter).setBondedDevices(setOf(device))
        bridge.startBleScan()
        idle()
        assertEquals("""[{"address":"$address","name":"PTT Pro (Сопряжено)"}]""", scanList().toString())

        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val advertiser = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        // Flags, a shortened name "Mi", then the complete name "Mic1"; the parsed name is dropped so
        // that the app reads the raw record itself.
        val raw = byteArrayOf(2, 1, 6, 3, 0x08, 'M'.code.toByte(), 'i'.code.toByte(),
            5, 0x09, 'M'.code.toByte(), 'i'.code.toByte(), 'c'.code.toByte(), '1'.code.toByte())
        val record = ScanRecord.parseFromBytes(raw)
        ReflectionHelpers.setField(record, "mDeviceName", null)
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(advertiser, record, -60, 0L))
        idle()
        val names = (0 until scanList().length()).associate { scanList().getJSONObject(it).let { d -> d.getString("address") to d.getString("name") } }
        assertEquals(mapOf(address to "PTT Pro (Сопряжено)", "AA:BB:CC:DD:EE:02" to "Mic1"), names)

        bridge.stopBleScan()
        assertTrue(scanner.scanCallbacks.isEmpty())

        shadowOf(adapter).setEnabled(false)
        bridge.startBleScan()
        idle()
        assertEquals("window.onBleScanResult('[]')", scripts.last())
    }

    @Test
    fun namesWithAnApostropheStayValidJson() {
        prefs.edit().putString("ble_ptt_name", "Ann's Button").commit()
        startApp()
        startService()
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("Ann's Headset")
        shadowOf(adapter).setBondedDevices(setOf(device))
        bridge.startBleScan()
        idle()
        // A browser's JSON.parse refuses \', which org.json would accept, so the text is compared.
        assertEquals("""[{"address":"$address","name":"Ann's Headset (Сопряжено)"}]""", scanJson())
        assertEquals(
            """{"address":"","name":"Ann's Button","mode":"momentary","totSeconds":30,"enabled":false,"charUuid":"","connected":false}""",
            bridge.getBlePttConfig()
        )
    }

    @Test
    fun connectSetsUpTheHidLinkAndDetectionSavesTheButton() {
        startApp()
        startService()
        bridge.startBleDetection()
        bridge.connectBleDeviceWithName(address, "PTT Pro (Сопряжено)")
        val (gatt, callback) = buttonAnswers()
        assertEquals(listOf("write 2a4e 01", "write 2a4c 00"), writes.take(2))
        assertEquals(setOf("subscribe 2a4d 0100", "subscribe ffe1 0100"), writes.drop(2).toSet())
        assertTrue(scripts.contains("window.onBleDeviceConnected('$address','PTT Pro')"))

        callback.onCharacteristicChanged(gatt, pttChar, byteArrayOf(0x01))
        callback.onCharacteristicChanged(gatt, pttChar, byteArrayOf(0x00))
        idle()
        assertEquals("window.onBleDetectionComplete('$address','PTT Pro','${pttChar.uuid}')", scripts.last())
        assertFalse(ble.isDetecting)
        assertEquals(address, prefs.getString("ble_ptt_address", null))
        assertEquals("PTT Pro", prefs.getString("ble_ptt_name", null))
        assertEquals(uuid("ffe0").toString(), prefs.getString("ble_ptt_service_uuid", null))
        assertEquals("01", prefs.getString("ble_ptt_press_payload", null))
        assertEquals("00", prefs.getString("ble_ptt_release_payload", null))
        assertTrue(JSONObject(bridge.getBlePttConfig()).getBoolean("enabled"))

        bridge.startBleDetection()
        assertTrue(ble.isDetecting)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        idle()
        val keyName = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals("window.onBleDetectionComplete('$address','PTT Pro','Key: $keyName')", scripts.last())
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, ble.getCustomPttKeyCode())
        assertFalse(ble.isDetecting)

        bridge.startBleDetection()
        bridge.stopBleDetection()
        assertFalse(ble.isDetecting)
    }

    private fun saveButton(pressPayload: String = "", releasePayload: String = "") {
        prefs.edit()
            .putString("ble_ptt_address", address)
            .putString("ble_ptt_name", "PTT Pro")
            .putString("ble_ptt_service_uuid", uuid("ffe0").toString())
            .putString("ble_ptt_char_uuid", pttChar.uuid.toString())
            .putString("ble_ptt_press_payload", pressPayload)
            .putString("ble_ptt_release_payload", releasePayload)
            .putBoolean("ble_ptt_enabled", true)
            .commit()
    }

    @Test
    fun savedButtonDrivesPttInEachMode() {
        saveButton(pressPayload = "0100", releasePayload = "0000")
        startApp()
        startService()
        val (gatt, callback) = buttonAnswers()
        assertEquals(listOf("subscribe ffe1 0100"), writes.filter { it.startsWith("subscribe") })
        fun send(vararg bytes: Int) {
            callback.onCharacteristicChanged(gatt, pttChar, ByteArray(bytes.size) { bytes[it].toByte() })
            idle()
        }

        // momentary: the saved press payload wins over the byte rule, which reads 01 00 as a release
        send(1, 0)
        Thread.sleep(150)
        send(0, 0)
        send(1, 0)
        send(0, 0)
        assertEquals(3, pttScripts().size)
        advance(400)
        assertEquals(List(2) { listOf("window.onBlePttPressed(true)", "window.onBlePttPressed(false)") }.flatten(), pttScripts())
        assertEquals(
            "if(typeof window.triggerHardwarePtt==='function') window.triggerHardwarePtt(false);",
            scripts.last()
        )

        bridge.setBlePttMode("toggle")
        send(1)
        send(0)
        send(1)
        assertEquals(listOf("window.onBlePttPressed(true)", "window.onBlePttPressed(false)"), pttScripts().drop(4))

        bridge.setBlePttMode("tot")
        bridge.setBleTotSeconds(2)
        send(1)
        send(0)
        advance(4_900)
        assertEquals(listOf("window.onBlePttPressed(true)"), pttScripts().drop(6))
        advance(200)
        assertEquals(listOf("window.onBlePttPressed(false)", "window.onBleTotExpired()"), pttScripts().drop(7))
        bridge.setBleTotSeconds(1_000)
        assertEquals(300, JSONObject(bridge.getBlePttConfig()).getInt("totSeconds"))
    }

    @Test
    fun lostLinkReconnectsAndSettingsReportEnableAndClear() {
        saveButton()
        startApp()
        startService()
        val (gatt, callback) = buttonAnswers()
        assertTrue(bridge.isBleConnected())
        val config = JSONObject(bridge.getBlePttConfig())
        assertEquals(address, config.getString("address"))
        assertEquals("PTT Pro", config.getString("name"))
        assertEquals("momentary", config.getString("mode"))
        assertEquals(30, config.getInt("totSeconds"))
        assertEquals(pttChar.uuid.toString(), config.getString("charUuid"))
        assertTrue(config.getBoolean("connected"))

        callback.onCharacteristicChanged(gatt, pttChar, byteArrayOf(0x01))
        shadowOf(gatt).notifyDisconnection(address)
        idle()
        assertEquals(listOf("window.onBlePttPressed(true)", "window.onBlePttPressed(false)"), pttScripts())
        assertEquals("window.onBleDeviceDisconnected()", scripts.last())
        assertFalse(bridge.isBleConnected())
        advance(5_000)
        assertEquals(2, shadowOf(device).bluetoothGatts.size)

        val (newGatt, _) = buttonAnswers()
        assertTrue(bridge.isBleConnected())
        bridge.setBlePttEnabled(false)
        assertTrue(shadowOf(newGatt).isClosed)
        assertFalse(JSONObject(bridge.getBlePttConfig()).getBoolean("enabled"))
        assertFalse(bridge.isBleConnected())

        bridge.clearBlePttDevice()
        val cleared = JSONObject(bridge.getBlePttConfig())
        assertEquals("", cleared.getString("address"))
        assertEquals("", cleared.getString("charUuid"))
        assertNull(prefs.getString("ble_ptt_press_payload", null))
    }

    @Test
    fun clearingTheButtonWhileTransmittingReleasesPtt() {
        saveButton()
        startApp()
        startService()
        val (gatt, callback) = buttonAnswers()
        callback.onCharacteristicChanged(gatt, pttChar, byteArrayOf(0x01))
        idle()
        // On a phone close() unregisters the callback first, so no disconnect callback follows the app's own disconnect().
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        bridge.clearBlePttDevice()
        idle()
        assertEquals(listOf("window.onBlePttPressed(true)", "window.onBlePttPressed(false)"), pttScripts())
        assertEquals("if(typeof window.triggerHardwarePtt==='function') window.triggerHardwarePtt(false);", scripts.last())
    }

    @Test
    fun changingModeOrDisablingTheButtonWhileTransmittingReleasesPtt() {
        saveButton()
        startApp()
        startService()
        val (gatt, callback) = buttonAnswers()
        bridge.setBlePttMode("tot")
        callback.onCharacteristicChanged(gatt, pttChar, byteArrayOf(0x01))
        bridge.setBlePttMode("toggle")
        idle()
        val onAndOff = listOf("window.onBlePttPressed(true)", "window.onBlePttPressed(false)")
        assertEquals(onAndOff, pttScripts())

        callback.onCharacteristicChanged(gatt, pttChar, byteArrayOf(0x01))
        idle()
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        bridge.setBlePttEnabled(false)
        idle()
        assertEquals(onAndOff + onAndOff, pttScripts())
    }

    private fun audioDevice(type: Int, id: Int, name: String): AudioDeviceInfo {
        val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(port, "mName", name)
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        return info
    }

    @Test
    fun bluetoothMicrophoneIsListedAndRouted() {
        startApp()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val headset = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 11, "Headset H1")
        val builtIn = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 12, "Phone mic")
        val earbuds = audioDevice(AudioDeviceInfo.TYPE_BLE_HEADSET, 13, "Earbuds E2")
        shadowOf(audio).setAvailableCommunicationDevices(listOf(headset, builtIn, earbuds))
        assertEquals("""[{"id":"11","name":"Headset H1"},{"id":"13","name":"Earbuds E2"}]""", bridge.getConnectedBtMics())

        assertTrue(bridge.setBluetoothMicEnabled(true, "13"))
        assertEquals(13, audio.communicationDevice?.id)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(bridge.isBluetoothMicEnabled())
        assertTrue(bridge.setBluetoothMicEnabled(true, "99"))
        assertEquals(11, audio.communicationDevice?.id)

        assertTrue(bridge.setBluetoothMicEnabled(false, ""))
        assertNull(audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(bridge.isBluetoothMicEnabled())
    }
}
