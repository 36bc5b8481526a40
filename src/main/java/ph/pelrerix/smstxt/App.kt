/*
 * Sets up process-wide state when the app starts: onCreate stores itself in the companion
 * instance, builds the Room database and Settings, and registers three notification channels. db,
 * settings and instance are lateinit, so reading them before onCreate has run throws. stopRun
 * cancels the unique work named "bulk-queue", and resumePausedBatch loads a run by id and passes
 * it to RunnerService.retryFailed.
 */
package ph.pelrerix.smstxt

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ph.pelrerix.smstxt.data.AppDb
import ph.pelrerix.smstxt.data.Settings
import ph.pelrerix.smstxt.ui.RunnerService

class App : Application() {
    lateinit var db: AppDb; lateinit var settings: Settings
    override fun onCreate() {
        super.onCreate(); instance = this
        // If the schema version changes with no migration, Room drops and recreates the tables, so
        // stored data is lost.
        db = Room.databaseBuilder(this, AppDb::class.java, "smstxt.db")
            .fallbackToDestructiveMigration().build()
        settings = Settings(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_SEND, "Bulk SMS sending", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_DONE, "Batch reports", NotificationManager.IMPORTANCE_DEFAULT))
        // IMPORTANCE_HIGH so a failure shows as a heads-up notification and vibrates.
        val alert = NotificationChannel(CHANNEL_ALERT, "SMS Failure Alerts", NotificationManager.IMPORTANCE_HIGH)
        alert.description = "Immediate alert when bulk SMS stops due to no load or invalid number"
        alert.enableVibration(true)
        nm.createNotificationChannel(alert)
    }

    /** Stop Batch: cancels the queued and running bulk work, so nothing more of it is sent. */
    fun stopRun() {
        WorkManager.getInstance(this).cancelUniqueWork("bulk-queue")
    }

    /** Retry failed SMS: resends the run's failed and skipped messages. */
    fun resumePausedBatch(runId: Long) {
        // A new scope per call, tied to no lifecycle; an unknown runId gives null and nothing is
        // retried.
        CoroutineScope(Dispatchers.IO).launch {
            db.runs().get(runId)?.let { RunnerService.retryFailed(this@App, it) }
        }
    }
    companion object { const val CHANNEL_SEND = "send"; const val CHANNEL_DONE = "done"; const val CHANNEL_ALERT = "alert"; lateinit var instance: App; private set }
}
