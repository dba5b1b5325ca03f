package dev.dallaren.pc_kontrol

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

// Low-latency local playback for the user's own control sounds. Each sound is
// played as AudioAttributes.USAGE_ASSISTANCE_SONIFICATION, the usage of UI
// feedback sounds. SoundPool keeps samples decoded in memory, so playing stays
// off the path of every input event.
class ControlSounds(private val context: Context, messenger: BinaryMessenger) {

  private val pool: SoundPool = SoundPool.Builder()
    .setMaxStreams(2)
    .setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    .build()

  private val samples = mutableMapOf<String, Int>()
  private val loaded = mutableSetOf<Int>()

  init {
    // SoundPool.load returns before decoding ends, so a sample becomes playable only once this
    // listener reports status 0 for its ID.
    pool.setOnLoadCompleteListener { _, id, status ->
      if (status == 0) loaded += id
    }
    for (name in listOf("mouse_soft", "mouse_crisp", "keyboard_soft", "keyboard_mechanical")) {
      try {
        context.assets.openFd("sounds/$name.wav").use { fd ->
          samples[name] = pool.load(fd, 1)
        }
      } catch (_: Exception) {
        // A sample that fails to load is simply not available for playing.
      }
    }
  }

  private val channel = MethodChannel(messenger, "dev.dallaren/control_sounds")
  var foreground = false
  private val streams = ArrayDeque<Int>()

  init {
    channel.setMethodCallHandler { call, result ->
      if (call.method != "play") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      // Missing arguments, an unknown key, a missing name, or a volume that is NaN, infinite or
      // outside 0..1 all answer false rather than an error; an absent volume means 1.0.
      val arguments = call.arguments as? Map<*, *>
      val name = arguments?.get("sound") as? String
      val volume = if (arguments?.containsKey("volume") == true) {
        (arguments["volume"] as? Number)?.toDouble()
      } else {
        1.0
      }
      if (
        arguments == null ||
          arguments.keys.any { it != "sound" && it != "volume" } ||
          name == null ||
          volume == null ||
          !volume.isFinite() ||
          volume !in 0.0..1.0
      ) {
        result.success(false)
        return@setMethodCallHandler
      }
      val id = samples[name]
      if (id == null) {
        result.success(false)
        return@setMethodCallHandler
      }
      // Read the device's live ringer mode for each event instead of caching
      // its previous state.
      val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (!foreground || volume == 0.0 || audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
        // Deliberately successful: a muted or backgrounded sound is not a
        // failure.
        result.success(true)
        return@setMethodCallHandler
      }
      // A sample that exists but has not finished decoding answers false.
      if (id !in loaded) {
        result.success(false)
        return@setMethodCallHandler
      }
      // Volume is scaled onto both channels: 1.0 plays at 0.35, 0.5 at 0.175.
      val scaled = (volume * 0.35).toFloat()
      val streamId = pool.play(id, scaled, scaled, 1, 0, 1f)
      // SoundPool.play returns 0 on failure, and that ID is never tracked.
      if (streamId != 0) {
        // Keep at most two streams alive; the oldest one is stopped first.
        if (streams.size == 2) pool.stop(streams.removeFirst())
        streams.addLast(streamId)
      }
      result.success(streamId != 0)
    }
  }

  /**
   * Later play calls answer true without sound until foreground is set back to true.
   */
  fun pause() {
    foreground = false
    for (stream in streams) pool.stop(stream)
    streams.clear()
  }

  fun dispose() {
    pause()
    // The handler goes before the pool is released, so no later play reaches a released pool.
    channel.setMethodCallHandler(null)
    pool.release()
    loaded.clear()
    samples.clear()
  }
}
