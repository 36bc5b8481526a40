package ph.pelrerix.smstxt.sched

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ph.pelrerix.smstxt.App

/**
 * On boot, marks interrupted runs; on every received broadcast, re-arms every alarm (including
 * rolling overdue schedules forward).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Keeps the broadcast alive past onReceive while the IO coroutine works.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (intent.action == "android.intent.action.BOOT_COMPLETED") App.instance.db.runs().markInterrupted()
                Scheduler.rearmAll(ctx.applicationContext)
            } finally {
                // In finally so the broadcast is released even if the database work throws.
                pending.finish()
            }
        }
    }
}
