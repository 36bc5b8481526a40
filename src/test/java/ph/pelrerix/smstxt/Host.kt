/*
 * Each Robolectric test gets the app as if from a fresh process start, and this code then plays
 * the phone network until a condition holds. start clears process-wide singletons, turns on
 * telephony features, grants the permissions and runs the androidx startup provider, so
 * WorkManager initializes again for the current application. ShadowSimSmsManager puts every
 * outgoing text into outbox. runUntil drains outbox into sent, fires each status intent with
 * answer and idles the main looper. rule calls start before the test body and afterwards waits for
 * the "bulk-queue" work to finish. sent, outbox and answer are shared by every test in the
 * process, and start resets them.
 */
package ph.pelrerix.smstxt

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import android.os.Looper
import android.telephony.SmsManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * The host's part, as Android itself would do it for the app: a fresh process start (the
 * manifest's startup provider, so WorkManager starts as in the app), the permissions a user
 * allows, and the phone network that answers each sent text's status intent.
 */
object Host {
    /**
     * Read on every access rather than cached, so it always follows the current test's
     * application.
     */
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** The texts the network has taken, as (number, text). */
    val sent = mutableListOf<Pair<String, String>>()

    /** Texts handed to the radio, with their status intents, not yet answered. */
    val outbox = ConcurrentLinkedQueue<Pair<Pair<String, String>, List<PendingIntent>>>()

    /** What the network answers a text with. */
    var answer = Activity.RESULT_OK

    fun start() {
        // A new process has none of the last one's singletons.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Nulling these fields makes AppInitializer and WorkManager build new instances when the
        // startup provider runs below, instead of keeping instances bound to a previous test's
        // context.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        // A phone with an SMS radio.
        listOf(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_MESSAGING).forEach { shadowOf(app.packageManager).setSystemFeature(it, true) }
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // The authority must match the manifest's startup provider; running it runs the app's
        // initializers, WorkManager among them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Resets the network last, so no text or answer from an earlier test reaches this one;
        // answer goes back to success.
        sent.clear(); outbox.clear(); answer = Activity.RESULT_OK
    }

    /** Plays the network and the main thread until [done], or fails after [seconds]. */
    fun runUntil(seconds: Int = 30, done: suspend () -> Boolean) {
        // Long arithmetic keeps large seconds values from wrapping into a negative deadline.
        val end = System.currentTimeMillis() + seconds * 1000L
        // done runs under runBlocking so it can call suspend DAO methods; if it is already true,
        // the loop returns without draining or idling anything.
        while (!runBlocking { done() }) {
            while (true) {
                // Polls until the queue is empty, so texts queued while earlier intents are being
                // answered are handled in the same round.
                val (text, intents) = outbox.poll() ?: break
                sent += text
                // Each status intent gets answer as its result code, which is how the app learns
                // whether the radio took the text.
                intents.forEach { it.send(app, answer, null) }
            }
            // Runs the main looper's queued work, so receivers and UI updates triggered by the
            // answers happen before done is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            // Throws IllegalStateException("timed out") once the deadline passes, which fails the
            // test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep lets WorkManager's background threads progress between rounds.
            Thread.sleep(10)
        }
    }

    /** Each test ends when the app's bulk work ends, so no worker reaches the next test's notifications or stand-ins. */
    val rule = TestRule { base, _ -> object : org.junit.runners.model.Statement() { override fun evaluate() {
        // The wait only runs if the body returns; with no "bulk-queue" work the list is empty and
        // all() is true at once, and cancelled work counts as finished.
        start(); base.evaluate()
        runUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork("bulk-queue").get().all { it.state.isFinished } }
    } } }
}

/**
 * The phone's radio: its SIM is the preferred SMS subscription, 1 (Robolectric has no SMS service
 * to ask), and every text it sends goes to the network's [Host.outbox].
 */
@Implements(SmsManager::class)
class ShadowSimSmsManager : ShadowSmsManager() {
    /**
     * Always reports subscription 1.
     */
    @Implementation fun getSubscriptionId(): Int = 1

    /**
     * super keeps the shadow's own record of the last text; only the sent intent is queued,
     * delivery intents are never answered, and a null sent intent becomes an empty list.
     */
    @Implementation override fun sendTextMessage(to: String, sc: String?, text: String, sent: PendingIntent?, delivery: PendingIntent?) {
        super.sendTextMessage(to, sc, text, sent, delivery)
        Host.outbox += (to to text) to listOfNotNull(sent)
    }

    /**
     * Parts are joined with no separator, so a long text lands in sent as one entry, like a
     * single-part one, and every part's intent is answered.
     */
    @Implementation override fun sendMultipartTextMessage(to: String, sc: String?, parts: ArrayList<String>, sent: ArrayList<PendingIntent>?, delivery: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(to, sc, parts, sent, delivery)
        Host.outbox += (to to parts.joinToString("")) to sent.orEmpty()
    }
}
