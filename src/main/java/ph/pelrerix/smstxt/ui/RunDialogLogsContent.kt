/*
 * Acts as a LazyListScope builder that adds one item per SmsLog in the state, each keyed by logKey
 * and drawn by logItemContent.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import ph.pelrerix.smstxt.data.SmsLog

internal class RunDialogLogsContent(
    private val logs: State<List<SmsLog>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reading logs.value here, not in the constructor, uses the current list each time the
        // builder runs.
        lazyColumn.items(
            items = logs.value,
            key = { log -> logKey(log) },
        ) { log -> logItemContent(log) }
    }
}
