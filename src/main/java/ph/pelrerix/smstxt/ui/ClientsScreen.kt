/*
 * Shows the client list and runs two flows over it: a file import and a client add or edit.
 * Picking a file only stores its Uri in pendingUri, which opens a confirm dialog. Confirming hands
 * that Uri, the removeMissing choice and the importing and result states to ImportClickAction, and
 * a non-null result opens the summary dialog. A card gets the editing state through
 * ClientItemContent, and editing or adding opens ClientDialog, whose save and delete writes run in
 * the screen's coroutine scope. The list never changes local state itself: every write reaches it
 * when the DAO's observed flow emits again.
 */
package ph.pelrerix.smstxt.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import kotlinx.coroutines.launch
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.csv.ImportResult
import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Fmt
import ph.pelrerix.smstxt.util.Phone

/**
 * Shared by the blank-phone line, the Inactive marker and the Delete button.
 */
private val Red = Color(0xFFB3261E)

/** Clients tab: import from CSV/XLSX, the client list, and the add / edit dialog. */
@Composable
fun ClientsScreen(modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dao = App.instance.db.clients()
    // remember keeps a single flow across recompositions, and the list is empty until the first
    // emission arrives.
    val clients by remember { dao.observeAll() }.collectAsState(initial = emptyList())
    // Null means no edit dialog; otherwise it holds the client being edited, which also seeds the
    // dialog's fields.
    val editing = remember { mutableStateOf<Client?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Non-null only between picking a file and confirming or cancelling; it is what makes the
    // confirm dialog appear.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val importing = remember { mutableStateOf(false) }
    // Held outside the dialog, so the switch keeps its last position for the next import while
    // this screen stays composed.
    val removeMissing = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ImportResult?>(null) }
    // A cancelled picker returns null, which leaves pendingUri as it was and so opens no dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pendingUri.value = uri
    }

    Column(modifier.fillMaxSize().padding(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !importing.value, onClick = {
                picker.launch(arrayOf("text/csv", "text/comma-separated-values", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "*/*"))
            }) { Text(if (importing.value) "Importing…" else "Import CSV / XLSX") }
            OutlinedButton(onClick = { adding = true }) { Text("Add client") }
        }
        if (importing.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
        // Counts all rows and the active ones, e.g. three clients with one inactive shows "3
        // lot(s), 2 active".
        Text("${clients.size} lot(s), ${clients.count { it.active }} active", style = MaterialTheme.typography.labelSmall)
        LazyColumn(Modifier.fillMaxSize()) {
            // One snapshot of the list for the count, keys and cards.
            val list = clients
            // Every key must be non-null, because the items call below asserts it with !!. Compose
            // also rejects duplicate keys in one list.
            val keyAt = ItemKeyAt(LotKeySelector(), list)
            // The currency is read from settings when this composes. The cards receive editing, so
            // tapping one can open the edit dialog.
            val cards = ClientItemContent(list, editing, App.instance.settings.currency)
            items(list.size, key = { keyAt(it)!! }, contentType = ItemContentTypeAt(NullContentType(), list)) { cards(this, it) }
        }
    }

    // The dialog exists only while a Uri is pending; Cancel and outside taps both clear it through
    // ClearPendingUriAction.
    pendingUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = ClearPendingUriAction(pendingUri),
            title = { Text("Import clients?") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When on, lots of this site that are absent from the file are deactivated,
                    // and the summary reports how many.
                    Switch(removeMissing.value, RemoveMissingToggle(removeMissing))
                    Text("Deactivate this site's lots that are missing from the file", Modifier.padding(start = 8.dp))
                }
            },
            confirmButton = { TextButton(ImportClickAction(scope, pendingUri, importing, ctx, uri, removeMissing, result)) { Text("Import") } },
            dismissButton = { TextButton(ClearPendingUriAction(pendingUri)) { Text("Cancel") } },
        )
    }

    // Shown while result holds a summary; OK and outside taps clear it.
    result.value?.let { r ->
        AlertDialog(
            onDismissRequest = ClearResultAction(result),
            confirmButton = { TextButton(ClearResultAction(result)) { Text("OK") } },
            title = { Text("Import finished") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("File: ${r.fileName}")
                    // The masterlist sheet is added only when present, e.g. "Sheets: Summary
                    // 5.10.15 + Site Masterlist".
                    Text("Sheets: ${r.summarySheet}" + (r.masterlistSheet?.let { " + $it" } ?: ""))
                    Text("Site: ${r.siteName}")
                    Text("Rows: ${r.totalRows}")
                    Text("Added ${r.added} · Updated ${r.updated} · Unchanged ${r.unchanged}")
                    Text("Duplicates in file: ${r.duplicateInFile}")
                    Text("Numbers matched: ${r.matchedPhones} · Missing: ${r.missingPhones}")
                    // joinToString separates entries with ", " in the map's own order, e.g. {15=1,
                    // 20=1} gives "By due day: Due 15: 1, Due 20: 1".
                    Text("By due day: " + r.dueBreakdown.entries.joinToString { "Due ${it.key}: ${it.value}" })
                    Text("Deactivated: ${r.deactivated}")
                    // The heading appears only when there are issues, and each issue shows its
                    // file line and reason.
                    if (r.issues.isNotEmpty()) Text("Issues:", fontWeight = FontWeight.SemiBold)
                    r.issues.forEach { Text("Line ${it.line}: ${it.reason}", style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }

    // One dialog serves both cases: a null initial client means add.
    if (adding || editing.value != null) {
        // Clears both flags, so whichever one opened the dialog is reset.
        val close = { adding = false; editing.value = null }
        // Save and delete are launched and the dialog closes at once without waiting for the
        // write. oldKey and applyToAll go straight to SaveClientAction.Writer.
        ClientDialog(
            initial = editing.value, onDismiss = close,
            onSave = { c, oldKey, applyToAll -> scope.launch { SaveClientAction.Writer(oldKey, c, dao, applyToAll).run() }; close() },
            onDelete = { c -> scope.launch { DeleteClientAction(dao, c).run() }; close() },
        )
    }
}

/** A client card's body. */
@Composable
internal fun ClientCardContent(c: Client, cur: String) {
    Column(Modifier.padding(12.dp)) {
        Row {
            // The 2025 lot is appended only when it is not blank, e.g. "Lot X1 (2025: A1)".
            Text("Lot ${c.lot}" + (if (c.lot2025.isNotBlank()) " (2025: ${c.lot2025})" else ""), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(c.location, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
        }
        Text(c.name)
        // The amount goes through Fmt.money and the day through Fmt.ordinal, e.g. 1500 due on day
        // 5 reads "₱1,500.00 monthly · Due 5th" with that currency.
        Text("$cur${Fmt.money(c.amount)} monthly · Due ${Fmt.ordinal(c.dueDay)}", style = MaterialTheme.typography.bodySmall)
        // A blank phone is drawn in Red, as a missing number, while any other number is drawn in
        // gray.
        Text(Phone.display(c.phone), style = MaterialTheme.typography.bodySmall, color = if (c.phone.isBlank()) Red else Color.Gray)
        if (!c.active) Text("Inactive", color = Red, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Holds every field as its own text or number state, seeded from initial, and recomputes amt and
 * norm on each recomposition. Save stays disabled until the amount parses. FlowRow needs the
 * experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClientDialog(initial: Client?, onDismiss: () -> Unit, onSave: (Client, String?, Boolean) -> Unit, onDelete: (Client) -> Unit) {
    // The remember calls have no keys, so the fields are seeded once. Closing the dialog removes
    // it from composition, which means the next open seeds them again.
    val lot = remember { mutableStateOf(initial?.lot ?: "") }
    val location = remember { mutableStateOf(initial?.location ?: "") }
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val phone = remember { mutableStateOf(initial?.phone ?: "") }
    // Kept as text so partial input can be held; an existing amount shows in Double form, e.g.
    // 1500.0.
    val amount = remember { mutableStateOf(initial?.amount?.toString() ?: "") }
    // A new client starts on the first entry of DueMatcher.DUE_DAYS.
    val dueDay = remember { mutableIntStateOf(initial?.dueDay ?: DueMatcher.DUE_DAYS.first()) }
    val active = remember { mutableStateOf(initial?.active ?: true) }
    // Always starts unchecked, even when an existing client is edited.
    val applyPhone = remember { mutableStateOf(false) }
    // Null for blank or non-numeric text such as "abc", which flags the field and disables Save;
    // "1750.5" gives 1750.5.
    val amt = amount.value.trim().toDoubleOrNull()
    // Null when the number cannot be normalized, e.g. "0917-123-4567" normalizes to
    // "+639171234567".
    val norm = Phone.normalize(phone.value)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Add client" else "Edit client") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(lot.value, LotChangeHandler(lot), label = { Text("Lot") }, singleLine = true)
                OutlinedTextField(location.value, LocationChangeHandler(location), label = { Text("Site") }, singleLine = true)
                OutlinedTextField(name.value, NameChangeHandler(name), label = { Text("Client name") }, singleLine = true)
                // A blank number is allowed; only a non-blank number that fails to normalize is
                // marked as an error.
                OutlinedTextField(phone.value, PhoneChangeHandler(phone), label = { Text("Mobile number") }, singleLine = true, isError = phone.value.isNotBlank() && norm == null)
                OutlinedTextField(amount.value, AmountChangeHandler(amount), label = { Text("Monthly amount") }, singleLine = true, isError = amt == null)
                Text("Due day", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per allowed due day, and only the chip equal to the current day is
                    // selected.
                    DueMatcher.DUE_DAYS.forEach { d -> FilterChip(dueDay.intValue == d, DueDayOptionClick(d, dueDay), label = { DueDayLabel(d)() }) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(active.value, ActiveChangeHandler(active))
                    Text("Active", Modifier.padding(start = 8.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(applyPhone.value, ApplyPhoneChangeHandler(applyPhone))
                    Text("Apply this number to all lots of this client")
                }
            }
        },
        confirmButton = {
            TextButton(SaveClientAction(initial, amt, norm, onSave, lot, location, name, dueDay, active, applyPhone), enabled = amt != null) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Delete is offered only for an existing client.
                if (initial != null) TextButton(DeleteClickHandler(onDelete, initial)) { Text("Delete", color = Red) }
                TextButton(onDismiss) { Text("Cancel") }
            }
        },
    )
}
