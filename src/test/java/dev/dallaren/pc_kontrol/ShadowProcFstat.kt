/*
 * Robolectric's fstat is replaced so that a descriptor's type and size come from the host file it
 * refers to. The descriptor's int is read by reflection and looked up under /proc/self/fd.
 */
package dev.dallaren.pc_kontrol

import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.util.ReflectionHelpers

/** Completes the host: Robolectric's fstat reports mode 0 and size 0; this one reads the descriptor's file. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowProcFstat : ShadowLinux() {
  @Implementation
  override fun fstat(fd: FileDescriptor): StructStat {
    // Needs a host with /proc; the entry is a link to the open file, and readAttributes follows
    // it.
    val path = Paths.get("/proc/self/fd/" + ReflectionHelpers.getField<Int>(fd, "fd"))
    val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
    // Anything other than a regular file or directory gets no type bits.
    val type = if (attributes.isRegularFile) OsConstants.S_IFREG else if (attributes.isDirectory) OsConstants.S_IFDIR else 0
    // The mode ORs the file type with fixed permission bits; the link count is 1, the block size
    // 4096, and ids and times are zero.
    return StructStat(0, 0, type or 0x1a4, 1, 0, 0, 0, attributes.size(), 0, 0, 0, 4096, 0)
  }
}
