/*
 * Builds, stores and arms one monthly reminder schedule for each standard Due day, then shows one
 * toast. For each day it takes the day minus the lead days as a fire date this month. If that
 * moment is not after now, it rolls the date to next month, then asks Scheduler for the first
 * occurrence. Each schedule is inserted before it is armed, so the armed copy carries the database
 * id.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.widget.Toast

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime

import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.data.ScheduleDao
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Fmt

/** Creates one monthly schedule per standard Due day.
 *  Due days that have already passed this month fire next month instead. */
internal suspend fun createMonthlySchedules(
    daysBefore: Int,
    hour: Int,
    minute: Int,
    siteFilter: String,
    template: String,
    dao: ScheduleDao,
    ctx: Context,
) {
    // One clock reading is shared by every Due day, so all schedules are judged against the same
    // now.
    val nowMs = System.currentTimeMillis()
    val thisMonthDate: LocalDate = LocalDate.now(Fmt.zone)
    DueMatcher.STANDARD_DUE_DAYS.forEach { dueDay ->
        // Start fire date = dueDay minus daysBefore (wraps within the 1-based month),
        // clamped to the month length for short months (e.g. Feb 30 → Feb 28).
        var startDay = dueDay - daysBefore
        // Wrap example: Due 5 with 7 days before gives -2, which becomes 28.
        if (startDay < 1) startDay += 30
        val monthLen = thisMonthDate.lengthOfMonth()
        val startDayClamped = startDay.coerceAtMost(monthLen)
        val startDate: LocalDate = thisMonthDate.withDayOfMonth(startDayClamped)
        var startLocal: LocalDateTime = LocalDateTime.of(startDate, LocalTime.of(hour, minute))
        // A fire time equal to or earlier than now moves to next month.
        if (startLocal.atZone(Fmt.zone).toInstant().toEpochMilli() <= nowMs) {
            val nextMonthDate: LocalDate = thisMonthDate.plusMonths(1)
            // This uses the unclamped startDay, so a day clamped in February is clamped again
            // against March's length: a start day of 30 becomes Feb 28 but stays Mar 30.
            startLocal = LocalDateTime.of(
                nextMonthDate.withDayOfMonth(startDay.coerceAtMost(nextMonthDate.lengthOfMonth())),
                LocalTime.of(hour, minute),
            )
        }
        val startMs: Long = startLocal.atZone(Fmt.zone).toInstant().toEpochMilli()
        val first = Scheduler.nextOccurrence(startMs, Recurrence.MONTHLY, nowMs)
        val sched = Schedule(
            title = if (daysBefore == 0) "Due $dueDay Monthly Reminder"
                    else "Due $dueDay Reminder ($daysBefore day(s) before)",
            template = template,
            anchorAt = startMs,
            recurrence = Recurrence.MONTHLY,
            nextRunAt = first,
            enabled = true,
            targetDueDay = dueDay,
            daysBeforeDue = daysBefore,
            locationFilter = siteFilter.trim(),
        )
        val savedId = dao.insert(sched)
        // The schedule is armed with the generated id, because sched is passed to the constructor
        // without an id.
        Scheduler.arm(ctx, sched.copy(id = savedId))
    }
    Toast.makeText(
        ctx,
        "Created 6 monthly schedules for Due 5, 10, 15, 20, 25 & 30!",
        Toast.LENGTH_LONG,
    ).show()
}
