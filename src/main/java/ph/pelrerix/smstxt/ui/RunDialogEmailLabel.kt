/*
 * Draws the email button's label, which reads "Sending…" while the shared busy flag is true. The
 * RowScope parameter lets it fill a button's content slot.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RunDialogEmailLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading busy here means the label recomposes whenever a click handler toggles it.
        Text(if (busy.value) "Sending…" else "Email report")
    }
}
