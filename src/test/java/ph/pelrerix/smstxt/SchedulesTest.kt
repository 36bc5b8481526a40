/*
 * Tests the Schedules tab through Compose: the card, the editor, automatic setup, the enable
 * switch and delete. armed stores a monthly schedule that is due in one day and arms its alarm
 * through Scheduler.arm. alarms re-reads the shadow AlarmManager's list on every access, so it
 * shows the state after each UI action. UI changes are saved in the background, so the tests poll
 * the DAO with Host.runUntil(10) before checking.
 */
package ph.pelrerix.smstxt

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.ui.MainActivity
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Fmt

/**
 * The host rule is outer (order 0), so the app starts before the activity launches.
 */
@RunWith(RobolectricTestRunner::class)
class SchedulesTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = appRule()
    private val dao get() = Host.app.db.schedules()
    private fun all() = runBlocking { dao.all() }
    private val alarms get() = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Fixed when the test instance is built, so the card text and the stored schedule share the
     * same time.
     */
    private val later = System.currentTimeMillis() + 86_400_000

    private fun armed(s: Schedule = Schedule(title = "Due 15", template = "Hi {client}", anchorAt = later, recurrence = Recurrence.MONTHLY, nextRunAt = later, targetDueDay = 15)) =
        runBlocking { s.copy(id = dao.insert(s)) }.also { Scheduler.arm(Host.app, it) }

    private fun openTab() = ui.onNodeWithText("Schedules").performClick()

    @Test fun cardShowsTheRuleTheNextSendAndTheLots() {
        // Two lots are due on the 15th, one of them without a number; B1 is due on the 20th.
        runBlocking { Host.app.db.clients().upsertAll(listOf(lot("A1", 15, "+639170000001"), lot("A2", 15, ""), lot("B1", 20, "+639170000003"))) }
        armed()
        openTab()
        ui.waitFor("Due 15 (15th of the month)")
        ui.onNodeWithText("Next send: ${Fmt.dateTime(later)}").assertExists()
        // Both due-15 lots are counted, including the one without a number, which is also flagged
        // below.
        ui.onNodeWithText("2 lot(s) due (Due 15)").assertExists()
        ui.onNodeWithText("⚠ 1 lot(s) without a number").assertExists()
    }

    @Test fun aNewScheduleIsSavedAndArmed() {
        openTab()
        ui.onNodeWithContentDescription("Add schedule").performClick()
        ui.onNodeWithText("Title").performTextClearance()
        ui.onNodeWithText("Title").performTextInput("Rent")
        // Scrolling first, because the due-day options can be off screen.
        ui.onNodeWithText("Due 10").performScrollTo().performClick()
        ui.onNodeWithText("Save").performClick()
        Host.runUntil(10) { all().isNotEmpty() }
        val s = all().single()
        // A new schedule's next run equals its anchor, and exactly one alarm is armed for it.
        assertEquals(listOf("Rent", 10, Recurrence.MONTHLY, s.anchorAt), listOf(s.title, s.targetDueDay, s.recurrence, s.nextRunAt))
        assertTrue(s.anchorAt > System.currentTimeMillis())
        assertEquals(s.nextRunAt, alarms.single().triggerAtTime)
    }

    @Test fun aTimeInThePastKeepsSaveOff() {
        // A ONCE schedule dated an hour ago, with no next run.
        armed(Schedule(title = "Once", template = "Hi", anchorAt = System.currentTimeMillis() - 3_600_000, recurrence = Recurrence.ONCE, nextRunAt = null))
        openTab()
        ui.waitFor("Once")
        ui.onNodeWithText("Edit").performScrollTo().performClick()
        ui.onNodeWithText("Save").assertIsNotEnabled()
        // performScrollTo fails when the node does not exist, so this line also checks that the
        // warning is shown.
        ui.onNodeWithText("⚠ The selected date/time is in the past").performScrollTo()
    }

    @Test fun autoSetupMakesTheSixMonthlySchedulesArmed() {
        openTab()
        ui.onNodeWithText("One click creates", substring = true).performClick()
        ui.onNodeWithText("Create 6 schedules").performClick()
        Host.runUntil(10) { all().size == 6 }
        // One schedule for each entry of DueMatcher.DUE_DAYS, compared after sorting.
        assertEquals(DueMatcher.DUE_DAYS, all().map { it.targetDueDay }.sorted())
        assertTrue(all().all { it.recurrence == Recurrence.MONTHLY && it.nextRunAt!! > System.currentTimeMillis() })
        // Compared as sets: every next-run time has an alarm and no alarm is left over.
        assertEquals(all().map { it.nextRunAt }.toSet(), alarms.map { it.triggerAtTime }.toSet())
    }

    @Test fun theSwitchDisarmsAndRearms() {
        val s = armed()
        openTab()
        ui.waitFor("Due 15")
        // The card's switch is the only toggleable node; the first click disables the schedule and
        // cancels its alarm, the second re-arms it for the same nextRunAt.
        ui.onNode(isToggleable()).performClick()
        Host.runUntil(10) { !all().single().enabled }
        assertTrue(alarms.isEmpty())
        ui.onNode(isToggleable()).performClick()
        Host.runUntil(10) { alarms.isNotEmpty() }
        assertEquals(s.nextRunAt, alarms.single().triggerAtTime)
    }

    @Test fun deleteCancelsTheAlarmAndKeepsPastReports() {
        val s = armed()
        val report = runBlocking { Host.app.db.runs().insert(BatchRun(scheduleId = s.id, title = "Due 15", startedAt = 0, status = "COMPLETED")) }
        openTab()
        ui.waitFor("Due 15")
        ui.onNodeWithText("Delete").performScrollTo().performClick()
        // The second Delete is the confirmation dialog's button, told apart from the card's by its
        // dialog ancestor.
        ui.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        Host.runUntil(10) { all().isEmpty() }
        assertTrue(alarms.isEmpty())
        // The past run that refers to the deleted schedule is kept.
        assertNotNull(runBlocking { Host.app.db.runs().get(report) })
    }
}
