/*
 * Launcher activity: on each creation it turns on edge-to-edge drawing, asks for notification
 * permission where needed, asks PlaybackService to restore, then shows RadioScreen inside
 * PivinkoRadioTheme.
 */
package one.pivinko.radio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import one.pivinko.radio.playback.PlaybackService

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * the empty callback means a denial changes nothing here.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestNotificationPermission()
        PlaybackService.requestRestore(this)
        setContent {
            PivinkoRadioTheme {
                RadioScreen()
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices and
        // already granted cases skip the prompt.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
