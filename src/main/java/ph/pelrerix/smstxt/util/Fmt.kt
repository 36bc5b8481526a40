/*
 * Formats money, dates and times for display, and turns day numbers into English ordinals. Every
 * date and time uses the device's default time zone, which is read again on each call.
 */
package ph.pelrerix.smstxt.util

import java.text.DecimalFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Fmt {
    /**
     * Uses grouped thousands and exactly two decimals: 1234.5 becomes "1,234.50" under an
     * English-style locale.
     */
    private val money = DecimalFormat("#,##0.00")
    private val dt = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.ENGLISH)
    private val d = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
    private val t = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    fun money(v: Double): String = money.format(v)
    fun dateTime(ms: Long): String = dt.format(Instant.ofEpochMilli(ms).atZone(zone))
    fun date(ms: Long): String = d.format(Instant.ofEpochMilli(ms).atZone(zone))
    fun time(ms: Long): String = t.format(Instant.ofEpochMilli(ms).atZone(zone))
    fun ordinal(day: Int): String {
        val suffix = when {
            (day % 100) in 11..13 -> "th"
            day % 10 == 1 -> "st"
            day % 10 == 2 -> "nd"
            day % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$day$suffix"
    }
    /**
     * Because this is a getter, a change of the device zone applies from the next call.
     */
    val zone: ZoneId get() = ZoneId.systemDefault()
}
