/*
 * Answers the Flutter "pc_kontrol/website" channel: "openDownloads" opens a fixed downloads page
 * in a browser and replies true once the intent starts. Any other method name gets notImplemented.
 */
package dev.dallaren.pc_kontrol

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class WebsiteLinks(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "pc_kontrol/website")

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method != "openDownloads") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                // CATEGORY_BROWSABLE limits the match to activities that accept browser links;
                // both caught exceptions reply "browser_unavailable", and other exceptions are not
                // caught.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/#indir"))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
                result.success(true)
            } catch (_: ActivityNotFoundException) {
                result.error("browser_unavailable", "No browser available", null)
            } catch (_: SecurityException) {
                result.error("browser_unavailable", "Browser could not be opened", null)
            }
        }
    }

    /**
     * Removing the handler stops the channel from calling into this activity.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
    }
}
