/*
 * Checks the website channel. openDownloads answers true and starts a browsable VIEW intent for
 * the downloads page. Once Robolectric is made to check that an activity resolves, the same call
 * answers browser_unavailable, and an unknown method answers notImplemented.
 */
package dev.dallaren.pc_kontrol

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebsiteLinksTest : Dart() {
  @Test fun openDownloadsStartsTheBrowser() {
    start()
    assertEquals(true, call("pc_kontrol/website", "openDownloads").value)
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://downloads.example/#indir", intent.dataString)
    assertEquals(setOf(Intent.CATEGORY_BROWSABLE), intent.categories)
  }

  @Test fun noBrowserAndUnknownMethodsAreReported() {
    start()
    shadowOf(activity.application).checkActivities(true)
    assertEquals("browser_unavailable", call("pc_kontrol/website", "openDownloads").kind)
    assertEquals("notImplemented", call("pc_kontrol/website", "openHome").kind)
  }
}
