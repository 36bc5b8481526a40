/*
 * Writes a schedule through the DAO, arms it, and toasts its next run time, or "Saved" when it has
 * none.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.widget.Toast

import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.data.ScheduleDao
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.util.Fmt

/** Saves the schedule to the local DB and arms the scheduler for it. */
internal suspend fun saveSchedule(
    s: Schedule,
    dao: ScheduleDao,
    ctx: Context,
) {
    // An id of 0 marks a new row, and insert returns its generated id; any other id updates the
    // existing row in place.
    val id: Long = if (s.id != 0L) {
        dao.update(s)
        s.id
    } else {
        dao.insert(s)
    }
    val saved: Schedule = s.copy(id = id)
    Scheduler.arm(ctx, saved)
    val msg: String = saved.nextRunAt?.let { "Scheduled for ${Fmt.dateTime(it)}" } ?: "Saved"
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}
