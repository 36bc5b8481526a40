/*
 * Every control writes straight to App.instance.settings on each change, so there is no save step.
 * Local state only mirrors the values that drive chips and the switch, and SettingField keeps its
 * own text seeded once from the setting. The test e-mail button sets testing before launching
 * sendTestEmail with that same state. While testing is true the button stays disabled and reads
 * "Sending…".
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ph.pelrerix.smstxt.App

/** Settings tab: every value of [ph.pelrerix.smstxt.data.Settings], saved as it is typed. */
@Composable
fun SettingsScreen(modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = App.instance.settings
    // A local mirror, so a chip click recomposes the selection at once.
    var emailMode by remember { mutableStateOf(s.emailMode) }
    var security by remember { mutableStateOf(s.smtpSecurity) }
    var autoEmail by remember { mutableStateOf(s.autoEmail) }
    val testing = remember { mutableStateOf(false) }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text("E-mail reports", style = MaterialTheme.typography.titleMedium)
        Row {
            FilterChip(emailMode == "PELRERIX", { emailMode = "PELRERIX"; s.emailMode = emailMode }, label = { Text("Report API") })
            // This chip is selected for any mode other than the report-API value, so an unknown
            // stored mode shows as SMTP.
            FilterChip(emailMode != "PELRERIX", { emailMode = "SMTP"; s.emailMode = emailMode }, label = { Text("SMTP") }, modifier = Modifier.padding(start = 6.dp))
        }
        SettingField("API URL", s.apiUrl) { s.apiUrl = it }
        SettingField("SMTP host", s.smtpHost) { s.smtpHost = it }
        // Only text that parses as an Int is saved. Deleting "587" one digit at a time stores 58,
        // then 5, and the empty field saves nothing, so 5 stays stored.
        SettingField("SMTP port", s.smtpPort.toString()) { v -> v.toIntOrNull()?.let { s.smtpPort = it } }
        Row {
            // Only these two values are offered; a stored value outside them selects neither chip.
            listOf("STARTTLS", "SSL").forEach { v ->
                FilterChip(security == v, { security = v; s.smtpSecurity = v }, label = { Text(v) }, modifier = Modifier.padding(end = 6.dp))
            }
        }
        SettingField("SMTP user", s.smtpUser) { s.smtpUser = it }
        // Masked on screen only; the value is saved exactly as typed.
        SettingField("SMTP password", s.smtpPass, password = true) { s.smtpPass = it }
        SettingField("Sender name", s.fromName) { s.fromName = it }
        SettingField("Send reports to", s.reportTo) { s.reportTo = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(autoEmail, { autoEmail = it; s.autoEmail = it })
            Text("E-mail the report after each run", Modifier.padding(start = 8.dp))
        }
        Text("Sending", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        // Stored in seconds; RunnerService multiplies it by 1000 for its pause.
        SettingField("Pause between texts (seconds)", s.delaySeconds.toString()) { v -> v.toIntOrNull()?.let { s.delaySeconds = it } }
        SettingField("Currency", s.currency) { s.currency = it }
        // testing is set before the launch, so a second tap is blocked at once.
        Button(enabled = !testing.value, modifier = Modifier.padding(top = 12.dp), onClick = {
            testing.value = true
            scope.launch { sendTestEmail(ctx, s, testing) }
        }) { Text(if (testing.value) "Sending…" else "Send test e-mail") }
    }
}

@Composable
private fun SettingField(label: String, initial: String, password: Boolean = false, save: (String) -> Unit) {
    // Keyed on nothing, so a change to the setting made elsewhere does not refresh the field while
    // it stays composed.
    var v by remember { mutableStateOf(initial) }
    OutlinedTextField(
        v, { v = it; save(it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
