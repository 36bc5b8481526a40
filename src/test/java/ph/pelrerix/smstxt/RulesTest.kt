/*
 * Plain JVM tests for due matching, next occurrence, template rendering and phone numbers, with no
 * Android runtime. ms turns a local date into epoch millis at 09:00 in the system default zone, so
 * the expected values follow the machine's time zone. sched builds a monthly schedule whose
 * targetDueDay picks the mode tested here: a positive fixed day, -1 for every client (no due-day
 * set), or 0 for a day derived from the dates.
 */
package ph.pelrerix.smstxt

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Phone
import ph.pelrerix.smstxt.util.Template

/** The rules the runs rest on: due matching, next occurrence, template rendering, numbers. */
class RulesTest {
    private fun ms(y: Int, m: Int, d: Int, h: Int = 9) = LocalDateTime.of(y, m, d, h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun sched(target: Int, before: Int = 0, filter: String = "", at: Long = ms(2026, 3, 12)) =
        Schedule(title = "t", template = "", anchorAt = at, recurrence = Recurrence.MONTHLY, nextRunAt = at,
            targetDueDay = target, daysBeforeDue = before, locationFilter = filter)
    private fun client(due: Int, site: String = "North", lot: String = "B-1", active: Boolean = true, phone: String = "+639171234567") =
        Client(Client.makeKey(site, lot), lot, "", site, "Juan", 1234.5, due, "", phone, active)

    @Test fun dueMatcherTargetsFixedAllOrAutoMatchedDays() {
        assertEquals(setOf(15), DueMatcher.resolveDueDays(sched(15)))
        assertNull(DueMatcher.resolveDueDays(sched(-1)))
        // The anchor is Mar 12, and three days before due lands on the 15th, so 15 is chosen.
        assertEquals(setOf(15), DueMatcher.resolveDueDays(sched(0, before = 3)))
        // Feb 28 of a non-leap year is the last day, so it stands for due day 30.
        assertEquals(setOf(30), DueMatcher.resolveDueDays(sched(0, at = ms(2026, 2, 28))))
        // No due day on the run date nor the anchor: the run date's own day.
        assertEquals(setOf(12), DueMatcher.resolveDueDays(sched(0), ms(2026, 3, 12)))
        assertTrue(DueMatcher.matches(client(15), sched(15)))
        assertFalse(DueMatcher.matches(client(20), sched(15)))
        // An inactive client is excluded even when all clients are targeted.
        assertFalse(DueMatcher.matches(client(15, active = false), sched(-1)))
        // The filter matches without regard to case and is checked against the lot, so "north"
        // matches "NORTH-7" even at site X.
        assertTrue(DueMatcher.matches(client(15, lot = "NORTH-7", site = "X"), sched(15, filter = "north")))
        assertFalse(DueMatcher.matches(client(15, site = "South"), sched(15, filter = "north")))
    }

    @Test fun nextOccurrenceStepsFromTheAnchor() {
        val jan31 = ms(2026, 1, 31)
        // Just before the anchor, the next occurrence is the anchor itself.
        assertEquals(jan31, Scheduler.nextOccurrence(jan31, Recurrence.MONTHLY, jan31 - 1))
        // Jan 31 plus one month is clamped to Feb 28.
        assertEquals(ms(2026, 2, 28), Scheduler.nextOccurrence(jan31, Recurrence.MONTHLY, jan31))
        // From Feb 28 it returns to the 31st, because each step counts from the anchor, not from
        // the last occurrence.
        assertEquals(ms(2026, 3, 31), Scheduler.nextOccurrence(jan31, Recurrence.MONTHLY, ms(2026, 2, 28)))
        // Weekly from Jan 31 gives Feb 7, the first step after Feb 1.
        assertEquals(ms(2026, 2, 7), Scheduler.nextOccurrence(jan31, Recurrence.WEEKLY, ms(2026, 2, 1)))
        // Feb 1 09:00 is already past at 10:00, so the next is Feb 2 09:00.
        assertEquals(ms(2026, 2, 2), Scheduler.nextOccurrence(jan31, Recurrence.DAILY, ms(2026, 2, 1, 10)))
        // A ONCE schedule has nothing after its anchor.
        assertNull(Scheduler.nextOccurrence(jan31, Recurrence.ONCE, jan31))
    }

    @Test fun templateFillsEveryPlaceholder() {
        // Placeholders ignore case. Due day 31 in April becomes Apr 30, the month's last day. The
        // amount is grouped with two decimals, and the number is shown in local form.
        val text = Template.render("{CLIENT}|{lot}|{site}|{monthly}|{due}|{date}|{month}|{number}", client(31), "₱", ms(2026, 4, 10))
        assertEquals("Juan|B-1|North|₱1,234.50|31st|Apr 30, 2026|April 2026|09171234567", text)
    }

    @Test fun phoneNormalizesMobilesAndRejectsTheRest() {
        // Separators, spreadsheet float forms, and a missing leading 0 or country code all give
        // the same +63 number; in mixed text, the mobile is picked over the landline.
        listOf("09171234567", "0917-123-4567", "+63 917 123 4567", "639171234567", "9171234567", "9.171234567E+9",
            "9171234567.0", "Mobile: 0917 123 4567, Landline: 02 8123 4567").forEach {
            assertEquals(it, "+639171234567", Phone.normalize(it))
        }
        // A non-Philippine number given with + keeps its own country code.
        assertEquals("+14155550123", Phone.normalize("+1 415 555 0123"))
        // A landline alone, like an empty string, yields null.
        assertNull(Phone.normalize("02 8123 4567"))
        assertNull(Phone.normalize(""))
        // display turns +63 back into a leading 0, and shows "No number" for an empty value.
        assertEquals("09171234567" to "No number", Phone.display("+639171234567") to Phone.display(""))
    }
}
