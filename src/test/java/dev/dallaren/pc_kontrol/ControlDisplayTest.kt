/*
 * Tests the display channel, where a named owner claims focus. A focused owner asking for
 * landscape gets sensor-landscape orientation and hidden system bars. Unfocusing returns the
 * orientation to unspecified and shows the bars again. Calls from other owners or with bad
 * arguments leave the display as it was. The keep-screen-on flag follows the activity's resume and
 * pause rather than the focus calls.
 */
package dev.dallaren.pc_kontrol

import android.content.pm.ActivityInfo
import android.view.InsetsController
import android.view.WindowInsets
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test

class ControlDisplayTest : Dart() {
  /**
   * Returns only the reply kind, since these calls answer either ok or invalid.
   */
  private fun focus(owner: String?, focused: Boolean, landscape: Boolean = false) =
    call("dev.dallaren/display", "focus", mapOf("owner" to owner, "focused" to focused, "landscape" to landscape)).kind

  /** Orientation, whether the system bars are hidden, and whether the screen is kept on. */
  private fun state(): List<Any> = listOf(
    activity.requestedOrientation,
    (activity.window.insetsController as InsetsController).requestedVisibleTypes and WindowInsets.Type.systemBars() == 0,
    activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0,
  )

  @Test fun focusedOwnerTakesLandscapeAndFullScreenUntilItUnfocuses() {
    start()
    assertEquals("ok", focus("game", true, landscape = true))
    assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true, true), state())
    assertEquals("ok", focus("game", false))
    assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false, true), state())
  }

  @Test fun otherOwnersAndBadRequestsLeaveTheDisplayAlone() {
    start()
    focus("game", true, landscape = true)
    val focused = state()
    // An owner that holds no focus can unfocus; the call answers ok but changes nothing.
    assertEquals("ok", focus("menu", false))
    assertEquals("invalid", focus(null, false))
    // An 81-character owner is refused as invalid.
    assertEquals("invalid", focus("x".repeat(81), true))
    assertEquals(focused, state())
  }

  @Test fun pauseReleasesTheScreenAndResumeKeepsItOnAgain() {
    start()
    controller.pause()
    assertEquals(false, state()[2])
    controller.resume()
    assertEquals(true, state()[2])
  }
}
