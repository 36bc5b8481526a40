/*
 * Takes the run's FAILED and SKIPPED logs once, up front, and sends them through SmsSender. Each
 * outcome is written back with insertLog on a copy of the same log. After the loop the run is
 * recounted from the reloaded logs. SMS permission is checked once, before the loop.
 */
package ph.pelrerix.smstxt.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.work.BulkSendWorker
import ph.pelrerix.smstxt.work.SmsSender

/**
 * Resends a run's FAILED and SKIPPED messages, in order, with their stored number and text, and
 * stops on the first failure as the bulk send does. Each resent log row is replaced by id and the
 * run's counts and status are brought up to date on that same run.
 */
object RunnerService {
    suspend fun retryFailed(ctx: Context, run: BatchRun) {
        // Sends from the application, as the bulk worker does, whatever screen asked.
        val app = ctx.applicationContext as App
        val runDao = app.db.runs()
        // The filter keeps the order of runDao.logs, which is the order the messages are resent
        // in.
        val pending = runDao.logs(run.id).filter { it.status == "FAILED" || it.status == "SKIPPED" }
        // With nothing to resend, the run's row is not touched, so its status and finishedAt stay
        // as they were.
        if (pending.isEmpty()) return
        val canSend = ContextCompat.checkSelfPermission(app, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        // For example, delaySeconds of 3 gives a 3000 ms pause between messages.
        val delayMs = app.settings.delaySeconds * 1000L
        var stopped = false
        for ((index, log) in pending.withIndex()) {
            // A null error means the message was sent. A blank phone fails before permission is
            // even considered.
            val error: String? = when {
                log.phone.isBlank() -> "Missing contact number in Site Masterlist"
                canSend -> SmsSender.send(app, log.phone, log.message)
                else -> "SMS permission not granted"
            }
            if (error == null) {
                runDao.insertLog(log.copy(status = "SENT", error = null, at = System.currentTimeMillis()))
            } else {
                stopped = true
                runDao.insertLog(log.copy(status = "FAILED", error = "$error (Stopped bulk send – check phone load/promo or mobile number)", at = System.currentTimeMillis()))
                pending.drop(index + 1).forEach {
                    runDao.insertLog(it.copy(status = "SKIPPED", error = "Halted because SMS #${index + 1} (${log.lot} ${log.name}) failed"))
                }
                break
            }
            // There is no pause after the last message.
            if (index < pending.lastIndex && canSend) delay(delayMs)
        }
        val logs = runDao.logs(run.id)
        // Falls back to the run that was passed in if its row can no longer be read.
        val current = runDao.get(run.id) ?: run
        // The counts come from all of the run's logs, so messages sent earlier still count.
        // SKIPPED logs count as neither sent nor failed.
        runDao.update(current.copy(
            sent = logs.count { it.status == "SENT" },
            failed = logs.count { it.status == "FAILED" },
            finishedAt = System.currentTimeMillis(),
            status = if (stopped) BulkSendWorker.STATUS_STOPPED_ON_ERROR else "COMPLETED",
        ))
    }
}
