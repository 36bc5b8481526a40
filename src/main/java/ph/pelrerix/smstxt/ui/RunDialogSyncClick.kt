/*
 * Works as a button click handler. It sets busy, runs the sync on the IO dispatcher, and then
 * shows a toast and clears busy on the scope's own dispatcher. The label that reads busy must
 * share this same MutableState to follow it.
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

/** Syncs the run's report and logs to the web, then shows the outcome in a toast. */
internal class RunDialogSyncClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val run: BatchRun,
    private val dao: RunDao,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the label switches at once. It is cleared only after the toast.
        busy.value = true
        scope.launch {
            // Both branches return a string, so a toast always follows, whether the sync succeeded
            // or failed.
            val msg = withContext(Dispatchers.IO) {
                // Loading the logs is inside the try, so a failure there also shows as "Sync
                // failed" instead of escaping.
                try { Report.syncToWeb(context, run, dao.logs(run.id)); "Synced to reports.example!" }
                catch (e: Exception) { "Sync failed: ${e.message ?: e.javaClass.simpleName}" }
            }
            // Runs after withContext returns, back on the dispatcher of the launching scope.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            busy.value = false
        }
    }
}
