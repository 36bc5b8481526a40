/*
 * Reads the schedule id from the intent, or -1 when the extra is absent, and queues it through
 * Scheduler.enqueueRun marked as not manual.
 */
package ph.pelrerix.smstxt.sched

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fired by the alarm that [Scheduler.arm] sets: queues that schedule's run. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Scheduler.enqueueRun(ctx, intent.getLongExtra(Scheduler.EXTRA, -1L), manual = false)
    }
}
