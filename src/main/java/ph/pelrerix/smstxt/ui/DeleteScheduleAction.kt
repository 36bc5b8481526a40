/*
 * Confirms a delete: cancels the schedule's armed run, deletes its row in a coroutine and closes
 * the dialog.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.data.ScheduleDao
import ph.pelrerix.smstxt.sched.Scheduler

internal class DeleteScheduleAction(
    private val ctx: Context,
    private val s: Schedule,
    private val scope: CoroutineScope,
    private val dao: ScheduleDao,
    private val confirmDelete: MutableState<Schedule?>,
) : Function0<Unit> {
    override fun invoke() {
        Scheduler.cancel(ctx, s.id)
        // The delete is launched, not awaited, so the dialog closes before the row is gone.
        scope.launch { dao.delete(s) }
        confirmDelete.value = null
    }
}
