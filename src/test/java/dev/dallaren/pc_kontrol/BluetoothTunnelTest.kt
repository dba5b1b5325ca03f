/*
 * Tests the Bluetooth channel: asking for the runtime permission, turning the radio on, and the
 * tunnel. The tunnel opens a loopback TCP port and relays it to an RFCOMM socket on a bonded
 * computer. A local client must first send the session nonce as one line. Bytes then flow both
 * ways until one of these happens: a close with the same nonce, a pause, a wrong nonce, or no
 * client arriving in time. Robolectric's shadow socket plays the computer's end: outputStreamSink
 * reads what the app wrote, and inputStreamFeeder supplies what it reads.
 */
package dev.dallaren.pc_kontrol

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.provider.Settings
import java.net.Socket
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

class BluetoothTunnelTest : Dart() {
  private val channel = "dev.dallaren/bluetooth"
  private val address = "00:11:22:AA:BB:CC"
  /**
   * A 48-character session value; the one-character "x" is refused as invalid.
   */
  private val nonce = "c0ffee".repeat(8)
  /**
   * A getter, since activity exists only after start().
   */
  private val adapter get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter

  /** Grants the permission and turns the radio on. */
  private fun grant() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
  }

  /** The paired computer's end of the RFCOMM link that the app opens. */
  private fun computer() = shadowOf(adapter.getRemoteDevice(address)
    .createRfcommSocketToServiceRecord(UUID.fromString("51f05b94-f5e2-43dc-9a1a-ef9b86352291")))

  /**
   * Succeeding tests bond the upper-case address, so sending it lower-cased shows that open
   * matches addresses regardless of case.
   */
  private fun open(session: String = nonce) = call(channel, "open", mapOf("address" to address.lowercase(), "session" to session))

  private fun bond() = shadowOf(adapter.getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED)

  /** Starts with the permission granted and the computer bonded, and opens a tunnel; returns its port. */
  private fun tunnel(): Int {
    start()
    grant()
    bond()
    // The reply map carries the loopback port that a client must connect to.
    return (open().value as Map<*, *>)["port"] as Int
  }

  /** Waits until an open is accepted again (Robolectric hands out one socket a test, so it then fails as closed). */
  private fun openOnceFree() = until(15) { open().kind != "busy" }

  /**
   * The nonce line is written at once, since the relay starts only after it; the five-second
   * timeout keeps a stalled read from hanging the test.
   */
  private fun client(port: Int, line: String = nonce) =
    Socket("127.0.0.1", port).apply { soTimeout = 5000; getOutputStream().write("$line\n".toByteArray()) }

  @Test fun permissionIsAskedOnceAndTheRadioTurnedOn() {
    start()
    assertEquals("requestable", call(channel, "permissionStatus").value)
    assertEquals("permission", call(channel, "enable").kind)
    // The request stays pending until the permission result arrives, so a second ask in the
    // meantime answers busy.
    val asked = send(channel, "permission")
    assertEquals("busy", call(channel, "permission").kind)
    grant()
    // Result 0 is PackageManager.PERMISSION_GRANTED, delivered on the request code the app itself
    // used.
    activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(0))
    assertEquals(true, asked.value)
    assertEquals("granted", call(channel, "permissionStatus").value)
    shadowOf(adapter).setEnabled(false)
    // With the radio off, enable starts the system enable request; the radio is switched on before
    // that request is answered, so the app finds it on.
    val enabling = send(channel, "enable")
    shadowOf(adapter).setEnabled(true)
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, answer(Activity.RESULT_OK, null).action)
    assertEquals(true, enabling.value)
    // Once the radio is on, enable answers true directly without starting a request.
    assertEquals(true, call(channel, "enable").value)
  }

  @Test fun deniedPermissionLeadsToSettingsAndNoAdapterIsUnavailable() {
    start()
    val asked = send(channel, "permission")
    // -1 is PERMISSION_DENIED; after a denial the status becomes settings, and permissionSettings
    // opens this app's details screen.
    activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(-1))
    assertEquals(false, asked.value)
    assertEquals("settings", call(channel, "permissionStatus").value)
    assertEquals(listOf("ok", null), call(channel, "permissionSettings").let { listOf(it.kind, it.value) })
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + activity.packageName), listOf(settings.action, settings.dataString))
    grant()
    // Without adapter support, enable fails as unavailable even when the permission is granted.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("unavailable", call(channel, "enable").kind)
  }

  @Test fun tunnelRelaysBothWaysUntilClosed() {
    val port = tunnel()
    val client = client(port)
    val computer = computer()
    for (message in listOf("ping", "again")) {
      client.getOutputStream().write(message.toByteArray())
      assertEquals(message, String(computer.outputStreamSink.readNBytes(message.length)))
      computer.inputStreamFeeder.write("re:$message".toByteArray())
      assertEquals("re:$message", String(client.getInputStream().readNBytes(message.length + 3)))
    }
    // A close with a different session leaves the tunnel up, and data from the computer still
    // reaches the client afterwards.
    assertEquals("ok", call(channel, "close", mapOf("session" to "0".repeat(48))).kind)
    computer.inputStreamFeeder.write("still".toByteArray())
    assertEquals("still", String(client.getInputStream().readNBytes(5)))
    call(channel, "close", mapOf("session" to nonce))
    // After the matching close, the client's stream ends.
    assertEquals(-1, client.getInputStream().read())
  }

  @Test fun openRefusesBadRequestsAndAWrongNonceEndsTheSession() {
    start()
    grant()
    // A truncated address is refused as invalid.
    assertEquals("invalid", call(channel, "open", mapOf("address" to "00:11", "session" to nonce)).kind)
    assertEquals("invalid", open("x").kind)
    // An unbonded computer gives pair_required; once bonded, a radio that is off gives
    // unavailable.
    assertEquals("pair_required", open().kind)
    bond()
    shadowOf(adapter).setEnabled(false)
    assertEquals("unavailable", open().kind)
    shadowOf(adapter).setEnabled(true)
    val port = (open().value as Map<*, *>)["port"] as Int
    // Only one session at a time: a second open while one is waiting answers busy.
    assertEquals("busy", open().kind)
    // A client whose first line is not the nonce has its connection ended, and this ends the
    // session, which openOnceFree then waits to see.
    assertEquals(-1, client(port, "f".repeat(48)).getInputStream().read())
    openOnceFree()
  }

  @Test fun pauseEndsTheSession() {
    val client = client(tunnel())
    // One byte through the relay first: closing a socket whose nonce is still unread resets it instead of ending it.
    client.getOutputStream().write(1)
    assertEquals(1, computer().outputStreamSink.read())
    // Pausing the activity closes the tunnel, so the client reads end of stream.
    controller.pause()
    assertEquals(-1, client.getInputStream().read())
  }

  @Test fun sessionEndsWhenNoClientComesWithin8Seconds() {
    tunnel()
    // No client connects after the open, so the session ends on its own; the time until open is
    // accepted again must fall between 7.5 and 12 seconds.
    val started = System.currentTimeMillis()
    openOnceFree()
    assert(System.currentTimeMillis() - started in 7_500..12_000)
  }
}
