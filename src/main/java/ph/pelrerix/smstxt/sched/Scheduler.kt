package ph.pelrerix.smstxt.sched

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.work.BulkSendWorker

/**
 * Owns alarm arming and run enqueueing, and computes each schedule's next occurrence.
 */
object Scheduler {
    const val EXTRA = "scheduleId"

    /** How far behind an alarm can be and still fire immediately on (re)arm instead of sliding. */
    private val CATCH_UP_MS = TimeUnit.HOURS.toMillis(12)

    /**
     * The next fire time strictly after [after]: one-shots return [anchorAt] once; recurrences
     * return [anchorAt] itself if still ahead, otherwise the first whole number of days, weeks or
     * months after [anchorAt] that lies beyond [after].
     */
    fun nextOccurrence(anchorAt: Long, rec: Recurrence, after: Long): Long? {
        // A one-shot whose time has passed has no next time.
        if (rec == Recurrence.ONCE) return anchorAt.takeIf { it > after }
        val anchor = ZonedDateTime.ofInstant(Instant.ofEpochMilli(anchorAt), ZoneId.systemDefault())
        if (anchorAt > after) return anchorAt
        // Steps count from the anchor, not from the last result, so month-end days don't drift: a
        // Jan 31 monthly anchor in a non-leap year gives Feb 28, then Mar 31.
        var steps = 1L
        while (true) {
            val next = when (rec) {
                Recurrence.DAILY -> anchor.plusDays(steps)
                Recurrence.WEEKLY -> anchor.plusWeeks(steps)
                Recurrence.MONTHLY -> anchor.plusMonths(steps)
                Recurrence.ONCE -> return null
            }.toInstant().toEpochMilli()
            if (next > after) return next
            steps++
        }
    }

    fun arm(ctx: Context, s: Schedule) {
        val mgr = ctx.getSystemService(AlarmManager::class.java)
        val pi = pending(ctx, s.id)
        // Cancel first so a disabled or finished schedule is left with no alarm.
        mgr.cancel(pi)
        val next = s.nextRunAt ?: return
        if (!s.enabled) return
        // setExactAndAllowWhileIdle needs SCHEDULE_EXACT_ALARM on 31+; fall back to an inexact
        // alarm if the user hasn't granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !mgr.canScheduleExactAlarms()) {
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
        } else {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
        }
    }

    fun cancel(ctx: Context, id: Long) =
        ctx.getSystemService(AlarmManager::class.java).cancel(pending(ctx, id))

    /**
     * The request code comes from the id, so arm and cancel for one schedule resolve to the same
     * PendingIntent; FLAG_UPDATE_CURRENT refreshes its extra.
     */
    private fun pending(ctx: Context, id: Long): PendingIntent = PendingIntent.getBroadcast(
        ctx, id.toInt(),
        Intent(ctx, AlarmReceiver::class.java).putExtra(EXTRA, id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Enqueues one bulk run as expedited work. */
    fun enqueueRun(ctx: Context, scheduleId: Long, manual: Boolean) {
        // If expedited quota is exhausted the run proceeds as ordinary work; APPEND_OR_REPLACE
        // starts a fresh chain when the previous one failed or was cancelled.
        val req = OneTimeWorkRequestBuilder<BulkSendWorker>()
            .setInputData(workDataOf(BulkSendWorker.KEY_SCHEDULE to scheduleId, BulkSendWorker.KEY_MANUAL to manual))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag("bulk")
            .build()
        // Queue sequentially: each run is appended to a single unique work chain.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "bulk-queue", ExistingWorkPolicy.APPEND_OR_REPLACE, req
        )
    }

    /**
     * Re-arms every enabled schedule. Schedules whose next run is at most [CATCH_UP_MS] overdue
     * run now; those further behind roll forward to their next future occurrence (one-shots get
     * none) and are re-armed.
     */
    suspend fun rearmAll(ctx: Context) {
        val dao = App.instance.db.schedules()
        // One timestamp for the whole pass, so every schedule is judged against the same now.
        val now = System.currentTimeMillis()
        dao.all().forEach { s ->
            val at = s.nextRunAt ?: return@forEach
            if (!s.enabled) return@forEach
            if (at > now) {
                arm(ctx, s)
            } else if (now - at <= CATCH_UP_MS) {
                // Slept through it: catch up immediately rather than skip a send.
                enqueueRun(ctx, s.id, manual = false)
            } else {
                // A one-shot gets null, so arm only cancels; a daily 08:00 schedule found two days
                // late rolls to the next 08:00.
                val rolled = s.copy(
                    nextRunAt = nextOccurrence(s.anchorAt, s.recurrence, now)
                )
                dao.update(rolled)
                arm(ctx, rolled)
            }
        }
    }
}
