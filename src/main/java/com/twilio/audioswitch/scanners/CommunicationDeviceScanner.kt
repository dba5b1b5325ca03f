/*
 * Converts an AudioDeviceInfo, on API 31 and later, into the library's AudioDevice. The Bluetooth
 * SCO, A2DP and LE headset or speaker types become a BluetoothHeadset named by the product name,
 * and wired and USB headsets become a WiredHeadset. The built-in earpiece and built-in speaker map
 * to their own types.
 */
package com.twilio.audioswitch.scanners

import android.media.AudioDeviceInfo
import android.os.Build
import androidx.annotation.RequiresApi
import com.twilio.audioswitch.AudioDevice

@RequiresApi(Build.VERSION_CODES.S)
internal fun AudioDeviceInfo.toTwilioAudioDevice(): AudioDevice? {
    return when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDevice.BluetoothHeadset(productName.toString())
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDevice.BluetoothHeadset(productName.toString())
        AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioDevice.BluetoothHeadset(productName.toString())
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> AudioDevice.BluetoothHeadset(productName.toString())
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDevice.WiredHeadset()
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> AudioDevice.WiredHeadset()
        AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDevice.WiredHeadset()
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.Earpiece()
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.Speakerphone()
        else -> null
    }
}
