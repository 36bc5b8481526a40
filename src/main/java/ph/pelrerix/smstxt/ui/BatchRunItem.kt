/*
 * Renders one batch run from a list as a full-width clickable card, looking the run up by index
 * and marking it as stopped when its status begins with STOPPED.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ph.pelrerix.smstxt.data.BatchRun

class BatchRunItem(
    val items: List<BatchRun>,
    val openState: MutableState<BatchRun?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val run = items[index]
        // Only a prefix match, so any status text after STOPPED still counts as stopped.
        val stopped = run.status.startsWith("STOPPED")
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = remember(run) { BatchRunOpenClick(run, openState) })
        Card(modifier = cardModifier) {
            BatchRunContent(stopped, run)
        }
    }
}
