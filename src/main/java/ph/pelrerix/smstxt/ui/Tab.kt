/*
 * Lists the app's navigation tabs, each pairing a visible label with a Material icon.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each label is written out rather than taken from the entry name.
 */
internal enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes any ordinal-based
     * indexing.
     */
    Clients("Clients", Icons.Default.People),
    Schedules("Schedules", Icons.Default.Schedule),
    Reports("Reports", Icons.Default.Assessment),
    Settings("Settings", Icons.Default.Settings),
}
