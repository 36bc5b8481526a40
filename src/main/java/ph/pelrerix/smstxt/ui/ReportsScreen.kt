/*
 * Shows the list of batch runs and a detail dialog for one run. ReportsScreen collects the runs
 * table as a flow into Compose state and draws one card per run. A shared MutableState holds the
 * selected run: while it is non-null, RunDialog is shown, and dismissing the dialog sets it back
 * to null. RunDialog observes the runs again, plus that run's SMS logs, so its header and log list
 * update while it is open. Its buttons build a PDF report off the main thread, retry failed sends,
 * or pass control to the email and sync click handlers. logKey and logItemContent supply a log
 * row's key and its body.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.SmsLog
import ph.pelrerix.smstxt.report.Report
import ph.pelrerix.smstxt.util.Fmt
import ph.pelrerix.smstxt.util.Phone

/**
 * Status colours: Green marks SENT rows, Red marks FAILED rows and stopped runs, and Amber marks
 * SKIPPED rows.
 */
private val Green = Color(0xFF1B7F3B)
private val Red = Color(0xFFB3261E)
private val Amber = Color(0xFFB45309)

@Composable
fun ReportsScreen(modifier: Modifier) {
    // remember keeps one flow across recompositions instead of starting a new query each time.
    // Because the initial value is an empty list, the no-batches notice shows until the database
    // emits its first list.
    val runs by remember { App.instance.db.runs().observeAll() }.collectAsState(initial = emptyList())
    // The state object is kept as well as the delegate so it can be handed to BatchRunItem, while
    // openRun reads and clears it here.
    val openState = remember { mutableStateOf<BatchRun?>(null) }
    var openRun by openState

    LazyColumn(modifier = modifier.fillMaxSize().padding(12.dp)) {
        if (runs.isEmpty()) {
            item { NoBatchesNotice()(this) }
        }
        val cards = BatchRunItem(runs, openState)
        // Items are keyed by run id, so per-item Compose state stays with the same run when runs
        // are added or reordered.
        items(cards.items.size, key = { cards.items[it].id }) { cards(this, it) }
    }

    // The dialog exists only while a run is selected, and onDismiss clears the selection to close
    // it.
    openRun?.let { run -> RunDialog(run, onDismiss = { openRun = null }) }
}

/** Opens the run's dialog. */
internal class BatchRunOpenClick(private val run: BatchRun, private val openState: MutableState<BatchRun?>) : () -> Unit {
    /**
     * Writing the value recomposes every reader of the state. When given ReportsScreen's
     * openState, this makes openRun non-null and opens RunDialog for this run.
     */
    override fun invoke() { openState.value = run }
}

