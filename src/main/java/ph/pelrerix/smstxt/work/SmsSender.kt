/*
 * Sends one SMS, split into parts when needed, and suspends until the network reports the outcome.
 * A receiver registered for this call listens on a unique action, and each part's sent-intent
 * fires that action. The receiver completes a deferred result once every part succeeds, or at the
 * first failure. The caller gets null on success or an error message, and the finally block
 * unregisters the receiver however the send ends.
 */
package ph.pelrerix.smstxt.work

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

object SmsSender {
    private val reqCode = AtomicInteger(1000)

    /** Returns null on success, or a human-readable error message. */
    suspend fun send(ctx: Context, phone: String, text: String): String? {
        val sm: SmsManager =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ctx.getSystemService(SmsManager::class.java)
            else @Suppress("DEPRECATION") SmsManager.getDefault()

        val parts = sm.divideMessage(text)
        // A random action for each call keeps sends running at the same time from picking up each
        // other's confirmations.
        val action = "ph.pelrerix.smstxt.SENT." + UUID.randomUUID()
        // Counts the parts still waiting for confirmation; for example, a text split into 3 parts
        // completes only after three OK broadcasts.
        val remaining = AtomicInteger(parts.size)
        val result = CompletableDeferred<String?>()

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (resultCode == Activity.RESULT_OK) {
                    if (remaining.decrementAndGet() == 0) result.complete(null)
                } else {
                    // A failure completes the result at once; later broadcasts find the deferred
                    // already completed and have no effect.
                    result.complete(describe(resultCode))
                }
            }
        }
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        try {
            val pending = parts.map {
                // Each PendingIntent gets a new request code, so parts that share the same action
                // are not merged into one intent.
                PendingIntent.getBroadcast(
                    ctx,
                    reqCode.incrementAndGet(),
                    Intent(action).setPackage(ctx.packageName),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            try {
                if (parts.size == 1) sm.sendTextMessage(phone, null, text, pending[0], null)
                else sm.sendMultipartTextMessage(phone, null, parts, ArrayList(pending), null)
            } catch (e: Exception) {
                return "Send error: ${e.message ?: e.javaClass.simpleName}"
            }
            // Waits up to 90 seconds for the receiver; a timeout becomes an error message instead
            // of an exception.
            return try { withTimeout(90_000) { result.await() } }
                catch (e: TimeoutCancellationException) { "Timeout – no confirmation from network" }
        } finally {
            runCatching { ctx.unregisterReceiver(receiver) }
        }
    }

    private fun describe(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic failure (no load / blocked / invalid number)"
        SmsManager.RESULT_ERROR_NO_SERVICE      -> "No signal / no service"
        SmsManager.RESULT_ERROR_NULL_PDU        -> "Null PDU"
        SmsManager.RESULT_ERROR_RADIO_OFF       -> "Radio off (airplane mode)"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED  -> "Android SMS limit exceeded"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "Short code not allowed"
        else -> "Failed (code $code)"
    }
}
