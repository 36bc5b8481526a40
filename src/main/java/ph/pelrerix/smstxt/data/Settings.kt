package ph.pelrerix.smstxt.data

import android.content.Context

/** App prefs — the report email config + send pacing + currency. */
class Settings(ctx: Context) {
    /**
     * Setters use apply(), so the write reaches disk asynchronously, but later getters on this
     * prefs file already see the new value.
     */
    private val p = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // EMAIL (report API)
    var emailMode: String get() = p.getString("emailMode", "PELRERIX")!!           // PELRERIX = report API; anything else = SMTP
        set(v) { p.edit().putString("emailMode", v).apply() }
    /**
     * Setter trims, so the getter never returns surrounding whitespace once a value has been
     * saved.
     */
    var apiUrl: String get() = p.getString("apiUrl", "https://reminders.example/api/webmail/sms-report")!!
        set(v) { p.edit().putString("apiUrl", v.trim()).apply() }

    // EMAIL (SMTP)
    var smtpHost: String get() = p.getString("smtpHost", "smtp.gmail.com")!!
        set(v) { p.edit().putString("smtpHost", v.trim()).apply() }
    var smtpPort: Int get() = p.getInt("smtpPort", 587)
        set(v) { p.edit().putInt("smtpPort", v).apply() }
    var smtpSecurity: String get() = p.getString("smtpSecurity", "STARTTLS")!!
        set(v) { p.edit().putString("smtpSecurity", v).apply() }
    var smtpUser: String get() = p.getString("smtpUser", "support@reminders.example")!!
        set(v) { p.edit().putString("smtpUser", v.trim()).apply() }
    /**
     * Stored untrimmed, unlike host and user, so leading or trailing spaces stay part of the
     * password.
     */
    var smtpPass: String get() = p.getString("smtpPass", "")!!
        set(v) { p.edit().putString("smtpPass", v).apply() }
    var fromName: String get() = p.getString("fromName", "Acme SMS Reminder")!!
        set(v) { p.edit().putString("fromName", v).apply() }
    var reportTo: String get() = p.getString("reportTo", "admin@reminders.example")!!
        set(v) { p.edit().putString("reportTo", v.trim()).apply() }
    var autoEmail: Boolean get() = p.getBoolean("autoEmail", true)
        set(v) { p.edit().putBoolean("autoEmail", v).apply() }

    // SEND
    var delaySeconds: Int get() = p.getInt("delaySeconds", 3)                      // pause between texts
        set(v) { p.edit().putInt("delaySeconds", v.coerceIn(1, 60)).apply() }

    // AMOUNTS
    var currency: String get() = p.getString("currency", "₱")!!
        set(v) { p.edit().putString("currency", v).apply() }

    /** Email delivery is configured? PELRERIX mode wants the API URL + a recipient; any
     *  other mode wants the full SMTP sender block + a recipient. */
    val emailConfigured: Boolean
        get() = if (emailMode == "PELRERIX")
            /**
             * Only this branch skips the SMTP fields, so a blank password does not block report
             * delivery in PELRERIX mode.
             */
            apiUrl.isNotBlank() && reportTo.isNotBlank()
        else smtpHost.isNotBlank() && smtpUser.isNotBlank() && smtpPass.isNotBlank() && reportTo.isNotBlank()
}
