package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free composable lambdas of the main screen.
internal object ComposableSingletonsMainActivityKt {
    /**
     * Labels for the stopped-run dialog buttons: lambda1 stops the run and lambda2 resumes it.
     */
    internal val lambda1: @Composable
    (RowScope.() -> Unit) = {
        Text("Stop Batch")
    }
    internal val lambda2: @Composable
    (RowScope.() -> Unit) = {
        Text("Retry failed SMS")
    }
    internal val lambda3: @Composable
    (() -> Unit) = {
        Icon(Icons.Default.History, "History")
    }
    internal val lambda4: @Composable
    (() -> Unit) = {
        Text("Sending stopped to protect your budget")
    }
    internal val lambda5: @Composable
    (() -> Unit) = {
        MainActivityLambda5()
    }
    /**
     * Applies scheme to the whole main screen built by lambda5.
     */
    internal val lambda6: @Composable
    (() -> Unit) = {
        MaterialTheme(colorScheme = scheme, content = lambda5)
    }
}
