/*
 * Hosts the Flutter UI and owns one instance of each native channel helper. All helpers are built
 * on the engine's binary messenger in configureFlutterEngine, and all are disposed, with their
 * fields set to null, in cleanUpFlutterEngine. Lifecycle callbacks forward resume, pause and focus
 * changes to the helpers that use them. Activity results and permission results are offered to the
 * helpers in turn until one of them claims the result. The resumed flag covers the case where the
 * engine is configured after onResume has already run.
 */
package dev.dallaren.pc_kontrol

import android.content.Intent
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var sounds: ControlSounds? = null
    private var photos: ProfilePhotoPicker? = null
    private var fileSource: FileSourcePicker? = null
    private var fileTarget: FileTargetPicker? = null
    private var bluetooth: BluetoothTunnel? = null
    private var googleIdentity: GoogleIdentity? = null
    private var display: ControlDisplay? = null
    private var website: WebsiteLinks? = null
    private var rumble: GameRumble? = null
    private var fileWifi: FileWifiRoutes? = null
    private var fileTunnel: FileWifiTunnel? = null
    /**
     * True between onResume and onPause; it is read when the engine is configured and on each
     * focus change.
     */
    private var resumed = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Called before super.configureFlutterEngine, which registers the plugins, so the setting
        // is already applied when they are registered.
        AudioSwitchManager.setAudioSessionManagementEnabled(
            false
        )
        super.configureFlutterEngine(flutterEngine)
        sounds = ControlSounds(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        photos = ProfilePhotoPicker(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        fileSource = FileSourcePicker(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        fileTarget = FileTargetPicker(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        bluetooth = BluetoothTunnel(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        googleIdentity = GoogleIdentity(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        display = ControlDisplay(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        website = WebsiteLinks(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        rumble = GameRumble(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        fileWifi = FileWifiRoutes(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        // FileWifiTunnel is given the FileWifiRoutes instance, so fileWifi must be created first;
        // the !! depends on that order.
        fileTunnel = FileWifiTunnel(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
            fileWifi!!
        )
        // If onResume ran before the engine was configured, the tunnel created just above would
        // otherwise miss its resume call.
        if (resumed) fileTunnel?.resume()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        fileTunnel?.resume()
        display?.apply()
        sounds?.foreground = true
        // Rumble counts as foreground only when the window also has focus; onWindowFocusChanged
        // updates this value later.
        rumble?.setForeground(hasWindowFocus())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus alone is not enough: a focused window while the activity is paused or finishing
        // still counts as background.
        rumble?.setForeground(
            resumed && hasFocus && !isFinishing
        )
        if (hasFocus && !isFinishing) display?.apply()
    }

    override fun onPause() {
        // Clearing resumed first means later focus events cannot mark rumble as foreground; each
        // helper is paused before super.onPause.
        resumed = false
        fileTunnel?.pause()
        rumble?.setForeground(false)
        display?.pause()
        bluetooth?.pause()
        sounds?.pause()
        super.onPause()
    }

    override fun cleanUpFlutterEngine(
        flutterEngine: FlutterEngine
    ) {
        // fileTunnel is disposed before fileWifi, the routes object it was given; each field is
        // set to null so later lifecycle callbacks, which use ?., skip it.
        fileTunnel?.dispose()
        fileTunnel = null
        fileWifi?.dispose()
        fileWifi = null
        rumble?.dispose()
        rumble = null
        website?.dispose()
        website = null
        photos?.dispose()
        photos = null
        fileSource?.dispose()
        fileSource = null
        fileTarget?.dispose()
        fileTarget = null
        bluetooth?.dispose()
        bluetooth = null
        googleIdentity?.dispose()
        googleIdentity = null
        display?.dispose()
        display = null
        sounds?.dispose()
        sounds = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // A true return claims the result and stops the chain; results no helper claims go to
        // FlutterActivity.
        if (bluetooth?.handleEnable(
                requestCode,
                resultCode
            ) == true
        ) {
            return
        }
        if (fileSource?.handle(
                requestCode,
                resultCode,
                data
            ) == true
        ) {
            return
        }
        if (fileTarget?.handle(
                requestCode,
                resultCode,
                data
            ) == true
        ) {
            return
        }
        if (photos?.handle(
                requestCode,
                resultCode,
                data
            ) == true
        ) {
            return
        }
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the Bluetooth helper is offered permission results; all other results go to super.
        if (bluetooth?.handlePermission(
                requestCode
            ) == true
        ) {
            return
        }
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }
}
