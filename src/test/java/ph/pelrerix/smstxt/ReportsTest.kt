/*
 * Tests the Reports tab against a local report API stub. openStoppedRun stores an older completed
 * run and a newer stopped run with sent, failed and skipped logs, dismisses the stopped-batch
 * alert and opens the stopped run's dialog. chooser clicks a dialog button and pumps the app until
 * an activity is started, then returns the intent wrapped in the chooser. Background results are
 * read back through live(), which re-reads the stored run, and through the stub's recorded mails
 * and batches.
 */
package ph.pelrerix.smstxt

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.SmsLog
import ph.pelrerix.smstxt.ui.MainActivity
import stubs.ReportApiStub

/** Reports tab: run list, run dialog, PDF share and e-mail, retry, e-mail report, web sync. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = appRule()
    /**
     * A new stub per test instance; it is started in setUp and stopped in tearDown, so recorded
     * mails and batches never carry over.
     */
    private val api = ReportApiStub()
    private val runs get() = Host.app.db.runs()
    private lateinit var run: BatchRun

    @Before fun setUp() {
        api.start()
        Host.app.settings.apiUrl = api.url
        Host.app.settings.delaySeconds = 1
        // The settings are written before the dialog opens, so its actions use the stub and the
        // short delay.
        run = openStoppedRun(ui)
    }

    @After fun tearDown() = api.stop()

    /**
     * Reads the row afresh each time, so polling sees what the worker wrote.
     */
    private fun live() = runBlocking { runs.get(run.id)!! }

    private fun chooser(button: String): Intent {
        ui.onNodeWithText(button).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is captured inside
        // the condition; a second call would return null.
        Host.runUntil { shadowOf(ui.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The share or mail intent is the chooser's EXTRA_INTENT.
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test fun listsRunsNewestFirstAndTheDialogShowsTheStopAndTheLogs() {
        // Searches the unmerged tree for either title, because a title can sit inside a merged
        // node.
        val titles = ui.onAllNodes(androidx.compose.ui.test.hasText("Morning") or androidx.compose.ui.test.hasText("⚠ Due 15 [Due 15]"), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        // distinct drops repeated nodes of the same text and keeps first-appearance order, so the
        // stopped run (one minute old, marked ⚠) must come before Morning (two minutes old).
        assertEquals(listOf("⚠ Due 15 [Due 15]", "Morning"), titles.distinct())
        // The stop line names the FAILED log's lot, client, local-form number and error.
        ui.onNodeWithText("🚨 Stopped at Lot A2 (Client A2, 09170000002): No signal", substring = true).assertExists()
        ui.onNodeWithText("A1 · Client A1").assertExists()
        ui.onNodeWithText("09170000001 · SENT", substring = true).assertExists()
    }

    @Test fun sharesTheRunAsAPdf() {
        val share = chooser("Share PDF")
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is found in filesDir/reports by the URI's last segment and read as ISO-8859-1,
        // so each byte maps to one char and escaped PDF bytes compare unchanged.
        val pdf = File(Host.app.filesDir, "reports/" + uri.lastPathSegment).readText(Charsets.ISO_8859_1)
        assertEquals("application/pdf", share.type)
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.trimEnd().endsWith("%%EOF"))
        // The expected strings are written as they appear inside the PDF's text operators, escapes
        // included.
        listOf("(Batch:     Due 15 [Due 15]) '", "(Lot-by-lot report:) '", "([A2] Client A2 \\267 S1 \\267 09170000002").forEach { assertTrue(it, pdf.contains(it)) }
    }

    @Test fun emailsThePdfToTheReportAddress() {
        val mail = chooser("Email to me")
        // The recipient comes from the report address in the settings.
        assertArrayEquals(arrayOf("admin@reminders.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith(".pdf"))
    }

    @Test fun emailsTheReportAndRecordsTheOutcome() {
        ui.onNodeWithText("Email report").performClick()
        // Waits until the worker records SENT, then base64-decodes the CSV that the stub received.
        Host.runUntil { live().emailStatus == "SENT" }
        val csv = String(Base64.decode(api.mails.single().getString("csvBase64"), Base64.DEFAULT))
        val rows = csv.trim().lines()
        // A header row plus the stopped run's three logs.
        assertEquals(4, rows.size)
        // Cells per row: commas outside quotes; "1,500.00" stays one Monthly cell.
        fun cells(row: String) = row.split('"').filterIndexed { i, _ -> i % 2 == 0 }.sumOf { it.count { c -> c == ',' } } + 1
        // For example, a,"1,500.00",b splits on quotes into "a,", "1,500.00" and ",b"; the even
        // pieces hold 2 commas, giving 3 cells.
        rows.forEach { assertEquals(it, 10, cells(it)) }
        // A blank report address makes the next attempt fail before any mail is sent, and the
        // status text says why.
        Host.app.settings.reportTo = ""
        ui.onNodeWithText("Email report").performClick()
        // The earlier SENT does not match the prefix, so this waits for the new outcome.
        Host.runUntil { live().emailStatus.startsWith("FAILED") }
        assertEquals("FAILED: E-mail settings are incomplete (Settings tab)", live().emailStatus)
    }

    @Test fun syncsTheRunToTheWeb() {
        ui.onNodeWithText("Sync Web").performClick()
        Host.runUntil { api.batches.isNotEmpty() }
        // All three logs are synced, failed and skipped ones too, under the run's id.
        assertEquals(3, api.batches.single().getJSONArray("logs").length())
        assertEquals(run.id, api.batches.single().getLong("runId"))
    }
}

/** A completed and a newer stopped run (sent, failed, skipped lots), the latter's dialog open. */
fun openStoppedRun(ui: AndroidComposeTestRule<*, *>): BatchRun {
    val runs = Host.app.db.runs()
    val now = System.currentTimeMillis()
    // Copying the inserted id into the run gives the caller a BatchRun that matches the stored
    // row.
    val run = runBlocking {
        runs.insert(BatchRun(scheduleId = null, title = "Morning", startedAt = now - 120_000, total = 1, sent = 1, status = "COMPLETED"))
        val stopped = BatchRun(scheduleId = null, title = "Due 15 [Due 15]", startedAt = now - 60_000, finishedAt = now, total = 3, sent = 1, failed = 1, status = "STOPPED - SEND FAILED")
        stopped.copy(id = runs.insert(stopped)).also { run ->
            listOf("SENT" to null, "FAILED" to "No signal", "SKIPPED" to "Halted because SMS #2 (A2 Client A2) failed").forEachIndexed { i, (status, error) ->
                runs.insertLog(SmsLog(runId = run.id, lot = "A${i + 1}", phone = "+63917000000${i + 1}", name = "Client A${i + 1}", location = "S1",
                    amount = 1500.0, dueDay = 15, message = "Hi Client A${i + 1}", status = status, error = error))
            }
        }
    }
    // The stopped-batch alert comes first; closing it leaves the tab.
    ui.waitFor("Stop Batch")
    ui.onNodeWithText("Stop Batch").performClick()
    // The run list is under the Send History tab.
    ui.onNodeWithText("Send History").performClick()
    ui.waitFor("⚠ Due 15 [Due 15]")
    ui.onNodeWithText("⚠ Due 15 [Due 15]").performClick()
    // Waiting for Close makes sure the dialog is open before the caller clicks its buttons.
    ui.waitFor("Close")
    return run
}

/** Retry failed from the run dialog (the dialog's own coroutine scope, as the test rule keeps it). */
@RunWith(RobolectricTestRunner::class)
class RunDialogRetryTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test fun retriesOnlyTheFailedAndSkippedTexts() {
        Host.app.settings.delaySeconds = 1
        val run = openStoppedRun(ui)
        val runs = Host.app.db.runs()
        // This is the dialog's button, not the alert's "Retry failed SMS".
        ui.onNodeWithText("Retry failed").performClick()
        Host.runUntil { runs.get(run.id)!!.status == "COMPLETED" }
        // Only the failed A2 and the skipped A3 are texted again; A1 keeps its earlier SENT.
        assertEquals(listOf("+639170000002" to "Hi Client A2", "+639170000003" to "Hi Client A3"), Host.sent)
        assertEquals(listOf("SENT", "SENT", "SENT"), runBlocking { runs.logs(run.id) }.map { it.status })
        // The one original send plus the two retried ones gives 3 sent and no failures.
        assertEquals(3 to 0, runBlocking { runs.get(run.id)!! }.let { it.sent to it.failed })
    }
}
