package ph.pelrerix.smstxt

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as Android itself would do it for the app: a fresh process start (the
 * manifest's startup provider, so WorkManager starts as in the app), the permissions a user
 * allows, and the phone network that answers each sent text's status intent.
 */
object Host {
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** The texts the network has taken, as (number, text). */
    val sent = mutableListOf<Pair<String, String>>()

    /** What the network answers a text with. */
    var answer = Activity.RESULT_OK

    fun start() {
        // A new process has none of the last one's singletons.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        // A phone with an SMS radio.
        listOf(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_MESSAGING).forEach { shadowOf(app.packageManager).setSystemFeature(it, true) }
        // ... whose SIM is subscription 1 (Robolectric has no SMS service to ask for it).
        SmsManager::class.java.getDeclaredField("mSubId").apply { isAccessible = true }.setInt(app.getSystemService(SmsManager::class.java), 1)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        sent.clear(); answer = Activity.RESULT_OK
    }

    /** Plays the network and the main thread until [done], or fails after [seconds]. */
    fun runUntil(seconds: Int = 30, done: suspend () -> Boolean) {
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!runBlocking { done() }) {
            sms.lastSentTextMessageParams?.let {
                sms.clearLastSentTextMessageParams()
                sent += it.destinationAddress to it.text
                it.sentIntent.send(app, answer, null)
            }
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    val rule = TestRule { base, _ -> object : org.junit.runners.model.Statement() { override fun evaluate() { start(); base.evaluate() } } }
}
