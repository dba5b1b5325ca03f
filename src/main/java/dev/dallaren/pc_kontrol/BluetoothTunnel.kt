package dev.dallaren.pc_kontrol

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BluetoothTunnel(
  private val activity: Activity,
  messenger: BinaryMessenger
) {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Each session occupies two threads: one for run and the Bluetooth-to-local copy, and one for
   * the local-to-Bluetooth copy.
   */
  private val workers = Executors.newFixedThreadPool(3)
  private val channel = MethodChannel(messenger, "dev.dallaren/bluetooth")
  private val permissionRequestCode = 8642
  private val enableRequestCode = 8643
  /**
   * Remembers that the permission dialog was shown, because shouldShowRequestPermissionRationale
   * is false both before the first request and after a permanent denial.
   */
  private val permissionState = activity.getPreferences(Context.MODE_PRIVATE)
  private val permissionAskedKey = "pcontrol.bluetooth.permissionAsked"
  private val service = UUID.fromString("51f05b94-f5e2-43dc-9a1a-ef9b86352291")
  /**
   * While this is non-null, a system dialog is pending and repeated calls get "busy".
   */
  private var permissionReply: MethodChannel.Result? = null
  private var enableReply: MethodChannel.Result? = null
  private var disposed = false
  /**
   * The active session. While it is non-null, "open" answers busy, and it is cleared only by that
   * same session's close.
   */
  @Volatile private var current: Session? = null

  private inner class Session(
    val nonce: String,
    private val result: MethodChannel.Result
  ) {
    /**
     * Set once by close. retain checks it under the resources lock, so a socket created after
     * close is closed instead of leaking.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Guarantees the Flutter result is answered once: success with the port, or the error from
     * close.
     */
    val replied = AtomicBoolean(false)
    private val resources = ArrayList<Closeable>()

    /**
     * Either records the resource for close or, if the session is already closed, closes it and
     * throws, which aborts run.
     */
    private fun <T : Closeable> retain(resource: T): T {
      synchronized(resources) {
        if (closed.get()) {
          resource.close()
          throw IOException("closed")
        }
        resources.add(resource)
      }
      return resource
    }

    fun run(device: BluetoothDevice) {
      try {
        val bluetooth = retain(device.createRfcommSocketToServiceRecord(service))
        // Blocks. A close from another thread closes this socket, which makes connect throw and
        // run end.
        bluetooth.connect()
        // Port 0 asks for an ephemeral port, the backlog is 1, and only loopback clients can reach
        // it.
        val server = retain(ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        // accept gives up after 8 s, and the timeout exception tears the session down.
        server.soTimeout = 8_000
        // The reply is posted to the main thread. Skipping it when closed or superseded keeps a
        // stale session from answering.
        main.post {
          if (!closed.get() && current === this && replied.compareAndSet(false, true)) {
            result.success(mapOf("session" to nonce, "port" to server.localPort))
          }
        }
        val local = retain(server.accept())
        // Closing the listener after the first client stops any second client from connecting. It
        // stays in resources, and closing it again is a no-op.
        server.close()
        // The 2 s timeout bounds how long the nonce handshake may stall.
        local.soTimeout = 2_000
        local.tcpNoDelay = true
        val input = local.getInputStream()
        // The local client has to send the session nonce before any data is relayed.
        val expected = (nonce + "\n").toByteArray(Charsets.US_ASCII)
        val received = ByteArray(expected.size)
        // Reading byte by byte consumes nothing past the newline, so the first relayed byte stays
        // in the stream.
        for (index in received.indices) {
          val value = input.read()
          if (value < 0) throw IOException("closed")
          received[index] = value.toByte()
        }
        // A constant-time comparison. Any mismatch closes the session.
        if (!MessageDigest.isEqual(expected, received)) throw IOException("nonce")
        // Once the handshake passes, the timeout is removed so the relay can stay idle
        // indefinitely.
        local.soTimeout = 0
        // When either copy ends, close shuts both sockets, which unblocks the copy running on the
        // other thread.
        workers.execute {
          try {
            input.copyTo(bluetooth.getOutputStream(), 4096)
          } catch (_: Exception) {
          } finally {
            close()
          }
        }
        bluetooth.getInputStream().copyTo(local.getOutputStream(), 4096)
      } catch (_: Exception) {
      } finally {
        close()
      }
    }

    fun close() {
      // Makes close idempotent across the worker threads and the main thread.
      if (!closed.compareAndSet(false, true)) return
      // The list is copied under the lock and closed outside it, so retain never waits on a slow
      // close.
      val copy = synchronized(resources) {
        resources.toList().also { resources.clear() }
      }
      copy.forEach { resource ->
        try {
          resource.close()
        } catch (_: Exception) {
        }
      }
      // Answers with an error only if no port was sent, for example when connect failed.
      val finish = {
        if (current === this) current = null
        if (replied.compareAndSet(false, true)) result.error("closed", "Bluetooth bağlantısı tamamlanamadı.", null)
      }
      // Runs the finishing step on the main thread, either directly or by posting it.
      if (Looper.myLooper() == Looper.getMainLooper()) finish() else main.post(finish)
    }
  }

  init {
    channel.setMethodCallHandler { call, result ->
      if (disposed) {
        result.error("closed", "Bluetooth kapatıldı.", null)
        return@setMethodCallHandler
      }
      when (call.method) {
        "permission" -> {
          if (permission()) {
            result.success(true)
          } else if (permissionReply != null) {
            result.error("busy", "İzin isteği sürüyor.", null)
          } else {
            permissionReply = result
            // The answer arrives later through handlePermission.
            activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), permissionRequestCode)
          }
        }
        "permissionStatus" -> {
          result.success(
            when {
              permission() -> "granted"
              // "settings" means the user was asked before and the rationale is now false, so the
              // system will not show the dialog again.
              permissionState.getBoolean(permissionAskedKey, false) &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) -> "settings"
              else -> "requestable"
            }
          )
        }
        "permissionSettings" -> {
          try {
            activity.startActivity(Intent(
              Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", activity.packageName, null)
            ))
            result.success(null)
          } catch (_: Exception) {
            result.error("unavailable", "Uygulama ayarları açılamadı.", null)
          }
        }
        "enable" -> {
          if (!permission()) {
            result.error("permission", "Bluetooth izni gerekli.", null)
          } else if (enableReply != null) {
            result.error("busy", "Bluetooth açma isteği sürüyor.", null)
          } else {
            try {
              val radio = adapter()
              if (radio == null) {
                result.error("unavailable", "Bluetooth donanımı bulunamadı.", null)
              } else if (radio.isEnabled) {
                result.success(true)
              } else {
                enableReply = result
                // The answer arrives later through handleEnable.
                activity.startActivityForResult(
                  Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                  enableRequestCode
                )
              }
            } catch (_: Exception) {
              // Clearing the pending reply keeps a failed launch from leaving later enable calls
              // stuck at busy.
              enableReply = null
              result.error("unavailable", "Bluetooth açma isteği başlatılamadı.", null)
            }
          }
        }
        "open" -> {
          // Uppercased because checkBluetoothAddress accepts only uppercase hex digits.
          val address = call.argument<String>("address")?.uppercase(Locale.ROOT)
          val nonce = call.argument<String>("session")
          if (
            address == null ||
            !BluetoothAdapter.checkBluetoothAddress(address) ||
            nonce == null ||
            !Regex("^[a-f0-9]{48}$").matches(nonce)
          ) {
            result.error("invalid", "Geçersiz Bluetooth isteği.", null)
            return@setMethodCallHandler
          }
          if (!permission()) {
            result.error("permission", "Bluetooth izni gerekli.", null)
            return@setMethodCallHandler
          }
          if (current != null) {
            result.error("busy", "Bluetooth bağlantısı sürüyor.", null)
            return@setMethodCallHandler
          }
          try {
            val radio = adapter()
            if (radio == null || !radio.isEnabled) {
              result.error("unavailable", "Bluetooth radyosu açık değil.", null)
              return@setMethodCallHandler
            }
            val device = radio.getRemoteDevice(address)
            // Only already-bonded devices are accepted. No pairing is started here.
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
              result.error("pair_required", "Önce sistem ayarlarında bilgisayarla eşleştirin.", null)
              return@setMethodCallHandler
            }
            val session = Session(nonce, result)
            current = session
            // Watchdog: if no reply has gone out within 15 s, the session is closed and the call
            // fails. After a success it does nothing.
            main.postDelayed({ if (!session.replied.get()) session.close() }, 15_000)
            workers.execute { session.run(device) }
          } catch (_: Exception) {
            result.error("unavailable", "Bluetooth açılamadı.", null)
          }
        }
        "close" -> {
          val session = call.argument<String>("session")
          // The nonce must match, so a close for an older session cannot end a newer one. The call
          // succeeds either way.
          current?.let { if (it.nonce == session) it.close() }
          result.success(null)
        }
        else -> result.notImplemented()
      }
    }
  }

  fun pause() {
    current?.close()
  }

  fun dispose() {
    // Set first so that calls arriving during teardown are rejected.
    disposed = true
    pause()
    permissionReply?.error("closed", "Bluetooth kapatıldı.", null)
    permissionReply = null
    enableReply?.error("closed", "Bluetooth kapatıldı.", null)
    enableReply = null
    channel.setMethodCallHandler(null)
    // Interrupts the relay threads. The sockets were already closed by pause.
    workers.shutdownNow()
  }

  private fun permission() =
    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  fun handlePermission(code: Int): Boolean {
    if (code != permissionRequestCode) return false
    // Recorded so that permissionStatus can later report "settings".
    permissionState.edit().putBoolean(permissionAskedKey, true).apply()
    // Replies with the live permission check rather than the dialog's result arrays.
    permissionReply?.success(permission())
    permissionReply = null
    return true
  }

  fun handleEnable(code: Int, resultCode: Int): Boolean {
    if (code != enableRequestCode) return false
    val reply = enableReply
    enableReply = null
    val enabled = try {
      // The reply is true only when the radio is actually on afterwards. Any exception counts as
      // false.
      !disposed && resultCode == Activity.RESULT_OK && permission() && adapter()?.isEnabled == true
    } catch (_: Exception) {
      false
    }
    reply?.success(enabled)
    return true
  }

  private fun adapter() =
    (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
