/*
 * Tests whole runs end to end: alarm or manual start, WorkManager worker, the simulated SMS
 * network, stored logs, notifications, and the report mail and web sync through the API stub. The
 * schedule helper stores a schedule whose anchor and next run default to one second ago, so it is
 * already due. finishedRun waits until the newest run leaves email status PENDING, which marks the
 * run's last step, and returns that run. Each test sets up clients and a schedule, triggers a run
 * and then checks Host.sent, the stored rows, the alarms or the notifications.
 */
package ph.pelrerix.smstxt

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.ui.SendNowAction
import stubs.ReportApiStub

/** Scheduled and manual runs, end to end: alarm, worker, SMS, logs, notifications, e-mail; boot. */
@RunWith(RobolectricTestRunner::class)
class RunsTest {
    @get:Rule val host = Host.rule
    private val db get() = Host.app.db
    private val api = ReportApiStub()
    /**
     * Re-read on every access, so it always reflects the current test's AlarmManager.
     */
    private val alarms get() = shadowOf(Host.app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        api.start()
        Host.app.settings.apiUrl = api.url
        Host.app.settings.delaySeconds = 1
    }

    @After fun tearDown() = api.stop()

    private fun schedule(due: Int, at: Long = System.currentTimeMillis() - 1000, rec: Recurrence = Recurrence.MONTHLY) = runBlocking {
        val s = Schedule(title = "Due $due", template = "Hi {client}, {monthly} for Lot {lot} is due on the {due}.",
            anchorAt = at, recurrence = rec, nextRunAt = at, targetDueDay = due)
        // The returned copy carries the id that Room assigned.
        s.copy(id = db.schedules().insert(s))
    }

    private fun clients(vararg c: Client) = runBlocking { db.clients().upsertAll(c.toList()) }

    /** Waits for the newest run to finish its e-mail step. */
    private fun finishedRun(): BatchRun {
        // Done means any email status other than PENDING, whether SENT or FAILED.
        Host.runUntil { db.runs().observeAll().first().firstOrNull()?.emailStatus?.let { it != "PENDING" } == true }
        return runBlocking { db.runs().observeAll().first().first() }
    }

    @Test fun alarmRunTextsTheDueClientsLogsAdvancesAndMailsTheReport() {
        clients(lot("A1", 15, "+639170000001"), lot("A2", 15, "+639170000002"), lot("B1", 20, "+639170000003"))
        val s = schedule(15)
        Scheduler.arm(Host.app, s)
        // Sending the armed alarm's PendingIntent acts as the alarm going off.
        alarms.nextScheduledAlarm!!.operation!!.send()
        val run = finishedRun()

        // Only the two clients due on the 15th are texted, in order; B1, due on the 20th, is left
        // out.
        assertEquals(listOf("+639170000001" to "Hi Client A1, ₱1,500.00 for Lot A1 is due on the 15th.",
            "+639170000002" to "Hi Client A2, ₱1,500.00 for Lot A2 is due on the 15th."), Host.sent)
        assertEquals("COMPLETED" to "SENT", run.status to run.emailStatus)
        assertEquals(listOf("SENT", "SENT"), runBlocking { db.runs().logs(run.id) }.map { it.status })
        val next = runBlocking { db.schedules().get(s.id)!! }.nextRunAt!!
        // The next run is recomputed from the anchor relative to now, and the alarm is re-armed
        // for that time.
        assertEquals(Scheduler.nextOccurrence(s.anchorAt, Recurrence.MONTHLY, System.currentTimeMillis()), next)
        assertEquals(next, alarms.nextScheduledAlarm!!.triggerAtTime)
        val csv = String(Base64.decode(api.mails.single().getString("csvBase64"), Base64.DEFAULT))
        // A header line plus the two logs.
        assertEquals(3, csv.trim().lines().size)
        // The web sync finishes separately from the mail, so it gets its own wait.
        Host.runUntil { api.batches.isNotEmpty() }
        assertEquals(2, api.batches.single().getJSONArray("logs").length())
    }

