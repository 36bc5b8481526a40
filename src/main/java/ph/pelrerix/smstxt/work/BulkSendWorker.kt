package ph.pelrerix.smstxt.work

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.R
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.SmsLog
import ph.pelrerix.smstxt.report.Report
import ph.pelrerix.smstxt.sched.Scheduler
import ph.pelrerix.smstxt.ui.MainActivity
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Phone
import ph.pelrerix.smstxt.util.Template

/**
 * Sends the SMS bulk for one schedule's due clients, one message every configured
 * number of seconds, waiting for each send to finish before the delay starts.
 * The first failure stops the bulk send; the remaining clients are logged as skipped.
 */
class BulkSendWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    private val app get() = App.instance

    /**
     * WorkManager may ask for this before doWork runs, so it shows an indeterminate "Preparing…"
     * notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground("Preparing…", 0, 0)

    override suspend fun doWork(): Result {
        // A retried run never sends again, so no message goes out twice.
        if (runAttemptCount > 0) return Result.success()

        val scheduleId = inputData.getLong(KEY_SCHEDULE, -1L)
        val manual = inputData.getBoolean(KEY_MANUAL, false)
        val dao = app.db.schedules()
        val runDao = app.db.runs()
        // A deleted schedule ends the work as a success, so it is not retried.
        val sched = dao.get(scheduleId) ?: return Result.success() // deleted

        val now = System.currentTimeMillis()
        // Due-day matching and template rendering both use this time rather than the actual start
        // time.
        var triggeredAt = if (manual) now else sched.nextRunAt ?: now

        // Advance the recurring point before sending, so a stopped or interrupted
        // run never leaves the schedule waiting.
        if (manual) {
            // Manual runs are extra sends only; they must not move/consume auto scheduling.
            dao.update(sched.copy(lastRunAt = now))
        } else {
            val scheduledAt = sched.nextRunAt ?: return Result.success()
            // Only run for an enabled schedule whose occurrence is due within the next minute.
            if (!sched.enabled || scheduledAt > now + 60_000L) return Result.success()
            // The later of now and the planned point is passed as the base, so a late run computes
            // the next occurrence from the current time.
            val next = Scheduler.nextOccurrence(
                sched.anchorAt,
                sched.recurrence,
                maxOf(now, scheduledAt),
            )
            val advanced = sched.copy(nextRunAt = next, lastRunAt = now)
            dao.update(advanced)
            Scheduler.arm(applicationContext, advanced)
            // Client due days reflect the planned occurrence even if delayed.
            triggeredAt = scheduledAt
        }

        val activeClients = app.db.clients().active()

        // Keep only the active clients that are due for this run.
        val clients = activeClients.filter { DueMatcher.matches(it, sched, triggeredAt) }
        val targetDue = DueMatcher.targetDueDayForRun(sched, triggeredAt)
        // A target of 15 gives " [Due 15]". Zero or below adds no tag.
        val dueTag = if (targetDue > 0) " [Due $targetDue]" else ""
        val runTitle = (if (manual) "${sched.title} (manual)" else sched.title) + dueTag

        var run = BatchRun(scheduleId = sched.id, title = runTitle, startedAt = now, total = clients.size)
        // The generated id is copied in so that the logs and later updates point at this row.
        run = run.copy(id = runDao.insert(run))

        // SEND_SMS may not be granted yet when the job starts; without it the first
        // due client is recorded as failed and the bulk send stops.
        val canSend = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.SEND_SMS,
        ) == PackageManager.PERMISSION_GRANTED

        // Failing to enter the foreground is ignored, so the bulk send still goes ahead without
        // the progress notification.
        runCatching { setForeground(foreground(runTitle, 0, clients.size)) }

        var sent = 0
        var failed = 0
        var interrupted = false
        var stopBulkReason: String? = null
        val currency = app.settings.currency
        // Multiplying by a Long avoids Int overflow. A value of 5 seconds gives 5000 ms.
        val delayMs = app.settings.delaySeconds * 1000L

        // A stop cancels the worker's coroutine. The bulk runs non-cancellable, so a stop is seen
        // only at the flag check below and the run still gets its final status, e-mail and notice.
        return withContext(NonCancellable) {
            for ((index, client) in clients.withIndex()) {
                // The stop flag is checked only between messages, so a send already in progress
                // finishes and is logged.
                if (isStopped) { interrupted = true; break }

                val text = Template.render(sched.template, client, currency, triggeredAt)
                // Null means the message was sent; otherwise the reason it failed.
                val error: String? = when {
                    // A blank number is checked before the permission, so it is reported as missing
                    // even when sending isn't allowed.
                    client.phone.isBlank() -> "Missing contact number in Site Masterlist"
                    canSend -> SmsSender.send(applicationContext, client.phone, text)
                    else -> "SMS permission not granted"
                }
                if (error == null) {
                    sent++
                    runDao.insertLog(SmsLog(
                        runId = run.id, lot = client.lot, phone = client.phone, name = client.name,
                        location = client.location, amount = client.amount, dueDay = client.dueDay, message = text,
                        status = "SENT",
                    ))
                } else {
                    failed++
                    stopBulkReason =
                        "SMS #${index + 1} to ${client.name} (Lot ${client.lot}, ${if (client.phone.isBlank()) "No Number" else Phone.display(client.phone)}) failed: ${error}. Bulk sending was stopped immediately — please check if your SIM has load/promo or if the client's number is valid."
                    runDao.insertLog(SmsLog(
                        runId = run.id, lot = client.lot, phone = client.phone, name = client.name,
                        location = client.location, amount = client.amount, dueDay = client.dueDay, message = text,
                        status = "FAILED", error = "${error} (Stopped bulk send – check phone load/promo or mobile number)",
                    ))
                    // Every client after the failed one gets a SKIPPED row with its rendered text. If
                    // SMS #3 of 5 fails (index 2), drop(3) logs the last two clients.
                    clients.drop(index + 1).forEach { skipped ->
                        runDao.insertLog(SmsLog(
                            runId = run.id,
                            lot = skipped.lot,
                            phone = skipped.phone,
                            name = skipped.name,
                            location = skipped.location,
                            amount = skipped.amount,
                            dueDay = skipped.dueDay,
                            message = Template.render(sched.template, skipped, currency, triggeredAt),
                            status = "SKIPPED",
                            error = "Halted because SMS #${index + 1} (${client.lot} ${client.name}) failed",
                        ))
                    }
                    // The counts are saved here because the break below skips the update at the end of
                    // the loop body.
                    run = run.copy(sent = sent, failed = failed)
                    runDao.update(run)
                    break
                }
                // The run row is saved after every message, so the counts stay recorded if the process
                // dies mid-bulk.
                run = run.copy(sent = sent, failed = failed)
                runDao.update(run)

                runCatching { setForeground(foreground(runTitle, index + 1, clients.size)) }

                // Wait between messages, except after the last one.
                if (index < clients.lastIndex && canSend) delay(delayMs)
            }

            // The first matching case wins. A stop on error outranks an interruption, and an
            // interruption outranks an empty client list.
            run = run.copy(
                finishedAt = System.currentTimeMillis(),
                status = when {
                    stopBulkReason != null -> STATUS_STOPPED_ON_ERROR
                    interrupted -> "INTERRUPTED"
                    clients.isEmpty() -> "NO CLIENTS"
                    failed == 0 -> "COMPLETED"
                    sent == 0 -> "FAILED"
                    else -> "COMPLETED WITH ERRORS"
                },
            )
            runDao.update(run)

            // Run.emailStatus records this attempt only: DISABLED, SENT or FAILED.
            val logs = runDao.logs(run.id)
            // An email error never fails the work. Its message, or the exception class name if there
            // is no message, is stored.
            val emailStatus = if (!app.settings.autoEmail) "DISABLED" else try {
                Report.email(applicationContext, run, logs, stopBulkReason)
                "SENT"
            } catch (e: Exception) {
                "FAILED: ${e.message ?: e.javaClass.simpleName}"
            }
            run = run.copy(emailStatus = emailStatus)
            runDao.update(run)

            // Also push the run to the web; failures are ignored.
            runCatching { Report.syncToWeb(applicationContext, run, logs, stopBulkReason) }

            notifyDone(run, stopBulkReason)
            Result.success()
        }
    }

    /**
     * The PendingIntent must be immutable on newer Android versions. Request code 0 means every
     * notification shares this one intent.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        applicationContext, 0, Intent(applicationContext, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun foreground(title: String, done: Int, total: Int): ForegroundInfo {
        val n = NotificationCompat.Builder(applicationContext, App.CHANNEL_SEND)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Sending: $title")
            .setContentText(if (total > 0) "$done of $total sent" else "Preparing…")
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .setContentIntent(openAppIntent())
            .build()
        // From API 29 the foreground service type is passed explicitly. Older versions use the
        // two-argument form.
        return if (Build.VERSION.SDK_INT >= 29)
            ForegroundInfo(
                NOTIF_PROGRESS,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        else ForegroundInfo(NOTIF_PROGRESS, n)
    }

    private fun notifyDone(run: BatchRun, stopReason: String?) {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        val stopped = stopReason != null
        val channel = if (stopped) App.CHANNEL_ALERT else App.CHANNEL_DONE
        val title = if (stopped) "⚠ Bulk SMS Stopped – Send Failed!" else "${run.title}: ${run.status}"
        val text = stopReason ?: "Sent ${run.sent}/${run.total}, failed ${run.failed}. Email: ${run.emailStatus}"
        val expanded = if (stopped) {
            "$stopReason\n\nSent before stop: ${run.sent} of ${run.total} lot(s).\nEmail/Web alert: ${run.emailStatus}"
        } else {
            "Sent ${run.sent}/${run.total}, failed ${run.failed}.\nEmail report: ${run.emailStatus}"
        }
        val n = NotificationCompat.Builder(applicationContext, channel)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expanded))
            .setPriority(if (stopped) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .build()
        // Offsetting by 100 keeps result ids clear of NOTIF_PROGRESS, and each run gets its own
        // id, so older results stay visible. For example, run 1 uses 101. A failure to post is
        // ignored.
        runCatching { nm.notify(run.id.toInt() + 100, n) }
    }

    companion object {
        const val KEY_SCHEDULE = "schedule"
        /** Marks a manual trigger, which sends but doesn't advance the schedule. */
        const val KEY_MANUAL = "manual"
        const val STATUS_STOPPED_ON_ERROR = "STOPPED - SEND FAILED"
        private const val NOTIF_PROGRESS = 1
    }
}
