/*
 * Lets Dart pick a folder on primary external storage, stream bytes into a private staging file,
 * then publish them as a new document or discard them. "choose" starts the system tree picker, and
 * handle turns its result into a stage and a random session id. After that, "write", "commit" and
 * "abort" run on one worker thread and are matched against that id. The occupied flag holds one
 * selection from choose until abort, and the operation flag admits one worker task at a time.
 * Failed cleanups go to FileCleanupDebts, and choose is refused while any of them are pending.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FileTargetPicker(private val activity: Activity, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "pcontrol/file_target")
    /**
     * A single thread runs the handle setup and every write, commit and abort in the order they
     * are submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val disposed = AtomicBoolean(false)
    /**
     * Cleared on cancel, on a failed start or on a successful abort; a commit leaves it set, so a
     * new choose needs an abort first.
     */
    private val occupied = AtomicBoolean(false)
    /**
     * A call that arrives while a task holds this gets an error at once instead of waiting in the
     * queue.
     */
    private val operation = AtomicBoolean(false)
    private var pending: MethodChannel.Result? = null
    private var selectedName: String? = null
    private var stage: PrivateFileStage? = null
    private var document: Uri? = null
    private var tree: Uri? = null
    private var id: String? = null
    /**
     * A repeated abort for a session that is already closed succeeds without touching any state.
     */
    private var lastClosed: String? = null
    private var received = 0L
    private var published = false

    init {
        // Retries cleanup left over from earlier instances before any call is served.
        worker.execute { FileCleanupDebts.retry() }
        channel.setMethodCallHandler { call, result ->
            if (disposed.get()) return@setMethodCallHandler error(result)
            val arguments = call.arguments as? Map<*, *>
            when (call.method) {
                "choose" -> {
                    if (FileCleanupDebts.pending()) {
                        worker.execute { FileCleanupDebts.retry() }
                        return@setMethodCallHandler error(result)
                    }
                    val name = arguments?.get("name") as? String
                    // The map must hold only the name, which must be non-blank, at most 255 chars
                    // and free of control chars, '/', '\\' and ':'; "a/b" or ".." is rejected.
                    if (arguments?.size != 1 || name == null || name.isBlank() || name.length > 255 || name.any { it < ' ' || it in "/\\:" } || name == "." || name == "..") return@setMethodCallHandler error(result)
                    if (!occupied.compareAndSet(false, true)) return@setMethodCallHandler error(result)
                    pending = result
                    selectedName = name
                    try {
                        activity.startActivityForResult(
                            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                            REQUEST,
                        )
                    } catch (_: Exception) {
                        pending = null
                        occupied.set(false)
                        error(result)
                    }
                }
                "write", "commit", "abort" -> {
                    val current = arguments?.get("id") as? String
                    val bytes = arguments?.get("bytes") as? ByteArray
                    // The id must be 48 lowercase hex chars, as handle produces. "write" takes
                    // exactly id and 1 to 65536 bytes, while "commit" and "abort" take only the
                    // id.
                    if (current == null || !Regex("[a-f0-9]{48}").matches(current) || call.method !in setOf("write", "commit", "abort") || (call.method == "write" && (arguments?.size != 2 || bytes == null || bytes.isEmpty() || bytes.size > 65536)) || (call.method != "write" && arguments?.size != 1)) return@setMethodCallHandler error(result)
                    if (!operation.compareAndSet(false, true)) return@setMethodCallHandler error(result)
                    worker.execute {
                        try {
                            if (call.method == "abort" && current == lastClosed) return@execute reply(result, true)
                            // The catch below turns a failed check into a channel error.
                            check(current == id && (stage != null || call.method == "abort") && !disposed.get())
                            when (call.method) {
                            "write" -> {
                                check(!published)
                                stage!!.write(bytes!!)
                                // Two writes of 65536 and 100 bytes leave 65636 here, which seal
                                // receives at commit.
                                received += bytes.size
                            }
                            "commit" -> {
                                // Once a failed commit has created a document, a second commit is
                                // refused, and only abort can delete that document.
                                check(!published && document == null)
                                stage!!.seal(received)
                                val parent = DocumentsContract.buildDocumentUriUsingTree(
                                    tree!!,
                                    DocumentsContract.getTreeDocumentId(tree!!),
                                )
                                document =
                                    DocumentsContract.createDocument(
                                        activity.contentResolver,
                                        parent,
                                        "application/octet-stream",
                                        selectedName!!,
                                    )
                                val created = checkNotNull(document)
                                check(created.authority == "com.android.externalstorage.documents")
                                activity.contentResolver.openOutputStream(created, "w")!!
                                    .use { output ->
                                        stage!!.openForPublication().use { input ->
                                            val buffer = ByteArray(65536)
                                            while (true) {
                                                // Disposal between chunks ends the copy through the
                                                // catch; published stays false, so cleanup deletes
                                                // the partial document.
                                                check(!disposed.get())
                                                val read = input.read(buffer)
                                                if (read < 0) break
                                                output.write(buffer, 0, read)
                                            }
                                        }
                                        output.flush()
                                    }
                                published = true
                            }
                            "abort" -> {
                                // If deleting or closing fails, cleanup throws before lastClosed
                                // and occupied change, so the caller gets an error and the id
                                // stays valid for another abort.
                                cleanup()
                                lastClosed = current
                                occupied.set(false)
                            }
                            }
                            reply(result, true)
                        } catch (_: Exception) {
                            error(result)
                        } finally {
                            operation.set(false)
                        }
                    }
                }
                else -> error(result)
            }
        }
    }

    /**
     * Returns true for this request code even with no pending choose, so the caller stops routing
     * that result.
     */
    fun handle(request: Int, code: Int, data: Intent?): Boolean {
        if (request != REQUEST) return false
        val response = pending ?: return true
        pending = null
        val granted = data?.data
        // A cancelled or empty pick answers null rather than an error and frees the selection.
        if (code != Activity.RESULT_OK || granted == null) {
            occupied.set(false)
            response.success(null)
            return true
        }
        // If a worker task is still running, the pick is refused and the selection released.
        if (!operation.compareAndSet(false, true)) {
            occupied.set(false)
            error(response)
            return true
        }
        worker.execute {
            try {
                // Accepts only content URIs from the external storage provider whose tree id
                // starts with "primary:".
                check(
                    !disposed.get() &&
                        granted.scheme == "content" &&
                        granted.authority == "com.android.externalstorage.documents" &&
                        DocumentsContract.getTreeDocumentId(granted).startsWith("primary:")
                )
                // If create throws, stage stays null, and the catch below releases occupied.
                stage = PrivateFileStage.create(activity.cacheDir)
                tree = granted
                received = 0
                document = null
                published = false
                // Each of 24 random bytes becomes two hex digits, so byte 0x0a gives "0a", for 48
                // chars in all.
                id = ByteArray(24).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it) }
                reply(response, mapOf("id" to id))
            } catch (e: Exception) {
                // A startup debt goes to the shared registry, which refuses choose until a retry
                // deletes the file; no id was given, so the selection is released.
                if (e is StageCreationCleanupPending) FileCleanupDebts.retain { e.retry() }
                // The selection stays held while a stage exists.
                if (stage == null) occupied.set(false)
                error(response)
            } finally {
                operation.set(false)
            }
        }
        return true
    }

    /**
     * Tries both the deletion and the close even if the first fails, keeps the first error and
     * rethrows it. id and tree are cleared only when both succeed.
     */
    private fun cleanup() {
        var cleanup: Exception? = null
        try {
            if (!published && document != null) {
                check(
                    DocumentsContract.deleteDocument(
                        activity.contentResolver,
                        document!!,
                    )
                )
                document = null
            }
        } catch (error: Exception) {
            cleanup = cleanup ?: error
        }
        try { stage?.close(); stage = null } catch (error: Exception) { cleanup = cleanup ?: error }
        cleanup?.let { throw it }
        id = null
        tree = null
    }

    private fun reply(result: MethodChannel.Result, value: Any?) {
        // Results arrive on the worker thread, so both helpers post the reply to the UI thread.
        activity.runOnUiThread { result.success(value) }
    }

    private fun error(result: MethodChannel.Result) {
        activity.runOnUiThread { result.error("target_unavailable", "File target unavailable", null) }
    }

    fun dispose() {
        // Setting disposed makes queued tasks fail their checks and stops a running copy loop at
        // its next chunk.
        if (!disposed.compareAndSet(false, true)) return
        channel.setMethodCallHandler(null)
        // A picker still open gets an error now; its later result finds pending null and is
        // ignored.
        pending?.let { error(it) }
        pending = null
        // The cleanup runs behind any queued task, goes through FileCleanupDebts.retain, then
        // pending debts are retried; shutdown still lets queued tasks finish.
        worker.execute { FileCleanupDebts.retain { cleanup() }; FileCleanupDebts.retry() }
        worker.shutdown()
    }

    companion object { const val REQUEST = 7213 }
}
