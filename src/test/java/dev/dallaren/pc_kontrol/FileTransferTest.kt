/*
 * Tests the file source and target channels on Robolectric's external storage through an installed
 * documents provider. The source side picks a document with the system picker and hands back an
 * id, name and size. It then serves reads of at most the requested size until an empty chunk
 * arrives, and close releases it. The target side picks a folder tree and writes chunks into a
 * pcontrol-receive- stage file in the cache directory. Commit publishes that stage into the
 * folder, while abort discards it. A stage that cannot be deleted becomes a pending cleanup debt,
 * which refuses new targets until a retry succeeds.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import dev.dallaren.stubs.ExternalStorageDocuments
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class FileTransferTest : Dart() {
  private val source = "pcontrol/file_source"
  private val target = "pcontrol/file_target"
  private val storage get() = Environment.getExternalStorageDirectory()
  /**
   * The tree uri of primary storage's Download folder, as the folder picker grants it.
   */
  private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")

  /** Installs the external-storage documents provider, as the device has it. */
  @Before fun install() {
    // Registering the provider under its authority lets the app's content resolver reach it for
    // these document uris.
    Robolectric.buildContentProvider(ExternalStorageDocuments::class.java).create(ExternalStorageDocuments.AUTHORITY)
    File(storage, "Download").mkdirs()
  }

  private fun pickSource(bytes: ByteArray): Map<*, *> {
    File(storage, "Download/rapor.bin").writeBytes(bytes)
    val reply = send(source, "pick")
    // The document uri of the file just written, which the picker hands back.
    val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Frapor.bin")
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK, uri).action)
    // The pick reply waits for the picker result, so it is awaited only after answering.
    return await(reply).value as Map<*, *>
  }

  private fun choose(name: String, granted: Uri = tree): Reply {
    val reply = send(target, "choose", mapOf("name" to name))
    // A choose that is answered at once, for example when it is refused, never starts the folder
    // picker, so only a pending reply gets a tree.
    if (reply.kind == null) assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(Activity.RESULT_OK, granted).action)
    return await(reply)
  }

  private fun stages() = activity.cacheDir.listFiles()!!.filter { it.name.startsWith("pcontrol-receive-") }

  @Test fun pickedFileIsReadInChunksAndClosed() {
    start()
    val bytes = Random.nextBytes(150_000)
    val picked = pickSource(bytes)
    assertEquals(listOf("rapor.bin", 150_000L), listOf(picked["name"], picked["size"]))
    val id = picked["id"]
    // Reads until an empty chunk, which marks the end of the file.
    val read = generateSequence { call(source, "read", mapOf("id" to id, "max" to 65536)).value as ByteArray }
      .takeWhile { it.isNotEmpty() }.toList()
    // 150000 bytes read in 65536-byte chunks give two full chunks and 150000 − 131072 = 18928.
    assertEquals(listOf(65536, 65536, 18928), read.map { it.size })
    assertArrayEquals(bytes, read.reduce(ByteArray::plus))
    assertEquals(true, call(source, "close", mapOf("id" to id)).value)
    // A second close still answers true, but a read after close fails with source_failed.
    assertEquals(true, call(source, "close", mapOf("id" to id)).value)
    assertEquals("source_failed", call(source, "read", mapOf("id" to id, "max" to 10)).kind)
  }

  @Test fun sourceRefusesSecondPicksWrongIdsAndMalformedCalls() {
    start()
    val reply = send(source, "pick")
    // A cancelled pick answers ok with null and leaves the source free for the next pick.
    answer(Activity.RESULT_CANCELED, null)
    assertEquals(listOf("ok", null), listOf(reply.kind, reply.value))
    pickSource(byteArrayOf(1))
    // While a picked file is open, a second pick answers busy.
    assertEquals("busy", call(source, "pick").kind)
    // A well-formed id that matches nothing fails as source_failed, whereas a zero max, an
    // upper-case id or a missing id is invalid.
    assertEquals("source_failed", call(source, "read", mapOf("id" to "a".repeat(48), "max" to 10)).kind)
    for (arguments in listOf(mapOf("id" to "a".repeat(48), "max" to 0), mapOf("id" to "A".repeat(48), "max" to 10), mapOf("max" to 10))) {
      assertEquals("invalid", call(source, "read", arguments).kind)
    }
  }

  @Test fun receivedFileIsPublishedIntoTheChosenFolder() {
    start()
    val id = (choose("gelen.bin").value as Map<*, *>)["id"]
    val chunks = listOf(Random.nextBytes(65536), Random.nextBytes(100))
    for (chunk in chunks) assertEquals(true, call(target, "write", mapOf("id" to id, "bytes" to chunk)).value)
    assertEquals(true, call(target, "commit", mapOf("id" to id)).value)
    assertArrayEquals(chunks[0] + chunks[1], File(storage, "Download/gelen.bin").readBytes())
    // Until the committed transfer is aborted, a new choose is refused.
    assertEquals("target_unavailable", choose("other.bin").kind)
    // Aborting after commit answers true, keeps the published file and removes the stage.
    assertEquals(true, call(target, "abort", mapOf("id" to id)).value)
    assertTrue(File(storage, "Download/gelen.bin").exists())
    assertEquals(emptyList<File>(), stages())
    assertEquals("ok", choose("next.bin").kind)
  }

  @Test fun abortBeforeCommitLeavesNothingAndBadTargetsAreRefused() {
    start()
    val id = (choose("yarım.bin").value as Map<*, *>)["id"]
    call(target, "write", mapOf("id" to id, "bytes" to byteArrayOf(1, 2)))
    // The first write has created exactly one stage file in the cache.
    assertEquals(1, stages().size)
    assertEquals("target_unavailable", call(target, "write", mapOf("id" to "b".repeat(48), "bytes" to byteArrayOf(1))).kind)
    assertEquals(true, call(target, "abort", mapOf("id" to id)).value)
    assertEquals(emptyList<File>(), stages())
    assertEquals(false, File(storage, "Download/yarım.bin").exists())
    // Names containing a slash, the dot names, and a 256-character name are all refused.
    for (name in listOf("a/b", ".", "..", "x".repeat(256))) assertEquals("target_unavailable", choose(name).kind)
    // A tree on a volume other than primary is refused.
    assertEquals("target_unavailable", choose("a.bin", Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")).kind)
  }

  @Test fun undeletableStageBecomesADebtThatBlocksChoosingUntilRetried() {
    start()
    choose("borç.bin")
    // The stage file turns into a folder with content, which cannot be deleted.
    val stage = stages().single()
    stage.delete()
    File(stage, "kilit").also { stage.mkdirs() }.writeText("x")
    controller.pause().stop().destroy()
    // Disposal hands the cleanup to the debts on the picker's worker.
    until(5) { FileCleanupDebts.pending() }
    assertTrue(FileCleanupDebts.pending())
    start()
    // A pending debt refuses a choose even in a new activity, so the debts are kept outside the
    // activity.
    assertEquals("target_unavailable", choose("yeni.bin").kind)
    // A refused abort runs after the retries queued so far on the picker's single worker, so they failed first.
    assertEquals("target_unavailable", call(target, "abort", mapOf("id" to "c".repeat(48))).kind)
    assertTrue(FileCleanupDebts.pending())
    // With the folder gone, the next retry can delete the stage.
    stage.deleteRecursively()
    // The refused choose queues another retry, which now succeeds.
    choose("yeni.bin")
    // Waits for the queued retry to clear the debt before a choose is accepted again.
    until(5) { !FileCleanupDebts.pending() }
    assertEquals("ok", choose("yeni.bin").kind)
  }
}
