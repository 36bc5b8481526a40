/*
 * Shows the list of message schedules and the dialogs that create, bulk-create, edit, send and
 * delete them. SchedulesScreen collects schedules and active clients from database flows and keeps
 * the editing, send-confirm and delete-confirm targets in MutableState holders. It hands those
 * holders to the per-card content, so a card button only sets a value and the matching dialog
 * opens at screen level. The editor turns the picked local date-time into epoch millis in Fmt.zone
 * and asks Scheduler.nextOccurrence for the next run. A null result blocks saving. Saving, bulk
 * creation and sending run as coroutines launched from the screen's scope.
 */
package ph.pelrerix.smstxt.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.Recurrence
import ph.pelrerix.smstxt.data.Schedule
import ph.pelrerix.smstxt.data.ScheduleDao
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Fmt
import ph.pelrerix.smstxt.util.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the one-line summary shown on each card from the recurrence and the due-day rule. For
 * example, a WEEKLY schedule anchored on a Tuesday at 09:00 with targetDueDay 0 and daysBeforeDue
 * 2 gives "Every Tuesday at 9:00 AM · Auto-match Due Day (2d before)".
 */
private fun recLabel(s: Schedule): String {
    // Converts in Fmt.zone, the same zone the editor uses to build anchorAt, so the time shown
    // matches the time that was picked.
    val dt = Instant.ofEpochMilli(s.anchorAt).atZone(Fmt.zone)
    val t = DateTimeFormatter.ofPattern("h:mm a").format(dt)
    val rec = when (s.recurrence) {
        Recurrence.ONCE -> "One time"
        Recurrence.DAILY -> "Every day at $t"
        // DayOfWeek names are upper-case enum constants, so TUESDAY is lower-cased and then
        // capitalised to "Tuesday".
        Recurrence.WEEKLY -> "Every ${dt.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }} at $t"
        // Uses the anchor's own day of month. An anchor on the 31st reads "day 31" whatever the
        // current month's length.
        Recurrence.MONTHLY -> "Every month on day ${dt.dayOfMonth} at $t"
    }
    // Encodes the due-day rule: -1 targets every due day, 0 auto-matches with an optional offset,
    // and any other value targets that one day.
    val rule = when (s.targetDueDay) {
        -1 -> "All Due Days"
        0 -> if (s.daysBeforeDue > 0) "Auto-match Due Day (${s.daysBeforeDue}d before)" else "Auto-match Due Day"
        else -> "Due ${s.targetDueDay} only"
    }
    return "$rec · $rule"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchedulesScreen(modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from the App singleton on every recomposition. Only the Flow built from it is
    // remembered.
    val dao = App.instance.db.schedules()
    // remember keeps the same Flow across recompositions, so collectAsState does not resubscribe.
    // Until the first emission the list is empty, so the empty hint can show briefly.
    val schedules by remember { dao.observeAll() }.collectAsState(initial = emptyList())
    // Kept as the State object rather than a delegate because it is passed on to the card content,
    // which reads it there.
    val clientsState = remember { App.instance.db.clients().observeActive() }.collectAsState(initial = emptyList())
    val clients by clientsState
    // Held as a MutableState so cards can set it directly through .value. The send and delete
    // holders below work the same way.
    val editingState = remember { mutableStateOf<Schedule?>(null) }
    var editing by editingState
    // Separate from editing. The editor opens for a new schedule when this is true and editing is
    // null.
    var creating by remember { mutableStateOf(false) }
    var showSetup by remember { mutableStateOf(false) }
    val confirmSendState = remember { mutableStateOf<Schedule?>(null) }
    val confirmSend by confirmSendState
    val confirmDeleteState = remember { mutableStateOf<Schedule?>(null) }
    val confirmDelete by confirmDeleteState

    Box(modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            contentPadding = PaddingValues(bottom = 88.dp)
        ) {
            // The auto-setup prompt is always the first list item, ahead of the hint and the
            // schedule cards.
            item { AutoSetupPrompt(onClick = { showSetup = true }) }
            // Only emitted when the list is empty, including before the database's first emission.
            if (schedules.isEmpty()) item { NoSchedulesHint() }
            // Keying by id keeps each card's state attached to its schedule when the list
            // reorders.
            // One snapshot of the list for the count, keys and cards.
            val list = schedules
            // Called while the LazyColumn content is being built. It returns a function that
            // items() invokes with the item scope and an index into the same snapshot.
            val cards = ScheduleItemContent(list, clientsState, scope, dao, ctx, editingState, confirmSendState, confirmDeleteState)
            items(list.size, key = { list[it].id }) { cards(this, it) }
        }

        // Add button — opens the editor for a new schedule
        FloatingActionButton(
            onClick = { creating = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = Gold
        ) { AddIcon() }
    }

    // Auto-setup dialog — one-click setup of all 6 monthly due-day reminders
    if (showSetup) {
        // The callback's arguments are passed on in a different order: daysBefore first, then
        // hour, minute, filter and template. The dialog closes at once without waiting for the
        // launched coroutine.
        AutoSetupDialog(
            onDismiss = { showSetup = false },
            onConfirm = { hour, minute, daysBefore, template, locFilter ->
                scope.launch { createMonthlySchedules(daysBefore, hour, minute, locFilter, template, dao, ctx) }
                showSetup = false
            }
        )
    }

    // The editor leaves the composition when it closes, so its remembered fields are rebuilt from
    // the schedule the next time it opens.
    if (creating || editing != null) {
        val s = editing
        // The first active client, if any, feeds the live preview. With no clients the editor
        // falls back to its own sample client.
        ScheduleEditor(
            existing = s, sample = clients.firstOrNull(),
            onDismiss = { creating = false; editing = null },
            onSave = { edited ->
                scope.launch { saveSchedule(edited, dao, ctx) }
                creating = false; editing = null
            }
        )
    }

    // Shown while confirmSendState holds a schedule. The recipient count comes from recipients()
    // against the currently loaded active clients.
    confirmSend?.let { s ->
        AlertDialog(
            onDismissRequest = CancelSendAction(confirmSendState),
            confirmButton = { TextButton(SendNowAction(ctx, s, confirmSendState)) { SendConfirmLabel() } },
            dismissButton = { TextButton(CancelSendAction(confirmSendState)) { CancelLabel() } },
            title = { SendTitle() },
            text = {
                Text("This will immediately send \"${s.title}\" to ${recipients(clients, s)} matching lot(s). Clients with multiple lots on this due day receive 1 SMS per lot. A report will be e-mailed when done.")
            }
        )
    }

    // Shown while confirmDeleteState holds a schedule. Confirming and cancelling both go through
    // action objects that receive that same state holder.
    confirmDelete?.let { s ->
        AlertDialog(
            onDismissRequest = CancelDeleteAction(confirmDeleteState),
            confirmButton = { TextButton(DeleteScheduleAction(ctx, s, scope, dao, confirmDeleteState)) { DeleteConfirmLabel() } },
            dismissButton = { TextButton(CancelDeleteAction(confirmDeleteState)) { CancelLabel() } },
            title = { DeleteTitle() },
            text = { Text("\"${s.title}\" will no longer be sent. Past reports are kept.") }
        )
    }
}

/**
 * Collects the settings shared by the bulk monthly setup: time of day, days before due, template
 * and site filter. Confirm is disabled while the template is blank, and the filter is passed on
 * exactly as typed.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AutoSetupDialog(
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int, daysBefore: Int, template: String, locationFilter: String) -> Unit
) {
    // The defaults are 9:00 AM on the due day itself, with no site filter.
    var hour by remember { mutableIntStateOf(9) }
    var minute by remember { mutableIntStateOf(0) }
    var daysBefore by remember { mutableIntStateOf(0) }
    var template by remember { mutableStateOf("Hi {client}, friendly reminder from Acme Realty that your monthly payment of {monthly} for {site} Lot {lot} is due on the {due} ({date}). Thank you!") }
    var locationFilter by remember { mutableStateOf("") }
    val ctx = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(hour, minute, daysBefore, template, locationFilter) },
                enabled = template.isNotBlank()
            ) { AutoSetupConfirmLabel() }
        },
        dismissButton = { TextButton(onDismiss) { CancelLabel() } },
        title = { AutoSetupTitle() },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("Creates 6 monthly schedules corresponding to the Due Day sections in your Summary 5.10.15.20.25.30 sheet.",
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))

                // Days before due
                Text("When to send each month:", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Offers offsets of 0 to 3 days. Each chip is selected when its value equals
                    // daysBefore, so exactly one chip is highlighted.
                    listOf(0 to "On Due Day (5, 10, 15…)", 1 to "1 day before", 2 to "2 days before", 3 to "3 days before").forEach { (v, lbl) ->
                        FilterChip(daysBefore == v, { daysBefore = v }, label = { Text(lbl) })
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Time
                Text("Time of day:", style = MaterialTheme.typography.labelLarge)
                // The picker opens at the current hour and minute and writes both back together
                // when the user confirms.
                OutlinedButton({ showTimePicker(ctx, hourInit = hour, minuteInit = minute) { h, m ->
                    hour = h; minute = m
                } }) { TimeButtonLabel(hour, minute) }
                Spacer(Modifier.height(8.dp))

                // Template
                OutlinedTextField(template, { template = it }, Modifier.fillMaxWidth(), label = { TemplateLabel() }, minLines = 3)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Template.PLACEHOLDERS.forEach {
                        // Appends the placeholder to the end of the template, not at the cursor.
                        AssistChip({ template += it }, label = { PlaceholderChipLabel(it) })
                    }
                }

                // Optional location filter
                OutlinedTextField(locationFilter, { locationFilter = it }, Modifier.fillMaxWidth(), label = { SiteFilterLabel() }, placeholder = { SiteFilterHint() }, singleLine = true)
            }
        }
    )
}

/**
 * Edits a copy of an existing schedule, or builds a new one when existing is null. The date-time,
 * recurrence and due-day choices are recomputed into an anchor and next run on every
 * recomposition. Those values drive the preview, the warning line and whether Save is enabled.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ScheduleEditor(
    existing: Schedule?, sample: Client?,
    onDismiss: () -> Unit, onSave: (Schedule) -> Unit
) {
    val ctx = LocalContext.current
    // remember has no keys, so existing is read only on first composition. A different schedule
    // needs the editor to leave and re-enter the composition.
    var title by remember { mutableStateOf(existing?.title ?: "Monthly payment reminder") }
    var template by remember {
        mutableStateOf(existing?.template ?: "Hi {client}, friendly reminder from Acme Realty that your monthly payment of {monthly} for {site} Lot {lot} is due on the {due} ({date}). Thank you!")
    }
    var rec by remember { mutableStateOf(existing?.recurrence ?: Recurrence.MONTHLY) }
    // Uses the same encoding as recLabel: 0 is auto-match, -1 is all due days, and a positive
    // value is one specific day.
    var targetDueDay by remember { mutableIntStateOf(existing?.targetDueDay ?: 0) }
    var daysBeforeDue by remember { mutableIntStateOf(existing?.daysBeforeDue ?: 0) }
    var filter by remember { mutableStateOf(existing?.locationFilter ?: "") }
    // A new schedule defaults to the next whole hour. At 14:37, for example, it starts at
    // 15:00:00.0 local time.
    var at by remember {
        mutableStateOf(
            existing?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it.anchorAt), Fmt.zone) }
                ?: LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0)
        )
    }
    // Interprets the local date-time in Fmt.zone and converts it to epoch millis, which become
    // anchorAt on save.
    val anchor = ZonedDateTime.of(at, Fmt.zone).toInstant().toEpochMilli()
    // null means there is no upcoming occurrence. That disables Save and switches the status line
    // to the past-time warning.
    val next = Scheduler.nextOccurrence(anchor, rec, System.currentTimeMillis())

    val currency = App.instance.settings.currency

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val base = existing ?: Schedule(
                        title = title.trim(), template = template, recurrence = rec,
                        anchorAt = anchor, nextRunAt = next, targetDueDay = targetDueDay,
                        daysBeforeDue = daysBeforeDue,
                        locationFilter = filter.trim()
                    )
                    onSave(base.copy(
                        title = title.trim(), template = template, recurrence = rec,
                        anchorAt = anchor, nextRunAt = next, targetDueDay = targetDueDay,
                        daysBeforeDue = daysBeforeDue,
                        locationFilter = filter.trim()
                    ))
                },
                enabled = title.isNotBlank() && template.isNotBlank() && next != null
            ) { SaveLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelLabel() } },
        title = { Text(if (existing == null) "New schedule" else "Edit schedule") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { TitleLabel() }, singleLine = true)
                OutlinedTextField(template, { template = it }, Modifier.fillMaxWidth(), label = { TemplateLabel() }, minLines = 4)
                Text("Tap to insert:", style = MaterialTheme.typography.labelSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Template.PLACEHOLDERS.forEach {
                        AssistChip({ template += it }, label = { PlaceholderChipLabel(it) })
                    }
                }
                // Live preview
                val previewClient = sample ?: Client("SAN NICOLAS|01-02-002", "01-02-002", "", "SAN NICOLAS",
                    "Sample Client", 12222.0, if (targetDueDay > 0) targetDueDay else 5, "", "+639170000000")
                // Renders against the next send time, or the anchor when there is none, so date
                // placeholders show the date that would actually be used.
                val preview = Template.render(template, previewClient, currency, next ?: anchor)
                // A single GSM-7 SMS holds 160 characters; longer text is split into 153-character
                // segments. For example, 160 chars gives 1 and 161 gives 2. An empty preview gives 0.
                Text("Preview (${preview.length} chars, ${if (preview.length > 160) (preview.length + 152) / 153 else (preview.length + 159) / 160} SMS):",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.labelSmall)
                Text(preview, color = Navy, style = MaterialTheme.typography.bodySmall)

                // ── Due Day targeting ──────────────────────────────────────────
                Text("Which Due Day (Column F) to text?", modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = targetDueDay == 0,
                        onClick = { targetDueDay = 0 },
                        label = { AutoMatchChipLabel() }
                    )
                    // Chips for the standard due days sit between Auto-match and All. DueDayLabel
                    // returns a composable, which is invoked here.
                    DueMatcher.STANDARD_DUE_DAYS.forEach { day ->
                        FilterChip(
                            selected = targetDueDay == day,
                            onClick = { targetDueDay = day },
                            label = { DueDayLabel(day)() }
                        )
                    }
                    FilterChip(
                        selected = targetDueDay == -1,
                        onClick = { targetDueDay = -1 },
                        label = { AllDueDaysChipLabel() }
                    )
                }
                // The offset chips appear only for auto-match. Choosing a specific day does not
                // reset daysBeforeDue, and its value is still saved.
                if (targetDueDay == 0) {
                    Text("Auto-match offset:", modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.labelSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(0 to "Same day", 1 to "1d before", 2 to "2d before", 3 to "3d before").forEach { (v, lbl) ->
                            FilterChip(daysBeforeDue == v, { daysBeforeDue = v }, label = { Text(lbl) })
                        }
                    }
                }
                Text("First send date & time", modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The date picker keeps the current time of day, and the time picker keeps the
                    // date. Each change updates at, which recomputes anchor and next.
                    OutlinedButton(onClick = { showDatePicker(ctx, at) { at = it } }) { DateButtonLabel(anchor) }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { showTimePicker(ctx, at) { at = it } }) { TimeButtonLabel(at) }
                }
                Text("Repeat", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                // Scrolls horizontally so all four recurrence chips stay reachable on narrow
                // dialogs.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                ) {
                    listOf(Recurrence.ONCE to "Once", Recurrence.DAILY to "Daily",
                        Recurrence.WEEKLY to "Weekly", Recurrence.MONTHLY to "Monthly"
                    ).forEach { (v, lbl) ->
                        FilterChip(rec == v, { rec = v }, label = { Text(lbl) }, modifier = Modifier.padding(end = 4.dp))
                    }
                }
                OutlinedTextField(filter, { filter = it }, Modifier.fillMaxWidth(), label = { LocationFilterLabel() }, placeholder = { LocationFilterHint() }, singleLine = true)
                // Either shows the next send time or the warning, with the warning drawn in red.
                Text(
                    if (next != null) "Next send: ${Fmt.dateTime(next)}" else "⚠ The selected date/time is in the past",
                    color = if (next != null) Navy else Color(0xFFB3261E),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    )
}

/**
 * Counts active clients that DueMatcher accepts for this schedule. Matching is evaluated at the
 * schedule's next run, or at the current time when nextRunAt is null.
 */
private fun recipients(clients: List<Client>, s: Schedule): Int {
    val now = s.nextRunAt ?: System.currentTimeMillis()
    return clients.count { DueMatcher.matches(it, s, now) }
}

/**
 * The schedule card's body: title and on/off switch, recurrence and due rule, next send, the lots
 * due and those without a number, and the Edit / Send now / Delete actions.
 */
internal fun ScheduleCardContent(
    s: Schedule,
    dueDay: Int,
    forThis: List<Client>,
    blankCount: Int,
    coroutineScope: CoroutineScope,
    dao: ScheduleDao,
    ctx: Context,
    editing: MutableState<Schedule?>,
    confirmSend: MutableState<Schedule?>,
    confirmDelete: MutableState<Schedule?>,
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(12.dp)) {
        // The title takes all remaining width, which pushes the switch to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // arm cancels the alarm first and sets none for a disabled schedule.
            Switch(checked = s.enabled, onCheckedChange = { on ->
                val updated = s.copy(enabled = on)
                coroutineScope.launch { dao.update(updated); Scheduler.arm(ctx, updated) }
            })
        }
        // The recurrence line comes from recLabel, and the line below gives DueMatcher's own
        // description of the rule.
        Text(recLabel(s), style = MaterialTheme.typography.bodySmall)
        Text(DueMatcher.describe(s), style = MaterialTheme.typography.bodySmall, color = Navy)
        // A null nextRunAt reads "No next send set" instead of a time.
        Text(s.nextRunAt?.let { "Next send: ${Fmt.dateTime(it)}" } ?: "No next send set", style = MaterialTheme.typography.bodySmall)
        // Appends the due day only when it is positive. For example, 7 lots with dueDay 15 read "7
        // lot(s) due (Due 15)".
        Text("${forThis.size} lot(s) due" + (if (dueDay > 0) " (Due $dueDay)" else ""), fontWeight = FontWeight.Medium)
        // The warning line is omitted entirely when blankCount is 0.
        if (blankCount > 0) Text("⚠ $blankCount lot(s) without a number", color = Color(0xFFB3261E))
        Row {
            // Each button only stores this schedule in a shared holder. SchedulesScreen sees the
            // change and opens the editor or the matching confirm dialog.
            TextButton({ editing.value = s }) { Text("Edit") }
            TextButton({ confirmSend.value = s }) { Text("Send now") }
            TextButton({ confirmDelete.value = s }) { Text("Delete") }
        }
    }
}