    @Test fun manualRunLeavesTheNextRunAlone() {
        clients(lot("A1", 15, "+639170000001"))
        // The anchor is a day ahead, so only the manual action can start a run now.
        val s = schedule(15, at = System.currentTimeMillis() + 86_400_000)
        SendNowAction(Host.app, s, mutableStateOf(s)).invoke()
        val run = finishedRun()
        assertEquals("Due 15 (manual) [Due 15]" to 1, run.title to Host.sent.size)
        // A manual run leaves nextRunAt as it was.
        assertEquals(s.nextRunAt, runBlocking { db.schedules().get(s.id)!! }.nextRunAt)
    }

    @Test fun aClientWithoutANumberStopsTheRunAndAlerts() {
        // A1 has no number and fails first; A2 is then skipped without being sent, so nothing
        // reaches the network.
        clients(lot("A1", 15, ""), lot("A2", 15, "+639170000002"))
        Scheduler.enqueueRun(Host.app, schedule(15).id, manual = false)
        val run = finishedRun()
        assertEquals("STOPPED - SEND FAILED", run.status)
        assertEquals(listOf("FAILED", "SKIPPED"), runBlocking { db.runs().logs(run.id) }.map { it.status })
        assertTrue(Host.sent.isEmpty())
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        Host.runUntil { nm.allNotifications.isNotEmpty() }
        assertEquals("alert", nm.allNotifications.single().channelId)
    }

    @Test fun aStopBetweenTextsEndsTheRunAsInterruptedAndReportsIt() {
        clients(lot("A1", 15, "+639170000001"), lot("A2", 15, "+639170000002"))
        // A five-second pause leaves time to stop the run after the first text.
        Host.app.settings.delaySeconds = 5
        Scheduler.enqueueRun(Host.app, schedule(15).id, manual = false)
        Host.runUntil { db.runs().observeAll().first().firstOrNull()?.sent == 1 }
        // Stops the run while the worker waits between texts.
        Host.app.stopRun()
        val run = finishedRun()
        // The interrupted run is still mailed and gets a finish time.
        assertEquals(listOf("INTERRUPTED", "SENT"), listOf(run.status, run.emailStatus))
        assertEquals(1, Host.sent.size)
        assertTrue(run.finishedAt != null)
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        Host.runUntil { nm.allNotifications.isNotEmpty() }
        // An interrupted run posts on the "done" channel, not "alert".
        assertEquals("done", nm.allNotifications.single().channelId)
    }

    @Test fun aRunWithNoDueClientEndsWithNoClients() {
        clients(lot("B1", 20, "+639170000003"))
        Scheduler.enqueueRun(Host.app, schedule(15).id, manual = false)
        // No client is due on the 15th, so the run ends with NO CLIENTS.
        assertEquals("NO CLIENTS", finishedRun().status)
    }

    @Test fun bootMarksRunningRunsAndCatchesUpOrRollsSchedulesForward() {
        clients(lot("A1", 15, "+639170000001"))
        val now = System.currentTimeMillis()
        // Inserted with its default status and no finish time; boot must mark it INTERRUPTED.
        val running = runBlocking { db.runs().insert(BatchRun(scheduleId = null, title = "old", startedAt = now - 60_000)) }
        // Missed one hour ago, so boot catches it up and it becomes the newest run.
        val late = schedule(15, at = now - 3_600_000)
        // A daily schedule three days late is rolled forward past now.
        val old = schedule(20, at = now - 3 * 86_400_000L, rec = Recurrence.DAILY)
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Both DAO calls are suspend functions, which runUntil's condition allows.
        Host.runUntil { db.runs().get(running)!!.status == "INTERRUPTED" && db.schedules().get(old.id)!!.nextRunAt!! > now }
        assertEquals(Scheduler.nextOccurrence(old.anchorAt, Recurrence.DAILY, System.currentTimeMillis()), runBlocking { db.schedules().get(old.id)!! }.nextRunAt)
        val caughtUp = finishedRun()
        assertEquals(late.id to 1, caughtUp.scheduleId to Host.sent.size)
    }
}