/** The run card's body; a stopped run is marked in red. */
@Composable
internal fun BatchRunContent(stopped: Boolean, run: BatchRun) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text((if (stopped) "⚠ " else "") + run.title, fontWeight = FontWeight.SemiBold, color = if (stopped) Red else Color.Unspecified)
        Text(Fmt.dateTime(run.startedAt) + "  ·  ${run.status}", fontSize = 12.sp, color = if (stopped) Red else Color.Gray)
        // Halted means some lots have neither been sent nor failed and the run is no longer
        // RUNNING. For example, total 10, sent 6, failed 2 and status DONE gives 8 < 10, so
        // "Halted" is appended.
        val halted = run.sent + run.failed < run.total && run.status != "RUNNING"
        Text(
            "Sent ${run.sent}  ·  Failed ${run.failed}" + (if (halted) "  ·  Halted" else "") + "  ·  Total ${run.total} lot(s)",
            fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
        Text("Email: ${run.emailStatus}", fontSize = 11.sp, color = Color.Gray)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RunDialog(run: BatchRun, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dao = App.instance.db.runs()
    // The initial value listOf(run) lets live fall back to the passed-in run until the flow emits.
    // After that, live tracks database updates for the same id.
    val runs by remember { dao.observeAll() }.collectAsState(initial = listOf(run))
    // Prefer the live copy of the run so status and counters stay current while the dialog is open
    val live = runs.find { it.id == run.id } ?: run
    // The State object is kept so it can be passed to RunDialogLogsContent, while logs gives a
    // plain read for the header and stop reason.
    val logsState = remember { dao.observeLogs(run.id) }.collectAsState(initial = emptyList())
    val logs by logsState
    // busy is shared by Share PDF and Retry failed, so only one of those actions runs at a time.
    // retrying only changes the retry button's label.
    var busy by remember { mutableStateOf(false) }
    var retrying by remember { mutableStateOf(false) }
    val emailing = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }

    // The stop reason is recomputed only when the live run or its logs change, not on every
    // recomposition.
    val stop = remember(live, logs) { Report.inferStopReason(live, logs) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(live.title) },
        text = {
            Column {
                stop?.let {
                    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Red.copy(alpha = 0.12f)).padding(10.dp)) {
                        Text("🚨 $it", color = Red, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(6.dp))
                }
                Text("${Fmt.dateTime(live.startedAt)} · ${live.status}", style = MaterialTheme.typography.bodySmall)
                // Here the halted count comes from SKIPPED log rows, whereas the card derives
                // "Halted" from the run's counters.
                val skipped = logs.count { it.status == "SKIPPED" }
                Text(
                    "Sent ${live.sent} · Failed ${live.failed}" + (if (skipped > 0) " · Halted $skipped" else "") + " · Total ${live.total} lot(s)",
                    fontWeight = FontWeight.Medium,
                )
                Text("Email: ${live.emailStatus}", style = MaterialTheme.typography.labelSmall)
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                // The height cap keeps a long log list scrolling inside the dialog instead of
                // pushing the buttons off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp), content = RunDialogLogsContent(logsState))
            }
        },
        confirmButton = {
            FlowRow {
                // Enabled only when neither shared action is in progress and the run is not
                // RUNNING.
                TextButton(enabled = !busy && live.status != "RUNNING", onClick = {
                    busy = true
                    scope.launch {
                        // The logs are read again through dao.logs rather than taken from the
                        // observed list. Building the report runs on the IO dispatcher, and the
                        // returned path goes to the share intent.
                        val path = withContext(Dispatchers.IO) { Report.build(live, dao.logs(live.id)) }
                        ReportExport.sharePdf(ctx, path)
                        busy = false
                    }
                }) { Text("Share PDF") }
                TextButton(enabled = !busy && live.status != "RUNNING", onClick = {
                    busy = true; retrying = true
                    scope.launch {
                        // Runs on the IO dispatcher. busy and retrying are reset only after
                        // retryFailed returns.
                        withContext(Dispatchers.IO) { RunnerService.retryFailed(ctx, live) }
                        busy = false; retrying = false
                    }
                }) { Text(if (retrying) "Retrying…" else "Retry failed") }
                // No enabled guard here: each tap builds the same report on IO and passes its path
                // to emailPdf.
                TextButton(onClick = {
                    scope.launch {
                        val path = withContext(Dispatchers.IO) { Report.build(live, dao.logs(live.id)) }
                        ReportExport.emailPdf(ctx, path)
                    }
                }) { Text("Email to me") }
                // emailing is passed as a MutableState so the click handler and the label read the
                // same flag. The button is disabled while the flag is true.
                TextButton(enabled = !emailing.value, onClick = RunDialogEmailClick(scope, emailing, dao, live, ctx)) { RunDialogEmailLabel(emailing)(this) }
                // syncing is passed to the click handler the same way, and the button stays
                // disabled while syncing.value is true.
                TextButton(enabled = !syncing.value, onClick = RunDialogSyncClick(scope, syncing, ctx, live, dao)) { SyncWebLabel()(this) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Log rows are keyed by log id. */
internal fun logKey(log: SmsLog): Any = log.id

/** One log row; statuses other than SENT, FAILED and SKIPPED fall back to gray. */
@Composable
internal fun logItemContent(log: SmsLog) {
    val statusColor = when (log.status) {
        "SENT" -> Green
        "FAILED" -> Red
        "SKIPPED" -> Amber
        else -> Color.Gray
    }
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text("${log.lot} · ${log.name}", fontWeight = FontWeight.Medium, fontSize = 13.sp)
        // The error text is appended only when it is not blank.
        Text(
            "${Phone.display(log.phone)} · ${log.status}" + (if (!log.error.isNullOrBlank()) " — ${log.error}" else "") +
                "  ${Fmt.time(log.at)}",
            fontSize = 11.sp,
            color = statusColor,
        )
    }
}
