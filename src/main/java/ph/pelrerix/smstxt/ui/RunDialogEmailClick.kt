/*
 * The busy flag is raised before work starts, the email is sent on the IO dispatcher, and then the
 * outcome is stored and shown on the scope's own context before busy is cleared.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.RunDao
import ph.pelrerix.smstxt.report.Report

/** Emails the run's report, stores the outcome on the run and shows it in a toast. */
internal class RunDialogEmailClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val dao: RunDao,
    private val run: BatchRun,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            val status = withContext(Dispatchers.IO) {
                // Any exception becomes a FAILED status with its message, or the exception's class
                // name when the message is null, so the update and toast below still run.
                try { Report.email(context, run, dao.logs(run.id)); "SENT" }
                catch (e: Exception) { "FAILED: ${e.message ?: e.javaClass.simpleName}" }
            }
            // copy keeps every other field of the run as it was when this handler was built,
            // changing only emailStatus.
            dao.update(run.copy(emailStatus = status))
            Toast.makeText(context, "Email: $status", Toast.LENGTH_LONG).show()
            busy.value = false
        }
    }
}
