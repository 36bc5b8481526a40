/*
 * Confirms a manual send: enqueues a run for the schedule flagged as manual, tells the user, then
 * closes the send dialog.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.sched.Scheduler

internal class SendNowAction(
    private val ctx: Context,
    private val s: Schedule,
    private val confirmSend: MutableState<Schedule?>,
) : Function0<Unit> {
    override fun invoke() {
        // Only the id is passed, and the run is queued here, not performed.
        Scheduler.enqueueRun(ctx, s.id, manual = true)
        Toast.makeText(ctx, "Sending started – see notification / Reports tab", Toast.LENGTH_LONG).show()
        confirmSend.value = null
    }
}
