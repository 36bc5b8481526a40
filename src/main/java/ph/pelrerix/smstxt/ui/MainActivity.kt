/*
 * Starts the app: it asks for SMS permission (and notification permission on API 33 and up),
 * re-arms scheduled runs in the background, then shows the main screen inside a Material 3 theme
 * that uses the shared colour scheme.
 */
package ph.pelrerix.smstxt.ui

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ph.pelrerix.smstxt.sched.Scheduler

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity starts; the
     * callback ignores the grant results.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val needed = buildList {
            add(Manifest.permission.SEND_SMS)
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permLauncher.launch(needed.toTypedArray())

        // Re-arm the scheduled runs.
        lifecycleScope.launch { Scheduler.rearmAll(applicationContext) }

        setContent {
            MaterialTheme(colorScheme = scheme, typography = Typography()) {
                MainScreen()
            }
        }
    }
}
