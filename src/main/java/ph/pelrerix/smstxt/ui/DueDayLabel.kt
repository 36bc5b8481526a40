/*
 * Shows the day as text; for example, 15 renders as "Due 15".
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.material3.Text

internal class DueDayLabel(private val d: Int) { @androidx.compose.runtime.Composable operator fun invoke() { Text("Due ${d}") } }
