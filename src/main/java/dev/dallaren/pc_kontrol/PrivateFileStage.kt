/*
 * Stages incoming file bytes in a temporary .part file inside a given private directory, then
 * hands out a single reader once the content is complete. A stage is created, written in chunks,
 * sealed once the total matches the expected size, opened once for publication, and closed at the
 * end, which deletes the file. Every method is synchronized on the instance. A failed write or a
 * close marks the stage aborted, so later writes, seals and opens fail.
 */
package dev.dallaren.pc_kontrol

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

internal class PrivateFileStage private constructor(
    private val file: File,
    private var output: FileOutputStream?,
) {
    private var bytes = 0L
    private var sealed = false
    private var aborted = false
    private var reader: InputStream? = null

    @Synchronized
    fun write(chunk: ByteArray) {
        check(!sealed && !aborted && output != null)
        require(chunk.isNotEmpty() && chunk.size <= 64 * 1024)
        // Keeps the running total within 2^53 - 1.
        check(bytes <= 9_007_199_254_740_991L - chunk.size)
        try {
            output!!.write(chunk)
            bytes += chunk.size
        } catch (failure: Exception) {
            aborted = true
            throw failure
        }
    }

    @Synchronized
    fun seal(expectedSize: Long) {
        // A size mismatch throws without sealing, and a repeated seal with the same size returns
        // early.
        check(!aborted && expectedSize == bytes)
        if (sealed) return
        val stream = checkNotNull(output)
        stream.flush()
        // The data is synced to the device before the stream is closed.
        stream.fd.sync()
        stream.close()
        output = null
        sealed = true
    }

    @Synchronized
    fun openForPublication(): InputStream {
        check(sealed && !aborted && reader == null)
        return FileInputStream(file).also { reader = it }
    }

    @Synchronized
    fun close() {
        aborted = true
        reader?.close()
        reader = null
        output?.close()
        output = null
        // If the file cannot be deleted, close throws after the streams have already been closed.
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("stage_cleanup_pending")
        }
    }

    companion object {
        fun create(privateDirectory: File): PrivateFileStage {
            require(privateDirectory.isDirectory)
            val file = File.createTempFile(
                "pcontrol-receive-",
                ".part",
                privateDirectory
            )
            return try {
                PrivateFileStage(file, FileOutputStream(file))
            } catch (failure: Exception) {
                // If the output stream cannot be opened, the temp file is removed; a failed delete
                // is raised as StageCreationCleanupPending carrying the original failure.
                if (!file.delete()) {
                    throw StageCreationCleanupPending(file, failure)
                }
                throw failure
            }
        }
    }
}