/**
 * The whole card is the click target and opens the auto-setup dialog.
 */
@Composable
private fun AutoSetupPrompt(onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Auto-setup monthly reminders", fontWeight = FontWeight.SemiBold)
            Text("One click creates 6 schedules for Due 5, 10, 15, 20, 25 and 30.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Fixed-text and icon composables used as labels, titles and hints by the dialogs and list above.
 */
@Composable private fun NoSchedulesHint() = Text("No schedules yet. Tap + to add one, or use auto-setup.", color = Color.Gray, modifier = Modifier.padding(vertical = 16.dp))
@Composable private fun AddIcon() = Icon(Icons.Default.Add, contentDescription = "Add schedule")
@Composable private fun SendConfirmLabel() = Text("Send now")
@Composable private fun CancelLabel() = Text("Cancel")
@Composable private fun SendTitle() = Text("Send now?")
@Composable private fun DeleteConfirmLabel() = Text("Delete")
@Composable private fun DeleteTitle() = Text("Delete schedule?")
@Composable private fun AutoSetupConfirmLabel() = Text("Create 6 schedules")
@Composable private fun AutoSetupTitle() = Text("Auto-setup monthly reminders")
/**
 * Attaches the hour and minute to today's date only to reuse the formatter below. For example, 14
 * and 5 display as "2:05 PM".
 */
@Composable private fun TimeButtonLabel(hour: Int, minute: Int) = TimeButtonLabel(LocalDate.now().atTime(hour, minute))
@Composable private fun TimeButtonLabel(at: LocalDateTime) = Text(DateTimeFormatter.ofPattern("h:mm a").format(at))
@Composable private fun DateButtonLabel(anchorMs: Long) = Text(Fmt.date(anchorMs))
@Composable private fun TemplateLabel() = Text("Message template")
@Composable private fun PlaceholderChipLabel(p: String) = Text(p)
@Composable private fun SiteFilterLabel() = Text("Site filter (optional)")
@Composable private fun SiteFilterHint() = Text("All sites")
@Composable private fun SaveLabel() = Text("Save")
@Composable private fun TitleLabel() = Text("Title")
@Composable private fun AutoMatchChipLabel() = Text("Auto-match")
@Composable private fun AllDueDaysChipLabel() = Text("All due days")
@Composable private fun LocationFilterLabel() = Text("Location filter (optional)")
@Composable private fun LocationFilterHint() = Text("All locations")

/**
 * Opens the platform time picker in 12-hour mode (is24HourView is false) and reports the chosen
 * hour and minute.
 */
private fun showTimePicker(ctx: Context, hourInit: Int, minuteInit: Int, onPicked: (Int, Int) -> Unit) =
    TimePickerDialog(ctx, { _, h, m -> onPicked(h, m) }, hourInit, minuteInit, false).show()

/**
 * Keeps the date and seconds of at and replaces only the hour and minute with the picked values.
 */
private fun showTimePicker(ctx: Context, at: LocalDateTime, onPicked: (LocalDateTime) -> Unit) =
    showTimePicker(ctx, at.hour, at.minute) { h, m -> onPicked(at.withHour(h).withMinute(m)) }

/**
 * DatePickerDialog months run from 0 to 11, so the initial month is monthValue - 1 and the result
 * adds 1. Picking March gives m = 2, which becomes month 3, and the previous time of day is kept.
 */
private fun showDatePicker(ctx: Context, at: LocalDateTime, onPicked: (LocalDateTime) -> Unit) =
    DatePickerDialog(ctx, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d).atTime(at.toLocalTime())) }, at.year, at.monthValue - 1, at.dayOfMonth).show()
