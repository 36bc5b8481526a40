/*
 * Draws the reports list's fixed empty-state message in gray, as a class invoked with the
 * LazyItemScope of the item it fills.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Empty-state row for the reports list, shown before any batch exists. The top padding separates
 * it from the content above.
 */
internal class NoBatchesNotice {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Text(
                "No batches sent yet. Every bulk send checks each SMS one by one, creates a lot-by-lot report here, syncs to webconsole.example, and e-mails it to you.",
                color = Color.Gray,
                modifier = Modifier.padding(top = 24.dp)
            )
        }
    }
}
