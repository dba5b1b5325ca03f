/*
 * Drives the profile photo channel: a pick launches the system image picker, the test answers it
 * with a content URI backed by bytes registered on Robolectric's content resolver, and then it
 * awaits the channel's reply. The main test checks that a 600×200 image becomes a 256×256 JPEG of
 * its centre square, and that a second pick during the first is refused as busy. The others check
 * cancelled, file, truncated, oversized, non-image and too-wide inputs, then PhotoPolicy's size
 * arithmetic and stream reading.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfilePhotoPickerTest : Dart() {
  private val channel = "dev.dallaren/profile_photo"

  /** A PNG of width × height, red, green and blue in thirds, the top half of the green third transparent. */
  private fun png(width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    for (x in 0 until width) for (y in 0 until height) {
      // x * 3 / width picks the third: for width 600, x 0–199 is red, 200–399 green (fully
      // transparent above height / 2) and 400–599 blue.
      image.setRGB(x, y, when (x * 3 / width) { 0 -> 0xFFFF0000.toInt(); 2 -> 0xFF0000FF.toInt(); else -> if (y < height / 2) 0 else 0xFF00FF00.toInt() })
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  /** Picks, and answers the picker as the system does with the given result. */
  private fun pick(code: Int = Activity.RESULT_OK, uri: Uri? = null, input: InputStream? = null): Reply {
    // Registered before answering, so the URI named by the picker result can be opened once the
    // result arrives.
    if (input != null) shadowOf(activity.contentResolver).registerInputStream(uri, input)
    val reply = send(channel, "pick")
    answer(code, uri)
    return await(reply)
  }

  /**
   * Masks off the alpha byte so only RGB is compared.
   */
  private fun pixel(jpeg: ByteArray, x: Int, y: Int) = ImageIO.read(ByteArrayInputStream(jpeg)).getRGB(x, y) and 0xFFFFFF

  /**
   * Each of the blue, green and red bytes (shifts 0, 8, 16) must lie within 39 of the expected
   * one, allowing for JPEG loss; e.g. 0x00F000 is near 0x00FF00, since 0xFF − 0xF0 = 15.
   */
  private fun near(expected: Int, actual: Int) =
    (0..16 step 8).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) < 40 }

  @Test fun pickedImageBecomesA256SquareJpegOfItsCentre() {
    start()
    val uri = Uri.parse("content://media/picker/0/1")
    val reply = send(channel, "pick")
    // The first reply is still pending, so this second pick is refused.
    assertEquals("busy", send(channel, "pick").kind)
    shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png(600, 200)))
    val intent = answer(Activity.RESULT_OK, uri)
    assertEquals(MediaStore.ACTION_PICK_IMAGES, intent.action)
    assertEquals("image/*", intent.type)
    val jpeg = await(reply).value as ByteArray
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
    assertTrue(jpeg.size <= 80000)
    val image = ImageIO.read(ByteArrayInputStream(jpeg))
    assertEquals(listOf(256, 256), listOf(image.width, image.height))
    // The centre crop is exactly the green third: its lower half stays green, its transparent
    // upper half comes out white, and both bottom corners are green, so no red or blue edge was
    // taken in.
    assertTrue(near(0x00FF00, pixel(jpeg, 128, 200)))
    assertTrue(near(0xFFFFFF, pixel(jpeg, 128, 50)))
    assertTrue(near(0x00FF00, pixel(jpeg, 5, 250)) && near(0x00FF00, pixel(jpeg, 250, 250)))
  }

  @Test fun cancelledOrUnreadablePicksAnswerNullOrInvalid() {
    start()
    assertEquals(listOf("ok", null), pick(Activity.RESULT_CANCELED).let { listOf(it.kind, it.value) })
    assertEquals("invalid", pick(uri = Uri.parse("file:///sdcard/a.png")).kind)
    val uri = Uri.parse("content://media/picker/0/2")
    assertEquals("invalid", pick(uri = uri, input = ByteArrayInputStream(byteArrayOf(1, 2, 3))).kind)
    // One byte over PhotoPolicy.MAX_INPUT answers invalid even though the bytes are never an image
    // check's concern.
    assertEquals("invalid", pick(uri = uri, input = ByteArrayInputStream(ByteArray(PhotoPolicy.MAX_INPUT + 1))).kind)
    assertEquals("invalid", pick(uri = uri, input = ByteArrayInputStream("not an image".toByteArray())).kind)
    // A width of 8193 is over what decodeSize accepts, as the failing 8193×1 case below shows.
    assertEquals("invalid", pick(uri = uri, input = ByteArrayInputStream(png(8193, 1))).kind)
    assertEquals("notImplemented", call(channel, "crop").kind)
  }

  @Test fun photoPolicyOnlyShrinksAndReadsPastEmptyReads() {
    // The long side is scaled down to 256, keeping the ratio (1024×512 gives 256×128); the short
    // side does not fall below 1 (8192×1 gives 256×1); an image already within 256 is left as it
    // is.
    assertArrayEquals(intArrayOf(256, 128), PhotoPolicy.decodeSize(1024, 512))
    assertArrayEquals(intArrayOf(256, 1), PhotoPolicy.decodeSize(8192, 1))
    assertArrayEquals(intArrayOf(100, 50), PhotoPolicy.decodeSize(100, 50))
    // A zero side, a side over 8192 and 5000×5000 all throw.
    for ((width, height) in listOf(0 to 1, 8193 to 1, 5000 to 5000)) {
      assertTrue(runCatching { PhotoPolicy.decodeSize(width, height) }.isFailure)
    }
    // A stream that answers every block read with zero bytes is read one byte at a time.
    val stalling = object : InputStream() {
      val data = ByteArrayInputStream(byteArrayOf(1, 2, 3, 4, 5))
      override fun read() = data.read()
      override fun read(b: ByteArray, off: Int, len: Int) = 0
    }
    assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), PhotoPolicy.readBounded(stalling))
  }
}
