/*
 * Starts the activity, sends one call on each of eleven method channels and checks the kind of
 * each reply. It then pauses, stops and destroys the activity and checks that every one of those
 * calls now answers notImplemented, as a channel with no handler does.
 */
package dev.dallaren.pc_kontrol

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MainActivityTest : Dart() {
  private val calls = listOf(
    Triple("dev.dallaren/control_sounds", "play", emptyMap<String, Any>()),
    Triple("dev.dallaren/profile_photo", "pick", null),
    Triple("pcontrol/file_source", "read", emptyMap<String, Any>()),
    Triple("pcontrol/file_target", "write", emptyMap<String, Any>()),
    Triple("dev.dallaren/bluetooth", "permissionStatus", null),
    Triple("dev.dallaren/google_identity", "signIn", emptyMap<String, Any>()),
    Triple("dev.dallaren/display", "focus", emptyMap<String, Any>()),
    Triple("pc_kontrol/website", "openDownloads", null),
    Triple("pcontrol/game_feedback", "activate", null),
    Triple("pcontrol/file_wifi", "probeIpv4", emptyMap<String, Any>()),
    Triple("pcontrol/file_tunnel", "open", emptyMap<String, Any>()),
  )

  @Test fun everyChannelHasItsHelperUntilDestroy() {
    start()
    // Starting the activity must turn off the WebRTC plugin's audio session management, since
    // AudioSwitchManager starts with it enabled.
    assertFalse(AudioSwitchManager.isAudioSessionManagementEnabled())
    val kinds = calls.map { (channel, method, arguments) -> send(channel, method, arguments).kind }
    // Kinds match the calls in order; the pick's is null because its reply waits on the system
    // picker, which this test never answers.
    assertEquals(listOf("ok", null, "invalid", "target_unavailable", "ok", "invalid", "invalid", "ok", "ok", "ok", "invalid"), kinds)
    controller.pause().stop().destroy()
    for ((channel, method, arguments) in calls) assertEquals("notImplemented", send(channel, method, arguments).kind)
  }
}
