/*
 * Serves as the base for the host tests. It launches MainActivity through Robolectric, sends
 * method calls on the engine's binary messenger as Dart would, and captures each answer in a
 * Reply. Answers may come on the main looper or from worker threads. Waiting therefore means
 * idling the looper in a loop until the Reply has a kind. After each test, the activity is
 * destroyed if the test left it alive.
 */
package dev.dallaren.pc_kontrol

import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** One answer of the host, as the Dart side receives it: "ok" with a value, an error code, or "notImplemented". */
class Reply : MethodChannel.Result {
  /**
   * Volatile because answers can be set on other threads; success writes kind last, so a reader
   * that sees "ok" also sees the value.
   */
  @Volatile var kind: String? = null
  @Volatile var value: Any? = null
  override fun success(result: Any?) { value = result; kind = "ok" }
  /**
   * Only the error code is kept, since the tests compare just that.
   */
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { kind = errorCode }
  override fun notImplemented() { kind = "notImplemented" }
}

/** Starts MainActivity as the Flutter host does and talks to its channels as the Dart side. */
@RunWith(RobolectricTestRunner::class)
abstract class Dart {
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()

  fun start() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
  }

  /**
   * Skips tests that never called start() or that destroyed the activity themselves.
   */
  @After fun stop() { if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy() }

  fun send(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, method, arguments, it) }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper, as the platform thread would, until the condition holds; fails after the given seconds. */
  fun until(seconds: Int = 10, condition: () -> Boolean) {
    // The deadline is computed once; the condition is checked before each idle, so a condition
    // that already holds returns at once.
    val end = System.currentTimeMillis() + seconds * 1000L
    // The short sleep gives worker threads time to post their answers between looper runs.
    while (!condition()) { assertTrue("not within $seconds s", System.currentTimeMillis() < end); idle(); Thread.sleep(5) }
  }

  /** Runs the main looper until the reply arrives. */
  fun await(reply: Reply): Reply = reply.also { until { reply.kind != null } }

  /** Answers the activity that the app started for a result, as the system picker does; returns its intent. */
  fun answer(code: Int, uri: Uri?): Intent {
    val started = shadowOf(activity).nextStartedActivityForResult
    // The result intent carries the given uri as its data; a null uri gives an intent without
    // data.
    shadowOf(activity).receiveResult(started.intent, code, Intent().setData(uri))
    return started.intent
  }

  fun call(channel: String, method: String, arguments: Any? = null) = await(send(channel, method, arguments))
}
