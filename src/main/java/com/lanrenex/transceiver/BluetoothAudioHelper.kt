/*
 * Lists Bluetooth microphones and routes communication audio to or away from them through
 * AudioManager. getConnectedBtMics reports candidates as a JSON array of id/name objects, and
 * setBluetoothMicEnabled takes one of those ids back to pick a device. On API 31 and above it uses
 * setCommunicationDevice, and it uses the older SCO start/stop calls below that level or when no
 * suitable device is listed. Enabling puts the audio mode into MODE_IN_COMMUNICATION and disabling
 * returns it to MODE_NORMAL, while isBtScoActive keeps the last outcome for isBluetoothMicEnabled.
 */
package com.lanrenex.transceiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class BluetoothAudioHelper(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only changes made through this instance update the flag, so routing changed elsewhere is not
     * reflected.
     */
    private var isBtScoActive = false

    /**
     * Used only as a fallback when no device was listed; a missing or disabled adapter, or any
     * exception such as a permission error, counts as not connected.
     */
    private fun isHeadsetProfileConnected(): Boolean {
        try {
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // Falls back to the default adapter when the Bluetooth system service is unavailable.
            val adapter = btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) return false
            return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        } catch (e: Exception) {
            Log.w(TAG, "Error checking Bluetooth HEADSET profile state", e)
            return false
        }
    }

    /**
     * Never throws and returns "[]" at worst; an exception midway keeps whatever entries were
     * added before it. For example, one SCO headset with a blank product name gives
     * [{"id":"7","name":"Bluetooth Headset"}], with the id being that device's id.
     */
    fun getConnectedBtMics(): String {
        val array = JSONArray()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                for (device in devices) {
                    if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        device.type == AudioDeviceInfo.TYPE_HEARING_AID) {
                        val obj = JSONObject()
                        obj.put("id", device.id.toString())
                        obj.put("name", device.productName?.toString()?.takeIf { it.isNotBlank() } ?: "Bluetooth Headset")
                        array.put(obj)
                    }
                }
            }
            // Below API 31 the array is always empty at this point, so this profile check is the
            // only way to report a headset there; setBluetoothMicEnabled treats the id
            // "bt_headset_default" as "pick the first device".
            if (array.length() == 0 && isHeadsetProfileConnected()) {
                val obj = JSONObject()
                obj.put("id", "bt_headset_default")
                obj.put("name", "Bluetooth Headset")
                array.put(obj)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error querying Bluetooth microphones", e)
        }
        return array.toString()
    }

    /**
     * An unknown deviceId does not fail: it falls back to the first Bluetooth communication
     * device. Disabling returns true unless an exception is thrown.
     */
    fun setBluetoothMicEnabled(enabled: Boolean, deviceId: String? = null): Boolean {
        try {
            if (!enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice()
                }
                // Both the new and the legacy teardown run, whichever path enabled the mic.
                audioManager.setBluetoothScoOn(false)
                audioManager.stopBluetoothSco()
                audioManager.mode = AudioManager.MODE_NORMAL
                isBtScoActive = false
                Log.i(TAG, "Bluetooth SCO disabled, reverted to MODE_NORMAL")
                return true
            }

            // The mode is set before SCO starts, and true is returned once the calls return; the
            // SCO connection state is never checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.startBluetoothSco()
                audioManager.setBluetoothScoOn(true)
                isBtScoActive = true
                Log.i(TAG, "Started legacy Bluetooth SCO")
                return true
            }

            val devices = audioManager.availableCommunicationDevices.filter { d ->
                d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                d.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                d.type == AudioDeviceInfo.TYPE_HEARING_AID
            }
            // For example, deviceId "12" with no device of id 12 picks the first device, as do
            // null, blank or "bt_headset_default".
            val targetDevice = if (!deviceId.isNullOrBlank() && deviceId != "bt_headset_default") {
                devices.find { it.id.toString() == deviceId } ?: devices.firstOrNull()
            } else {
                devices.firstOrNull()
            }

            if (targetDevice != null) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                val success = audioManager.setCommunicationDevice(targetDevice)
                // When the call returns false, the flag becomes false but the mode stays
                // MODE_IN_COMMUNICATION.
                isBtScoActive = success
                Log.i(TAG, "setCommunicationDevice(${targetDevice.productName}) result: $success")
                return success
            }

            // No Bluetooth communication device found, fall back to plain SCO
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Same sequence as the pre-API-31 branch, reached on API 31+ when no suitable device
            // is listed.
            audioManager.startBluetoothSco()
            audioManager.setBluetoothScoOn(true)
            isBtScoActive = true
            Log.i(TAG, "Started fallback Bluetooth SCO")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error setting Bluetooth mic enabled=$enabled", e)
            return false
        }
    }

    fun isBluetoothMicEnabled(): Boolean {
        return isBtScoActive
    }

    companion object {
        private const val TAG = "BluetoothAudioHelper"
    }
}
