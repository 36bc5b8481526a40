/*
 * Fills a reminder message template with one client's details. Each placeholder, matched
 * case-insensitively, is replaced with the client's name, lot, location, currency-prefixed amount,
 * ordinal due day or local phone number. The {date} placeholder becomes this month's due date and
 * {month} the current month, both worked out in the Fmt zone at the given instant.
 */
package ph.pelrerix.smstxt.util

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

import ph.pelrerix.smstxt.data.Client

object Template {
    const val DEFAULT =
        "Hi {client}, friendly reminder from PelreRix that your monthly payment of " +
        "{monthly} for {site} Lot {lot} is due on the {due} ({date}). Thank you!"

    val PLACEHOLDERS = listOf("{client}", "{lot}", "{monthly}", "{due}", "{site}", "{date}", "{month}", "{number}")

    fun render(t: String, c: Client, currency: String, whenMs: Long = System.currentTimeMillis()): String {
        val zdt = Instant.ofEpochMilli(whenMs).atZone(Fmt.zone)
        val today = zdt.toLocalDate()
        // The due day is capped to the current month's length, so a due day of 31 in a 30-day
        // month gives the 30th. The {due} placeholder still shows the uncapped day.
        val dayCapped = c.dueDay.coerceIn(1, today.lengthOfMonth())
        val dueDate = today.withDayOfMonth(dayCapped)
        val dueDateText = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH).format(dueDate)
        val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH).format(zdt)

        return t.replace("{client}", c.name, true)
            .replace("{name}", c.name, true)
            .replace("{lot}", c.lot, true)
            .replace("{site}", c.location, true)
            .replace("{location}", c.location, true)
            .replace("{monthly}", "$currency${Fmt.money(c.amount)}", true)
            .replace("{amount}", "$currency${Fmt.money(c.amount)}", true)
            .replace("{due}", Fmt.ordinal(c.dueDay), true)
            .replace("{number}", Phone.display(c.phone), true)
            .replace("{date}", dueDateText, true)
            .replace("{month}", month, true)
    }
}
