/*
 * Lets Dart drive the default vibrator through "pcontrol/game_feedback". Each call carries an
 * integer token and goes to GameRumblePolicy, whose Output plays one-shot effects on that
 * vibrator. Bad arguments give false, not an error, and the host passes foreground changes to the
 * policy.
 */
package dev.dallaren.pc_kontrol

import android.content.Context
import android.media.AudioAttributes
import android.os.VibrationEffect
import android.os.VibratorManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

internal class GameRumble(
    context: Context,
    messenger: BinaryMessenger,
) {
    /**
     * This is null when the VibratorManager service is missing; available() then reports false.
     */
    private val vibrator =
        context
            .getSystemService(VibratorManager::class.java)
            ?.defaultVibrator
    private val channel =
        MethodChannel(messenger, "pcontrol/game_feedback")
    private val policy = GameRumblePolicy(
        object : GameRumblePolicy.Output {
            override fun available(): Boolean = vibrator?.hasVibrator() == true

            override fun play(
                power: Int,
                milliseconds: Int,
            ) {
                // error() throws IllegalStateException if play is reached without a vibrator.
                val output = vibrator ?: error("vibrator_unavailable")
                val effect =
                    if (output.hasAmplitudeControl()) {
                        VibrationEffect.createOneShot(
                            milliseconds.toLong(),
                            power,
                        )
                    } else {
                        VibrationEffect.createOneShot(
                            (milliseconds.toLong() * power / 255L)
                                .coerceAtLeast(1),
                            VibrationEffect.DEFAULT_AMPLITUDE,
                        )
                    }
                // The vibration is tagged as game sonification through its audio attributes.
                output.vibrate(
                    effect,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(
                            AudioAttributes.CONTENT_TYPE_SONIFICATION,
                        )
                        .build(),
                )
            }

            override fun cancel() {
                vibrator?.cancel()
            }
        },
    )
    init {
        channel.setMethodCallHandler { call, result ->
            val arguments = call.arguments as? Map<*, *>
            // A missing map or token gives false before the method name is checked.
            if (arguments == null) return@setMethodCallHandler result.success(false)
            val token = arguments["token"] as? Int
            if (token == null) return@setMethodCallHandler result.success(false)
            when (call.method) {
                "activate" -> result.success(
                    arguments.size == 1 && policy.activate(token),
                )
                "pulse" -> {
                    val power = arguments["power"] as? Int
                    val milliseconds =
                        arguments["milliseconds"] as? Int
                    result.success(
                        arguments.size == 3 &&
                            power != null &&
                            milliseconds != null &&
                            policy.pulse(token, power, milliseconds),
                    )
                }
                "quiet" -> result.success(
                    arguments.size == 1 && policy.quiet(token),
                )
                "deactivate" -> result.success(
                    arguments.size == 1 && policy.deactivate(token),
                )
                else -> result.notImplemented()
            }
        }
    }

    fun setForeground(value: Boolean) = policy.setForeground(value)

    /**
     * The policy is told to leave the foreground before the handler is detached.
     */
    fun dispose() {
        policy.setForeground(false)
        channel.setMethodCallHandler(null)
    }
}
