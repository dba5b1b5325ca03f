/*
 * Tests the control sounds channel. It reaches the activity's ControlSounds object, its SoundPool
 * and the shadow's playback log by reflection. Four named samples are loaded at start. A play
 * answers false until SoundPool reports that sample decoded, and after that it plays at a scaled
 * volume. Unknown names, extra arguments, and volumes that are out of range or NaN all answer
 * false. A zero volume, a silent ringer or a paused activity answer true without any playback.
 */
package dev.dallaren.pc_kontrol

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.util.ReflectionHelpers.getField

class ControlSoundsTest : Dart() {
  /**
   * These field names must match the private fields of MainActivity and ControlSounds, or
   * reflection fails at runtime.
   */
  private val sounds get() = getField<ControlSounds>(activity, "sounds")
  private val pool get() = getField<SoundPool>(sounds, "pool")
  private val played get() = getField<List<ShadowSoundPool.Playback>>(shadowOf(pool), "playedSounds")

  private fun play(vararg arguments: Pair<String, Any?>) = call("dev.dallaren/control_sounds", "play", mapOf(*arguments)).value

  /** Reports every sample decoded, as the device does once SoundPool has loaded it. */
  private fun decoded() {
    val listener = getField<SoundPool.OnLoadCompleteListener>(shadowOf(pool), "listener")
    // Status 0 reports success to the listener, once for every sample id.
    for (id in getField<Map<String, Int>>(sounds, "samples").values) listener.onLoadComplete(pool, id, 0)
  }

  @Test fun decodedSamplePlaysAtScaledVolume() {
    start()
    assertEquals(setOf("mouse_soft", "mouse_crisp", "keyboard_soft", "keyboard_mechanical"), getField<Map<String, Int>>(sounds, "samples").keys)
    assertEquals(false, play("sound" to "mouse_soft", "volume" to 0.5))
    decoded()
    assertEquals(true, play("sound" to "mouse_soft", "volume" to 0.5))
    // A requested 0.5 plays at 0.175 on both sides, so the request is scaled by 0.35 (0.5 × 0.35 =
    // 0.175).
    assertEquals(0.175f, played.single().leftVolume, 0.0001f)
    assertEquals(0.175f, played.single().rightVolume, 0.0001f)
    // A play without a volume argument still goes through, so the volume has a default.
    play("sound" to "keyboard_soft")
    play("sound" to "mouse_crisp")
    // After three plays only two stream ids remain tracked, so older streams are dropped from the
    // queue.
    assertEquals(2, getField<ArrayDeque<Int>>(sounds, "streams").size)
  }

  @Test fun badRequestsAnswerFalse() {
    start()
    decoded()
    assertEquals(false, play("sound" to "bell"))
    // An unknown extra key fails the whole call, even with a valid sound.
    assertEquals(false, play("sound" to "mouse_soft", "pitch" to 1))
    assertEquals(false, play("sound" to "mouse_soft", "volume" to 1.5))
    assertEquals(false, play("sound" to "mouse_soft", "volume" to Double.NaN))
    assertEquals(0, played.size)
  }

  @Test fun pausedSilentOrMutedPlaysAnswerTrueWithoutSound() {
    start()
    decoded()
    // Zero volume answers true but plays nothing.
    assertEquals(true, play("sound" to "mouse_soft", "volume" to 0.0))
    (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
    assertEquals(true, play("sound" to "mouse_soft"))
    // The ringer is set back to normal after the pause, so the pause alone keeps the last play
    // silent.
    controller.pause()
    (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_NORMAL
    assertEquals(true, play("sound" to "mouse_soft"))
    assertEquals(0, played.size)
  }
}
