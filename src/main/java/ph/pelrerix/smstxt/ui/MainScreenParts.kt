/*
 * Keeps the main screen's fixed composable slots as vals, so each lambda is built once and the
 * same instance is passed on every recomposition. MainScreen's stopped-run alert takes its icon,
 * title and button labels from here, and themedMainScreen wraps MainScreen in MaterialTheme.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free composable lambdas of the main screen.
internal object MainScreenParts {
    /**
     * Labels for the stopped-run dialog buttons: stopBatchLabel stops the run and retryFailedLabel
     * resumes it.
     */
    internal val stopBatchLabel: @Composable
    (RowScope.() -> Unit) = {
        Text("Stop Batch")
    }
    internal val retryFailedLabel: @Composable
    (RowScope.() -> Unit) = {
        Text("Retry failed SMS")
    }
    /**
     * Uses the same History icon as the Send History tab.
     */
    internal val stoppedAlertIcon: @Composable
    (() -> Unit) = {
        Icon(Icons.Default.History, "History")
    }
    internal val stoppedAlertTitle: @Composable
    (() -> Unit) = {
        Text("Sending stopped to protect your budget")
    }
    /**
     * Passed as MaterialTheme's content below, so MainScreen and every tab draw with scheme's
     * colours.
     */
    internal val mainScreen: @Composable
    (() -> Unit) = {
        MainScreen()
    }
    /**
     * Applies scheme to the whole main screen built by mainScreen.
     */
    internal val themedMainScreen: @Composable
    (() -> Unit) = {
        MaterialTheme(colorScheme = scheme, content = mainScreen)
    }
}
