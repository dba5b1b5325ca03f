/*
 * Tests the game feedback channel, where a token claims the vibrator. Activate takes over only for
 * a newer token, and only the active token may pulse, quiet or deactivate. With amplitude control,
 * a pulse plays one step of the given length at amplitude power/255 with game usage. Without it,
 * the length is scaled by power instead. Out-of-range values, wrong types or extra keys answer
 * false. So does any call while the activity is paused or its window is unfocused.
 */
package dev.dallaren.pc_kontrol

import android.media.AudioAttributes
import android.os.VibrationAttributes
import android.os.VibratorManager
import android.os.vibrator.StepSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

class GameRumbleTest : Dart() {
  private val vibrator get() = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

  private fun rumble(method: String, token: Any?, vararg more: Pair<String, Any?>) =
    call("pcontrol/game_feedback", method, mapOf("token" to token, *more)).value

  private fun pulse(token: Int, power: Int, milliseconds: Int) =
    rumble("pulse", token, "power" to power, "milliseconds" to milliseconds)

  @Test fun activeTokenRumblesUntilANewerTokenTakesOver() {
    start()
    vibrator.setHasAmplitudeControl(true)
    assertEquals(true, rumble("activate", 1))
    assertEquals(true, pulse(1, 128, 100))
    assertEquals(100L, vibrator.milliseconds)
    // The vibrator shadow records effect segments in a static list, which is read here by
    // reflection.
    val segment = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")[0] as StepSegment
    assertEquals(128 / 255f, segment.amplitude, 0.001f)
    assertEquals(AudioAttributes.USAGE_GAME, (vibrator.vibrationAttributesFromLastVibration as VibrationAttributes).originalAudioUsage)
    assertEquals(true, rumble("activate", 2))
    assertEquals(false, pulse(1, 128, 100))
    // An older token cannot reactivate once a newer one has taken over.
    assertEquals(false, rumble("activate", 1))
    assertEquals(true, rumble("quiet", 2))
    assertTrue(vibrator.isCancelled)
    assertEquals(true, rumble("deactivate", 2))
    // After deactivate, even the active token's pulse answers false.
    assertEquals(false, pulse(2, 128, 100))
  }

  @Test fun withoutAmplitudeControlPowerScalesTheLength() {
    start()
    vibrator.setHasAmplitudeControl(false)
    rumble("activate", 1)
    pulse(1, 128, 100)
    // Without amplitude control, power 128 shortens 100 ms to 50 ms (100 × 128 / 255 ≈ 50.2);
    // power 1 still gives 1 ms rather than 0.
    assertEquals(50L, vibrator.milliseconds)
    pulse(1, 1, 100)
    assertEquals(1L, vibrator.milliseconds)
  }

  @Test fun outOfRangeAndMalformedCallsAnswerFalse() {
    start()
    rumble("activate", 1)
    // Power must lie in 1..255 and length in 1..150 ms; these four pairs each sit just outside.
    for ((power, milliseconds) in listOf(0 to 10, 256 to 10, 10 to 0, 10 to 151)) assertEquals(false, pulse(1, power, milliseconds))
    assertEquals(false, call("pcontrol/game_feedback", "pulse", null).value)
    // A token sent as a string is refused, not converted.
    assertEquals(false, rumble("pulse", "1", "power" to 10, "milliseconds" to 10))
    // quiet takes only the token, so an extra key fails it.
    assertEquals(false, rumble("quiet", 1, "power" to 10))
  }

  @Test fun rumbleNeedsTheResumedFocusedWindow() {
    start()
    rumble("activate", 1)
    controller.pause()
    // A pulse from the still-active token fails while the activity is paused.
    assertEquals(false, pulse(1, 10, 10))
    controller.resume()
    controller.windowFocusChanged(false)
    // An unfocused window refuses activation; once focus returns, a newer token activates.
    assertEquals(false, rumble("activate", 2))
    controller.windowFocusChanged(true)
    assertEquals(true, rumble("activate", 3))
  }
}
