/*
 * Builds the app's root screen: a scaffold whose bottom bar selects one of four tab screens, with
 * an alert laid over it when the active run has stopped. The alert reads two flows in turn. The
 * runs list supplies the active run, and that run's id keys a log flow from which the first failed
 * number is taken. Its buttons stop the run through App.instance.stopRun or resume it through
 * resumePausedBatch. Every way out writes the run id to dismissedRunId. The object is called like
 * a composable function through its invoke operator.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.flow.flowOf
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.util.Phone

/**
 * Main screen: an alert for a stopped run, shown over a four-tab scaffold.
 */
internal object MainScreen {
    /**
     * TopAppBar is an experimental Material 3 API and needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Saveable, so the selected tab survives configuration changes.
        var tab by rememberSaveable { mutableStateOf(Tab.Clients) }

        val runs by remember {
            // The first run emitted is taken as the active one. Until the database emits, the list
            // is empty and no dialog shows.
            App.instance.db.runs().observeAll()
        }.collectAsState(initial = emptyList())

        // Null when there are no runs, which makes stoppedOnFailure false.
        val activeRun = runs.firstOrNull()
        // Any status starting with "STOPPED" counts, including "STOPPED - SEND FAILED".
        val stoppedOnFailure = activeRun?.status?.startsWith("STOPPED") == true

        // -1 means no run has been dismissed yet. It is saved so that a rotation does not bring
        // the dialog back.
        var dismissedRunId by rememberSaveable { mutableLongStateOf(-1L) }
        // Keyed on the run id, so the log flow is rebuilt when the active run changes. With no
        // run, the logs are an empty list.
        val activeLogs by remember(activeRun?.id) {
            if (activeRun != null) App.instance.db.runs().observeLogs(activeRun.id)
            else flowOf(emptyList())
        }.collectAsState(initial = emptyList())

        // Only the first FAILED log is reported.
        val failed = activeLogs.firstOrNull { it.status == "FAILED" }
        // Shown once per stopped run until the user dismisses it.
        if (stoppedOnFailure && dismissedRunId != activeRun.id) {
            // Empty when no log has failed, which switches the dialog to its generic line. A blank
            // phone shows as "No Number".
            val failNumber = if (failed == null) "" else (if (failed.phone.isBlank()) "No Number" else Phone.display(failed.phone))
            // Dismissing, stopping and resuming all record the run id, so the dialog stays hidden
            // for this run afterwards.
            AlertDialog(
                onDismissRequest = { dismissedRunId = activeRun.id },
                icon = MainScreenParts.stoppedAlertIcon,
                title = MainScreenParts.stoppedAlertTitle,
                text = {
                    Column {
                        Text("SMS sending stopped on the first failure for \"${activeRun.title}\".")
                        // A failed log with a number shows its display form, e.g. "+639171234567"
                        // reads "First failed SMS: 09171234567".
                        Text(if (failNumber.isBlank()) "No more suspected SMS are being sent from this batch." else "First failed SMS: $failNumber")
                        Text("No more SMS from this batch will be sent until you press Retry failed SMS.", fontWeight = FontWeight.SemiBold)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        App.instance.stopRun()
                        dismissedRunId = activeRun.id
                    }, content = MainScreenParts.stopBatchLabel)
                },
                dismissButton = {
                    TextButton(onClick = {
                        App.instance.resumePausedBatch(activeRun.id)
                        dismissedRunId = activeRun.id
                    }, content = MainScreenParts.retryFailedLabel)
                }
            )
        }

        // The top bar's colours are fixed here and do not follow the theme.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("SMS TXT for SMS Blast") },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF17171A), titleContentColor = Color.White)
                )
            },
            bottomBar = {
                NavigationBar {
                    NavigationBarItem(
                        selected = tab == Tab.Clients,
                        onClick = { tab = Tab.Clients },
                        icon = { Icon(Icons.Default.Groups, contentDescription = "Clients & Batches") },
                        label = { Text("Clients & Batches") }
                    )
                    NavigationBarItem(
                        selected = tab == Tab.Schedules,
                        onClick = { tab = Tab.Schedules },
                        icon = { Icon(Icons.Default.Timer, contentDescription = "Schedules") },
                        label = { Text("Schedules") }
                    )
                    // This tab is internally named Reports but is labelled "Send History", and its
                    // icon's description is "History".
                    NavigationBarItem(
                        selected = tab == Tab.Reports,
                        onClick = { tab = Tab.Reports },
                        icon = { Icon(Icons.Default.History, contentDescription = "History") },
                        label = { Text("Send History") }
                    )
                    NavigationBarItem(
                        selected = tab == Tab.Settings,
                        onClick = { tab = Tab.Settings },
                        icon = { Icon(Icons.Default.DoneAll, contentDescription = "Settings") },
                        label = { Text("Settings") }
                    )
                }
            }
        ) { padding ->
            val m = Modifier.padding(padding)
            // Each tab gets the Scaffold padding so its content clears the top and bottom bars.
            when (tab) {
                // ClientsScreen serves the tab labelled "Clients & Batches".
                Tab.Clients -> ClientsScreen(m)
                Tab.Schedules -> SchedulesScreen(m)
                Tab.Reports -> ReportsScreen(m)
                Tab.Settings -> SettingsScreen(m)
            }
        }
    }
}
