/*
 * Sends a fixed test message through Report.sendMail on the IO dispatcher and turns either success
 * or any exception into a text. It then clears the caller's testing flag and shows that text as a
 * toast.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ph.pelrerix.smstxt.data.Settings
import ph.pelrerix.smstxt.report.Report

/** Sends a test email off the main thread and shows the outcome as a toast. */
suspend fun sendTestEmail(ctx: Context, settings: Settings, testing: MutableState<Boolean>) {
    // Exceptions are caught inside this block, so the flag reset and the toast below run on both
    // success and failure.
    val msg = withContext(Dispatchers.IO) {
        try {
            Report.sendMail(
                "PelreRix SMS – test email",
                "Your email report settings work. Batch reports will arrive at this address.",
                null,
            )
            "Test email sent to ${settings.reportTo}"
        } catch (e: Exception) {
            "Failed: ${e.message ?: e.javaClass.simpleName}"
        }
    }
    testing.value = false
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}
