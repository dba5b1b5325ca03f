/*
 * Serves a Flutter "pick" call by launching the system image picker, then turns the chosen image
 * into a square JPEG returned as bytes. A call stores its Result in pending, and the host activity
 * must forward its activity results to handle. handle checks the result and passes decoding to a
 * single background thread. That thread reads the stream, decodes a scaled software sRGB bitmap,
 * draws its centered square onto a white PhotoPolicy.SIDE canvas and compresses it. It posts
 * success or error back on the UI thread only while the same Result is still pending; dispose sets
 * disposed, fails any open request, closes the stream being read and stops the thread.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

class ProfilePhotoPicker(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(
        messenger,
        "dev.dallaren/profile_photo",
    )
    /**
     * A single thread, so decodes run one at a time; shutdownNow in dispose interrupts it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val disposed = AtomicBoolean(false)
    /**
     * Holds the stream currently being read so dispose can close it from another thread and end a
     * blocked read.
     */
    private val activeInput = AtomicReference<InputStream?>()
    /**
     * At most one request is open at a time; this stays non-null from pick until an answer is
     * sent.
     */
    private var pending: MethodChannel.Result? = null

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method != "pick") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            // A second pick is refused rather than replacing pending, which would leave the first
            // Result never answered.
            if (pending != null) {
                result.error("busy", "Photo picker already open", null)
                return@setMethodCallHandler
            }
            pending = result
            try {
                // API 33 and later use the system photo picker; older versions fall back to the
                // document picker, where CATEGORY_OPENABLE asks for items that can be opened as a
                // stream.
                val intent = if (Build.VERSION.SDK_INT >= 33) {
                    Intent(MediaStore.ACTION_PICK_IMAGES)
                } else {
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                }
                intent.type = "image/*"
                activity.startActivityForResult(intent, REQUEST)
            } catch (_: Exception) {
                // Clearing pending here keeps later picks from being rejected as busy after a
                // failed launch.
                pending = null
                result.error("unavailable", "Photo picker unavailable", null)
            }
        }
    }

    /**
     * Returns true for every result with REQUEST, even when nothing is pending, and false for any
     * other request code.
     */
    fun handle(request: Int, code: Int, data: Intent?): Boolean {
        if (request != REQUEST) return false
        val handler = pending ?: return true
        val uri = data?.data
        // A cancelled pick or a missing uri completes with null, not an error.
        if (code != Activity.RESULT_OK || uri == null) {
            pending = null
            handler.success(null)
            return true
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            pending = null
            handler.error("invalid", "Unsupported image source", null)
            return true
        }
        executor.execute {
            var input: InputStream? = null
            var source: Bitmap? = null
            var output: Bitmap? = null
            try {
                input = activity.contentResolver.openInputStream(uri)
                    ?: throw IllegalArgumentException("image_unavailable")
                activeInput.set(input)
                val bytes = try {
                    // Checked after publishing input: if dispose ran before the set, it could not
                    // see this stream, so it is closed here.
                    if (disposed.get()) {
                        input.close()
                        throw IllegalStateException("picker_closed")
                    }
                    PhotoPolicy.readBounded(input)
                } finally {
                    // compareAndSet clears the slot only if it still holds this stream, so a value
                    // set by dispose is not overwritten.
                    activeInput.compareAndSet(input, null)
                }
                ensureDecodeActive()
                val imageSource = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                // The header callback runs before pixels are decoded, so the bitmap comes out
                // already scaled to decodeSize's width and height.
                source = ImageDecoder.decodeBitmap(imageSource) {
                        decoder, info, _ ->
                    val size = PhotoPolicy.decodeSize(
                        info.size.width,
                        info.size.height,
                    )
                    decoder.setTargetSize(size[0], size[1])
                    // Force a software bitmap; default decodes may be HARDWARE.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetColorSpace(ColorSpace.get(
                        ColorSpace.Named.SRGB,
                    ))
                    // Partial frames must never be exported as avatars.
                    decoder.setOnPartialImageListener {
                        false
                    }
                }
                ensureDecodeActive()
                val rendered = Bitmap.createBitmap(
                    PhotoPolicy.SIDE,
                    PhotoPolicy.SIDE,
                    Bitmap.Config.ARGB_8888,
                )
                // Kept in output so the catch block can recycle it if drawing or compressing
                // fails.
                output = rendered
                // Centered square crop of the decoded image.
                val side = min(source.width, source.height)
                val left = (source.width - side) / 2
                val top = (source.height - side) / 2
                val canvas = Canvas(rendered)
                // JPEG has no alpha, so transparent pixels are drawn over white instead of black.
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(
                    source,
                    Rect(
                        left,
                        top,
                        left + side,
                        top + side,
                    ),
                    Rect(
                        0,
                        0,
                        PhotoPolicy.SIDE,
                        PhotoPolicy.SIDE,
                    ),
                    Paint(
                        Paint.ANTI_ALIAS_FLAG or
                            Paint.FILTER_BITMAP_FLAG,
                    ),
                )
                val jpeg = ByteArrayOutputStream().use {
                    // A failed compress makes require throw, which ends in the error reply.
                    require(
                        rendered.compress(
                            Bitmap.CompressFormat.JPEG,
                            85,
                            it,
                        ),
                    )
                    it.toByteArray()
                }
                rendered.recycle()
                // Set to null after recycling so the catch block does not recycle them a second
                // time.
                output = null
                source.recycle()
                source = null
                // Output larger than MAX_OUTPUT is reported as an unreadable image.
                require(jpeg.size <= PhotoPolicy.MAX_OUTPUT)
                activity.runOnUiThread {
                    // After dispose, or once pending no longer holds this handler, the bytes are
                    // dropped without a reply.
                    if (!disposed.get() && pending === handler) {
                        pending = null
                        handler.success(jpeg)
                    }
                }
            } catch (_: Throwable) {
                output?.recycle()
                source?.recycle()
                activity.runOnUiThread {
                    if (pending === handler) {
                        pending = null
                        handler.error(
                            "invalid",
                            "Image could not be read",
                            null,
                        )
                    }
                }
            }
        }
        return true
    }

    fun dispose() {
        // compareAndSet lets the teardown run only once.
        if (!disposed.compareAndSet(false, true)) return
        channel.setMethodCallHandler(null)
        pending?.error("closed", "Picker closed", null)
        pending = null
        // Closing makes a read in progress fail; any exception from close is ignored.
        runCatching { activeInput.getAndSet(null)?.close() }
        // shutdownNow interrupts the worker, which ensureDecodeActive sees at its next check.
        executor.shutdownNow()
    }

    private fun ensureDecodeActive() {
        // A failed check throws, so the worker stops at the next stage and reaches its catch block.
        check(!disposed.get() && !Thread.currentThread().isInterrupted)
    }

    companion object {
        /**
         * Request code matched in handle to tell this picker's result apart from other activity
         * results.
         */
        const val REQUEST = 7211
    }
}
