/*
 * Renders one lazy-list row as a card for the schedule at the given index. It takes the schedule's
 * next run time, or now when it has none. From that time it works out the Due day and the matching
 * clients from the shared client state, and counts those with a blank phone. These values and the
 * shared dialog states go into ScheduleCardContent. The card's actions therefore write to the same
 * editing, confirmSend and confirmDelete states the screen reads.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.data.ScheduleDao
import ph.pelrerix.smstxt.util.DueMatcher

/** A per-schedule card (its clients, next run, has-blank count and the
 *  Edit / Send-now / Delete actions). */
internal class ScheduleItemContent(
    private val items: List<Schedule>,
    private val clientsState: State<List<Client>>,
    private val coroutineScope: CoroutineScope,
    private val dao: ScheduleDao,
    private val ctx: Context,
    private val editing: MutableState<Schedule?>,
    private val confirmSend: MutableState<Schedule?>,
    private val confirmDelete: MutableState<Schedule?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val s = items[index]
        // A schedule with no next run is matched as of the current moment, so its client list can
        // shift as time passes.
        val at = s.nextRunAt ?: System.currentTimeMillis()
        val dueDay = DueMatcher.targetDueDayForRun(s, at)
        // Clients due for this schedule as of its next run; those without a phone are counted.
        val forThis = clientsState.value.filter { DueMatcher.matches(it, s, at) }
        // Only blank phones among the matched clients are counted, not across all clients.
        val blankCount = forThis.count { it.phone.isBlank() }
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            content = ScheduleCardContent(
                s = s,
                dueDay = dueDay,
                forThis = forThis,
                blankCount = blankCount,
                coroutineScope = coroutineScope,
                dao = dao,
                ctx = ctx,
                editing = editing,
                confirmSend = confirmSend,
                confirmDelete = confirmDelete,
            ),
        )
    }
}
