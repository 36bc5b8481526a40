/*
 * Drives the Settings tab of the main screen under Robolectric and checks that edited fields
 * persist and that "Send test e-mail" reaches a mail backend. Host.rule is ordered ahead of the
 * Compose rule, and the tests seed stored settings through it before opening the tab so the screen
 * shows them. The mail tests start a loopback stub (the HTTP report API or GreenMail over SMTPS),
 * point the settings at it, and press the button. sendTest then waits for the resulting toast, and
 * each test compares that text and what the stub received.
 */
package ph.pelrerix.smstxt

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.icegreen.greenmail.util.GreenMailUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ph.pelrerix.smstxt.data.Settings
import stubs.ReportApiStub
import stubs.SmtpStandIn

/** Settings tab and the test e-mail through both mailers. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = appRule()
    /**
     * A getter, so every use reads Host.app.settings again instead of keeping the object seen when
     * the test class was built.
     */
    private val s get() = Host.app.settings

    /**
     * The text "Settings" matches more than one node, and onNodeWithText fails on several matches,
     * so the first match is taken.
     */
    private fun openTab() = ui.onAllNodesWithText("Settings").onFirst().performClick()

    /**
     * Clearing before typing makes the field hold exactly the given text instead of appending it
     * to the stored value.
     */
    private fun type(label: String, text: String) = ui.onNodeWithText(label).performScrollTo().run { performTextClearance(); performTextInput(text) }

    private fun sendTest(): String {
        ui.onNodeWithText("Send test e-mail").performScrollTo().performClick()
        // Any toast ends the wait, so a second call in the same test needs ShadowToast.reset()
        // first, as the report test does, or the earlier toast returns at once.
        Host.runUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun showsTheStoredValuesAndKeepsWhatIsTyped() {
        s.smtpHost = "mail.example"
        openTab()
        ui.onNodeWithText("mail.example").assertExists()
        ui.onNodeWithText("SMTP").performScrollTo().performClick()
        type("SMTP host", "127.0.0.1")
        type("SMTP port", "2465")
        ui.onNodeWithText("SSL").performScrollTo().performClick()
        type("Pause between texts (seconds)", "5")
        type("Currency", "$")
        // A new Settings over the app must show the typed values, so the check covers what was
        // stored and not only what is on screen.
        val restarted = Settings(Host.app)
        // Port and delay are turned into strings so that one list comparison covers all six
        // values.
        assertEquals(listOf("SMTP", "127.0.0.1", "2465", "SSL", "5", "$"),
            listOf(restarted.emailMode, restarted.smtpHost, "${restarted.smtpPort}", restarted.smtpSecurity, "${restarted.delaySeconds}", restarted.currency))
    }

    @Test fun testEmailReachesTheReportApiAndAnIncompleteSettingIsToasted() {
        val api = ReportApiStub().start()
        s.apiUrl = api.url
        openTab()
        assertEquals("Test email sent to admin@reminders.example", sendTest())
        assertEquals(listOf("admin@reminders.example", "PelreRix SMS – test email"), api.mails.single().let { listOf(it.getString("to"), it.getString("subject")) })
        // The stub treats a blank string as missing, so " " makes it answer "Missing field: to",
        // which the app shows after "Failed: ".
        type("Send reports to", " ")
        ShadowToast.reset()
        assertEquals("Failed: Missing field: to", sendTest())
        api.stop()
    }

    @Test fun testEmailReachesTheSmtpServer() {
        s.smtpPass = "secret"
        // The GreenMail user gets the stored user and password, so the app's login matches; the
        // password is set first for that reason.
        val smtp = SmtpStandIn.start(s.smtpUser, s.smtpPass)
        s.emailMode = "SMTP"; s.smtpHost = "127.0.0.1"; s.smtpPort = smtp.smtps.port; s.smtpSecurity = "SSL"
        openTab()
        assertEquals("Test email sent to admin@reminders.example", sendTest())
        // single() also fails if the app sent the mail twice.
        val mail = smtp.receivedMessages.single()
        assertEquals("PelreRix SMS – test email", mail.subject)
        assertEquals("admin@reminders.example", mail.allRecipients.single().toString())
        assertTrue(GreenMailUtil.getBody(mail).contains("Your email report settings work."))
        smtp.stop()
    }
}
