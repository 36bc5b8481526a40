package ph.pelrerix.smstxt.util

import java.math.BigDecimal

/**
 * Normalises Filipino mobile numbers to E.164 (+63XXXXXXXXXX).
 * Rejects landlines (02 …) and anything that isn't a valid mobile.
 * Also accepts numbers written in scientific notation or with a ".0" suffix.
 */
object Phone {
    /**
     * Optional +63, 63 or 0 prefix, then 9 and nine more digits, with at most one separator after
     * the 3rd and 6th digit, as in "0917-123-4567".
     */
    private val MOBILE_REGEX = Regex("(?:\\+?63|0)?9\\d{2}[\\s\\-_.]?\\d{3}[\\s\\-_.]?\\d{4}")

    fun normalize(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null

        // Scientific notation e.g. 9.171234567E+9
        if (s.contains('E', ignoreCase = true)) {
            // Only replaces s when the result is a whole number: "9.171234567E+9" becomes
            // "9171234567"; otherwise s is left as is.
            runCatching { BigDecimal(s).toPlainString() }
                .getOrNull()?.takeIf { !it.contains('.') }?.let { s = it }
        }
        // Number stored as float: "9171234567.0"
        if (s.endsWith(".0")) s = s.removeSuffix(".0")

        // Try to pull a mobile number out of a bigger string ("Mobile: 0917 xxx, Landline: 02 xxx")
        MOBILE_REGEX.find(s)?.let { match ->
            val digits = match.value.filter(Char::isDigit)
            // Each prefix form yields 12, 11 or 10 digits that toE164 accepts, so the first match
            // wins.
            return toE164(digits)
        }

        // Fall back: scan each alternative ("0917-123-4567 / 02-8xxx-xxxx")
        for (part in s.split('/', ',', ';', '|', '\n')) {
            val t = part.trim()
            val digits = t.filter(Char::isDigit)
            toE164(digits)?.let { return it }
            // A non-Philippine number with a leading + is kept if it has 8 to 15 digits.
            if (t.startsWith("+") && digits.length in 8..15) return "+$digits"
        }
        return null
    }

    private fun toE164(d: String): String? = when {
        d.length == 12 && d.startsWith("639") -> "+$d"
        d.length == 11 && d.startsWith("09")  -> "+63" + d.substring(1)
        d.length == 10 && d.startsWith("9")   -> "+63$d"
        else -> null   // 02 landline, 8-digit local, or anything else → skip
    }

    /** Local form for display: +639171234567 → 09171234567 */
    fun display(p: String): String = when {
        p.isBlank() -> "No number"
        p.startsWith("+63") && p.length == 13 -> "0" + p.substring(3)
        else -> p
    }
}
