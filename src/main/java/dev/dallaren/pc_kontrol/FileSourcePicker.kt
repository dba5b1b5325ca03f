/*
 * Lets Dart pick one local document and then read it in chunks by a random ID. A "pick" call
 * starts the system document picker and is parked in pending until the host forwards the activity
 * result to handle. handle then checks the name, type and size on the worker thread, stores the
 * open stream and answers with the ID, name and size. Reads and closes run on the same single
 * worker thread, so they are handled one at a time in the order they arrive. The busy flag allows
 * one source at a time, from pick until close or failure. dispose detaches the channel and closes
 * the stream on the worker.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.system.Os
import android.system.OsConstants
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Lets the user pick a local content:// document and hands Dart a random
// source ID plus the display name and byte count; Dart then reads the file in
// chunks through that ID and closes it.
class FileSourcePicker(private val activity: Activity, messenger: BinaryMessenger) {
  private val channel = MethodChannel(messenger, "pcontrol/file_source")
  private val worker = Executors.newSingleThreadExecutor()
  private val disposed = AtomicBoolean(false)
  private val busy = AtomicBoolean(false)
  /**
   * Holds the "pick" caller's result until handle answers it, or until dispose fails it.
   */
  private var pending: MethodChannel.Result? = null
  private var input: ParcelFileDescriptor.AutoCloseInputStream? = null
  private var sourceId: String? = null
  /**
   * Remembers the last closed ID so that a repeated close of the same source still answers true.
   */
  private var lastClosedId: String? = null

  init {
    channel.setMethodCallHandler(::onCall)
  }

  private fun onCall(call: MethodCall, result: MethodChannel.Result) {
    if (disposed.get()) {
      result.error("closed", "File source closed", null)
      return
    }
    if (call.method == "pick") {
      // busy is cleared again only by close, a cancelled or failed pick, or a failed picker
      // launch; a failing read leaves it set.
      if (!busy.compareAndSet(false, true)) {
        result.error("busy", "File source in use", null)
        return
      }
      pending = result
      try {
        activity.startActivityForResult(
          Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          REQUEST,
        )
      } catch (_: Exception) {
        pending = null
        busy.set(false)
        result.error("unavailable", "File picker unavailable", null)
      }
      return
    }
    val id = (call.arguments as? Map<*, *>)?.get("id") as? String
    // IDs must be exactly 48 lowercase hex characters, which is the format of the 24 random bytes
    // made in handle.
    if (id == null || !id.matches(Regex("[a-f0-9]{48}")) || (call.method != "read" && call.method != "close")) {
      result.error("invalid", "Invalid source command", null)
      return
    }
    val maximum = (call.arguments as? Map<*, *>)?.get("max") as? Int
    if (call.method == "read") {
      // A read takes exactly the keys id and max, with max from 1 to 65536; any extra key fails
      // the size check.
      if ((call.arguments as Map<*, *>).size != 2 || maximum == null || maximum !in 1..65536) {
        result.error("invalid", "Invalid source command", null)
        return
      }
    }
    if (call.method == "close" && (call.arguments as Map<*, *>).size != 1) {
      result.error("invalid", "Invalid source command", null)
      return
    }
    // The single-thread executor queues this work behind the setup in handle, so a read cannot see
    // a half-stored source.
    worker.execute {
      try {
        if (call.method == "close" && id == lastClosedId) {
          reply(result, true)
          return@execute
        }
        // A wrong ID, a missing stream or a disposed picker throws here, and the catch reports
        // source_failed.
        check(sourceId == id && input != null && !disposed.get())
        if (call.method == "close") {
          input!!.close()
          input = null
          sourceId = null
          lastClosedId = id
          busy.set(false)
          reply(result, true)
        } else {
          val buffer = ByteArray(maximum!!)
          // read may return fewer than max bytes; for example, with 1000 bytes left and max 65536
          // it returns 1000 bytes, and the next call returns -1, which becomes an empty array.
          val count = input!!.read(buffer)
          check(!disposed.get())
          reply(result, if (count < 0) ByteArray(0) else buffer.copyOf(count))
        }
      } catch (_: Exception) {
        error(result)
      }
    }
  }

  fun handle(request: Int, code: Int, data: Intent?): Boolean {
    if (request != REQUEST) return false
    // When no pick is waiting, the result is still consumed because it carries this class's
    // request code.
    val result = pending ?: return true
    pending = null
    val uri = data?.data
    // A cancelled picker is a success with a null value, not an error.
    if (code != Activity.RESULT_OK || uri == null) {
      busy.set(false)
      result.success(null)
      return true
    }
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
      busy.set(false)
      error(result)
      return true
    }
    worker.execute {
      var descriptor: ParcelFileDescriptor? = null
      try {
        check(!disposed.get())
        val name = activity.contentResolver.query(
          uri,
          arrayOf(OpenableColumns.DISPLAY_NAME),
          null,
          null,
          null,
        )?.use { cursor ->
          if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        // Reject a missing, blank or overly long filename.
        require(name != null && name.isNotBlank() && name.length <= 255)
        val source = activity.contentResolver.openFileDescriptor(uri, "r")
          ?: throw IllegalStateException("source_unavailable")
        descriptor = source
        val stat = Os.fstat(source.fileDescriptor)
        // Only regular files are accepted, with a size from 0 up to, but not including, 2^53
        // bytes.
        require(OsConstants.S_ISREG(stat.st_mode) && stat.st_size in 0L until (1L shl 53))
        check(!disposed.get())
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        val id = bytes.joinToString("") { "%02x".format(it) }
        input = ParcelFileDescriptor.AutoCloseInputStream(descriptor)
        // The stream now owns the descriptor; clearing it keeps the catch below from closing it.
        descriptor = null
        sourceId = id
        reply(result, mapOf("id" to id, "name" to name, "size" to stat.st_size))
      } catch (_: Exception) {
        try {
          descriptor?.close()
        } catch (_: Throwable) {
        }
        // A failed pick frees the source so that the user can pick again.
        busy.set(false)
        error(result)
      }
    }
    return true
  }

  private fun reply(result: MethodChannel.Result, value: Any?) {
    // Replies go back on the UI thread and are dropped once the picker is disposed.
    activity.runOnUiThread {
      if (!disposed.get()) result.success(value)
    }
  }

  private fun error(result: MethodChannel.Result) {
    activity.runOnUiThread {
      if (!disposed.get()) {
        result.error("source_failed", "File source unavailable", null)
      }
    }
  }

  fun dispose() {
    if (!disposed.compareAndSet(false, true)) return
    channel.setMethodCallHandler(null)
    pending?.error("closed", "File source closed", null)
    pending = null
    // Closing runs on the worker so it comes after any queued read; shutdown still lets queued
    // tasks finish.
    worker.execute {
      try {
        input?.close()
      } catch (_: Throwable) {
      }
      input = null
      sourceId = null
    }
    worker.shutdown()
  }

  companion object {
    /**
     * The host activity must forward results that carry this request code to handle.
     */
    const val REQUEST = 7212
  }
}
