/*
 * Tests the stopped-batch alert on the main screen. Before each test, a stopped run is stored with
 * one FAILED and one SKIPPED log, and the test waits until the alert shows the failed number. One
 * test stops queued bulk work from the alert. The other test retries the run's texts through
 * Host's simulated network.
 */
package ph.pelrerix.smstxt

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.data.SmsLog
import ph.pelrerix.smstxt.sched.Scheduler

/** The stopped-batch alert on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainAlertTest {
    /**
     * Order 0 makes the host rule the outer one: the app is started before the Compose rule
     * launches the activity, and the wait for bulk work runs after the UI rule ends.
     */
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = appRule()
    private val runs get() = Host.app.db.runs()
    private var runId = 0L

    @Before fun stoppedRun() = runBlocking {
        // A one-second pause between texts keeps the retry quick.
        Host.app.settings.delaySeconds = 1
        runId = runs.insert(BatchRun(scheduleId = null, title = "Due 15", startedAt = System.currentTimeMillis() + 60_000, total = 2, failed = 1, status = "STOPPED - SEND FAILED"))
        runs.insertLog(SmsLog(runId = runId, lot = "A1", phone = "+639170000001", name = "Ana", location = "S1", amount = 1.0, dueDay = 15, message = "Hi Ana", status = "FAILED", error = "No signal"))
        runs.insertLog(SmsLog(runId = runId, lot = "A2", phone = "+639170000002", name = "Ben", location = "S1", amount = 1.0, dueDay = 15, message = "Hi Ben", status = "SKIPPED"))
        // The number is shown in local 0-prefixed form, which proves the alert read the FAILED log
        // rather than the SKIPPED one.
        ui.waitFor("First failed SMS: 09170000001")
    }

    @Test fun stopBatchCancelsTheBulkWork() {
        val schedule = runBlocking { Host.app.db.schedules().insert(Schedule(title = "t", template = "x", anchorAt = 0, recurrence = Recurrence.ONCE, nextRunAt = null)) }
        // A real schedule is enqueued so that "bulk-queue" work exists for Stop Batch to cancel.
        Scheduler.enqueueRun(Host.app, schedule, manual = true)
        ui.onNodeWithText("Stop Batch").performClick()
        val work = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("bulk-queue")
        // Every work item under the unique name must be CANCELLED; the rule's final wait then
        // passes, because cancelled work counts as finished.
        Host.runUntil { work.get().all { it.state == WorkInfo.State.CANCELLED } }
        ui.onNodeWithText("Stop Batch").assertDoesNotExist()
    }

    @Test fun retryFailedSmsResendsTheFailedAndSkippedTexts() {
        ui.onNodeWithText("Retry failed SMS").performClick()
        // Both logs are sent again, the failed one first, and the run ends COMPLETED.
        Host.runUntil { runs.get(runId)!!.status == "COMPLETED" }
        assertEquals(listOf("+639170000001" to "Hi Ana", "+639170000002" to "Hi Ben"), Host.sent)
        ui.onNodeWithText("Retry failed SMS").assertDoesNotExist()
    }
}
