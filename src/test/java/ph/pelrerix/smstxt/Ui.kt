package ph.pelrerix.smstxt

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import ph.pelrerix.smstxt.data.Client

/** Waits until a node with [text] shows. */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

fun lot(lot: String, due: Int, phone: String, name: String = "Client $lot", site: String = "S1", active: Boolean = true) =
    Client(Client.makeKey(site, lot), lot, "", site, name, 1500.0, due, "", phone, active)
