/*
 * Launches the main activity and checks that the notification channels "send", "done" and "alert"
 * already exist at start. It also opens each tab in turn, checking for one label that only that
 * tab shows. The Host rule is ordered ahead of the Compose rule, as in the other screen tests.
 */
package ph.pelrerix.smstxt

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ph.pelrerix.smstxt.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = appRule()

    @Test fun startsOnTheMainScreenAndEachTabOpens() {
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        // The channels are compared as a set, so their order does not matter, but an extra or
        // missing channel fails.
        assertEquals(setOf("send", "done", "alert"), nm.notificationChannels.map { it.id }.toSet())
        ui.onNodeWithText("SMS TXT for SMS Blast").assertIsDisplayed()
        ui.onNodeWithText("Import CSV / XLSX").assertIsDisplayed()
        ui.onNodeWithText("Schedules").performClick()
        ui.onNodeWithText("Auto-setup monthly reminders").assertIsDisplayed()
        ui.onNodeWithText("Send History").performClick()
        // With substring set, only this phrase has to appear inside the empty-history text.
        ui.onNodeWithText("No batches sent yet", substring = true).assertIsDisplayed()
        // Taken with onFirst because "Settings" matches more than one node.
        ui.onAllNodesWithText("Settings").onFirst().performClick()
        ui.onNodeWithText("Send test e-mail").assertExists()
    }
}
