/*
 * Drives MainActivity through Robolectric the way the Flutter host does: created, resumed and with
 * its window focused. It then posts one method call to each of the host's channels from the Dart
 * side and prints each reply as a value, an error code or not implemented. Replies that arrive
 * later, such as the sign-in, are delivered only when the main looper is idled at the end. The
 * activity is then paused, stopped and destroyed, so its teardown runs as well.
 */
package dev.dallaren.pc_kontrol

import android.content.Context
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Starts the app as the Flutter host does (created, resumed, window focused), sends a few calls as
 * the Dart side would and prints each reply, then destroys the activity. Run: see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun run() {
    // A device without the framework's credential service, so sign-in reaches the provider that the
    // manifest names.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    // Focus is given after setup because some calls, such as game feedback, are answered only
    // while the resumed window has focus.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
    // Each printed line carries its channel and method, so the output can be matched to the calls
    // below, which are sent in this order.
    fun send(channel: String, method: String, arguments: Any?) =
      messenger.send(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) = println("$channel $method -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
          println("$channel $method -> error $errorCode: $errorMessage")
        override fun notImplemented() = println("$channel $method -> not implemented")
      })
    send("dev.dallaren/display", "focus", mapOf("owner" to "game", "focused" to true, "landscape" to true))
    send("pcontrol/game_feedback", "activate", mapOf("token" to 1))
    send("pcontrol/game_feedback", "pulse", mapOf("token" to 1, "power" to 200, "milliseconds" to 40))
    send("dev.dallaren/control_sounds", "play", mapOf("sound" to "mouse_soft", "volume" to 0.5))
    send("dev.dallaren/bluetooth", "permissionStatus", null)
    send("pcontrol/file_wifi", "probeIpv4", mapOf("local" to "192.168.1.20", "peer" to "192.168.1.30"))
    send("pc_kontrol/website", "openDownloads", null)
    send("dev.dallaren/google_identity", "signIn",
      mapOf("clientId" to "1234-start.apps.googleusercontent.com", "nonce" to "start-nonce-0123456789abcdef0123"))
    // Runs the posted main-thread work so that replies answered asynchronously come through before
    // the activity is torn down.
    shadowOf(Looper.getMainLooper()).idle()
    controller.pause().stop().destroy()
  }
}
