/*
 * Helpers shared by the Robolectric screen tests: the main-screen Compose rule, a wait for text to
 * appear, and a builder for test clients.
 */
package ph.pelrerix.smstxt

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.Dispatchers
import ph.pelrerix.smstxt.ui.MainActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import ph.pelrerix.smstxt.data.Client

/**
 * The main screen, its coroutines on the main thread as on a device (the test rule's own
 * dispatcher would resume them on whatever thread finishes the work).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule(MainActivity::class.java, effectContext = Dispatchers.Main)

/** Waits until a node with [text] shows. */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    Host.runUntil(10) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Builds an active client with a fixed 1500.0, blank text fields and a key from
 * Client.makeKey(site, lot); lot("7", 15, "0917") gets the name "Client 7" and the site "S1".
 */
fun lot(lot: String, due: Int, phone: String, name: String = "Client $lot", site: String = "S1", active: Boolean = true) =
    Client(Client.makeKey(site, lot), lot, "", site, name, 1500.0, due, "", phone, active)
