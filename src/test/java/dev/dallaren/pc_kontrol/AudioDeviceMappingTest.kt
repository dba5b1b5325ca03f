/*
 * Checks the audioswitch extension that turns a platform AudioDeviceInfo into an audio device
 * kind. Bluetooth SCO, A2DP and LE types become a Bluetooth headset named by the product name.
 * Wired and USB headsets become a wired headset, and the built-in earpiece and speaker map to
 * their own kinds. HDMI maps to no device at all. Robolectric's builder makes an AudioDeviceInfo
 * of a chosen type.
 */
package dev.dallaren.pc_kontrol

import android.media.AudioDeviceInfo
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.scanners.toTwilioAudioDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioDeviceMappingTest {
  private fun info(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
  private fun map(type: Int) = info(type).toTwilioAudioDevice()

  @Test fun eachDeviceTypeMapsToItsAudioDevice() {
    for (type in listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER)) {
      val device = map(type)
      assertEquals(AudioDevice.BluetoothHeadset::class.java, device?.javaClass)
      // The expected name comes from a freshly built info, so the check relies on the builder
      // giving the same product name for the same type.
      assertEquals(info(type).productName.toString(), device?.name)
    }
    for (type in listOf(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET)) {
      assertEquals(AudioDevice.WiredHeadset::class.java, map(type)?.javaClass)
    }
    assertEquals(AudioDevice.Earpiece::class.java, map(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)?.javaClass)
    assertEquals(AudioDevice.Speakerphone::class.java, map(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)?.javaClass)
    // An unmapped type yields null, not a fallback device.
    assertEquals(null, map(AudioDeviceInfo.TYPE_HDMI))
  }
}
