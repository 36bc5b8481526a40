/*
 * Runs the whole app for a while under Robolectric and saves a picture of the screen. Host.rule
 * starts the app and waits for bulk work at the end. A report API stub and an SMTP server are
 * started and written into the settings before MainActivity is built. Host.runUntil then drives
 * the main looper and answers texts until the chosen time has passed.
 */
package ph.pelrerix.smstxt

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ph.pelrerix.smstxt.ui.MainActivity
import stubs.ReportApiStub
import stubs.SmtpStandIn

/**
 * Starts the app as the README says; a launcher, not a test (the normal test run skips it). Android's
 * part is the host's: startup provider, permissions, and a network that answers each text. The
 * report API and SMTP stand-ins run beside it, pointed at by the settings. After
 * -Dlaunch.seconds (5) it writes the screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val host = Host.rule

    @Test fun launch() {
        val s = Host.app.settings
        val api = ReportApiStub(dir = File("target/report-api")).start()
        s.apiUrl = api.url
        s.smtpPass = "secret"
        val smtp = SmtpStandIn.start(s.smtpUser, s.smtpPass)
        // Points the app at the server's SSL port with matching SSL security.
        s.smtpHost = "127.0.0.1"; s.smtpPort = smtp.smtps.port; s.smtpSecurity = "SSL"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A launch.seconds value that is not a number throws NumberFormatException; when the
        // property is absent, 5 is used.
        val end = System.currentTimeMillis() + (System.getProperty("launch.seconds") ?: "5").toLong() * 1000
        // The deadline is effectively unlimited, so only the launch time ends the loop; meanwhile
        // texts are answered and the main looper runs.
        Host.runUntil(seconds = Int.MAX_VALUE / 1000) { System.currentTimeMillis() > end }
        val view = activity.window.decorView
        // Uses the decor view's laid-out size; under NATIVE graphics mode, drawing into the canvas
        // produces real pixels.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        smtp.stop(); api.stop()
    }
}
