/*
 * Exception for a staged file that could not be deleted; retry deletes it again, throwing while it
 * remains.
 */
package dev.dallaren.pc_kontrol

import java.io.File

class StageCreationCleanupPending(
    private val file: File,
    cause: Exception,
) : Exception("stage_cleanup_pending", cause) {
    fun retry() {
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("stage_cleanup_pending")
        }
    }
}
