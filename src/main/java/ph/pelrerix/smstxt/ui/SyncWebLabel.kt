/*
 * Draws the fixed "Sync Web" text in a button's RowScope content slot. Unlike the email label, it
 * has no busy state.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label for the text button that starts the web sync.
 */
internal class SyncWebLabel {
    @Composable
    operator fun invoke(textButton: RowScope) {
        with(textButton) {
            Text("Sync Web")
        }
    }
}
