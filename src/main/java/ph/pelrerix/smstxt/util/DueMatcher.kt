package ph.pelrerix.smstxt.util

import java.time.Instant
import java.time.LocalDate
import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.Schedule

/**
 * Resolves which clients a schedule targets on a run date.
 *
 * Due days come from the fixed set [5, 10, 15, 20, 25, 30]. A schedule targets every due day
 * (targetDueDay == -1), one fixed due day (targetDueDay > 0), or auto-matches the due day that
 * falls daysBeforeDue days after the run date (targetDueDay == 0).
 */
object DueMatcher {
    val DUE_DAYS: List<Int> = listOf(5, 10, 15, 20, 25, 30)

    /** Same list as [DUE_DAYS]. */
    val STANDARD_DUE_DAYS: List<Int> = DUE_DAYS

    /** The first due day this run targets, or -1 when it targets every due day. */
    fun targetDueDayForRun(s: Schedule, whenMs: Long = s.nextRunAt ?: s.anchorAt): Int =
        resolveDueDays(s, whenMs)?.firstOrNull() ?: -1

    /**
     * The set of due days this run targets, or null for every due day.
     *  • targetDueDay == -1 → null (all due days)
     *  • fixed              → { targetDueDay }
     *  • auto-match         → the due days of (run date + daysBeforeDue); failing that, those of
     *                         (anchor date + daysBeforeDue); failing that, the day of month of
     *                         (run date + daysBeforeDue).
     */
    fun resolveDueDays(s: Schedule, whenMs: Long = s.nextRunAt ?: s.anchorAt): Set<Int>? {
        // Only -1 means every due day. Other negative values fall through to auto-match.
        if (s.targetDueDay == -1) return null                       // null = every due day
        if (s.targetDueDay > 0) return setOf(s.targetDueDay)        // fixed

        // The run date is taken in the device's current zone.
        val runDay = Instant.ofEpochMilli(whenMs).atZone(Fmt.zone).toLocalDate()
        // For example, a run on Mar 12 with daysBeforeDue 3 resolves to Mar 15, giving {15}.
        val resolved = runDay.plusDays(s.daysBeforeDue.toLong())
        val targets = dueDaysForDate(resolved)
        if (targets.isNotEmpty()) return targets
        val anchorDay = Instant.ofEpochMilli(s.anchorAt).atZone(Fmt.zone).toLocalDate()
            .plusDays(s.daysBeforeDue.toLong())
        val anchorTargets = dueDaysForDate(anchorDay)
        // The last fallback can be any day of month, e.g. 17, and then matches only clients whose
        // dueDay is 17.
        return if (anchorTargets.isNotEmpty()) anchorTargets else setOf(resolved.dayOfMonth)
    }

    private fun dueDaysForDate(d: LocalDate): Set<Int> {
        val out = linkedSetOf<Int>()
        if (d.dayOfMonth in DUE_DAYS) out.add(d.dayOfMonth)
        // In months shorter than 30 days, the last day of the month counts as due day 30.
        if (d.dayOfMonth == d.lengthOfMonth() && d.lengthOfMonth() < 30) out.add(30)
        return out
    }

    /** True if [c] is active, passes the location filter of [s] and has a due day targeted at [whenMs]. */
    fun matches(c: Client, s: Schedule, whenMs: Long = s.nextRunAt ?: s.anchorAt): Boolean {
        if (!c.active) return false
        // A blank filter disables location filtering. Otherwise a case-insensitive substring match
        // on either location or lot passes.
        val area = s.locationFilter.trim()
        if (area.isNotEmpty() &&
            !c.location.contains(area, ignoreCase = true) &&
            !c.lot.contains(area, ignoreCase = true)
        ) return false
        val days = resolveDueDays(s, whenMs) ?: return true   // null → any due day
        return c.dueDay in days
    }

    fun describe(s: Schedule): String = when {
        s.targetDueDay == -1 -> "All Due Days (${STANDARD_DUE_DAYS.joinToString(", ")})"
        s.targetDueDay > 0 -> "Due ${s.targetDueDay} (${Fmt.ordinal(s.targetDueDay)} of the month)"
        else -> {
            // This uses the default run time: nextRunAt, or anchorAt when that is null.
            val days = resolveDueDays(s)?.sorted()?.joinToString(", ") { "Due $it" } ?: "Auto"
            if (s.daysBeforeDue == 0) "Auto-match Due Day ($days)"
            else "Auto-match (${s.daysBeforeDue}d before due · $days)"
        }
    }
}
