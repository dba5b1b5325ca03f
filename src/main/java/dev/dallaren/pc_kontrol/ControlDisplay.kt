/*
 * Lets Flutter screens claim the display through "focus" calls that carry an owner id. Focusing
 * sets the owner, with optional sensor landscape, and hides the system bars. Only the current
 * owner can release the claim. apply always sets keep-screen-on and derives orientation and bars
 * from this state, while pause clears only keep-screen-on, so apply must run again to restore it.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class ControlDisplay(
  private val activity: Activity,
  messenger: BinaryMessenger
) {
  private val channel = MethodChannel(messenger, "dev.dallaren/display")
  private var owner: String? = null
  private var landscape = false

  init {
    channel.setMethodCallHandler { call, result ->
      val id = call.argument<String>("owner")
      val focused = call.argument<Boolean>("focused")
      // Rejects any method other than "focus", missing arguments and ids longer than 80
      // characters.
      if (call.method != "focus" || id == null || id.length > 80 || focused == null) {
        result.error("invalid", "Invalid display request", null)
        return@setMethodCallHandler
      }
      if (focused) {
        owner = id
        landscape = call.argument<Boolean>("landscape") == true
      } else if (owner == id) {
        owner = null
        landscape = false
      }
      apply()
      result.success(null)
    }
  }

  fun pause() {
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  fun apply() {
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    val target = if (landscape) {
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // Compared first so that an unchanged orientation is not requested again.
    if (activity.requestedOrientation != target) {
      activity.requestedOrientation = target
    }
    // The safe call skips the bar handling when the window has no insets controller.
    activity.window.insetsController?.apply {
      if (owner != null) {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsets.Type.systemBars())
      } else show(WindowInsets.Type.systemBars())
    }
  }

  fun dispose() {
    channel.setMethodCallHandler(null)
    owner = null
    landscape = false
    // apply re-adds keep-screen-on, so pause must follow it for the flag to end up cleared.
    apply()
    pause()
  }
}
