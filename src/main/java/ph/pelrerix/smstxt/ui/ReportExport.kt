/*
 * Both entry points build one ACTION_SEND intent in pdfIntent and wrap it in a chooser; emailPdf
 * only adds the recipient and subject.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import ph.pelrerix.smstxt.App

/** Hands a run's PDF to the share sheet or to a mail app, through the app's FileProvider. */
object ReportExport {
    /**
     * getUriForFile turns the path into a content Uri under the authority packageName + ".files".
     * It throws IllegalArgumentException if the file is outside that provider's configured paths.
     * The read grant lets the receiving app open the Uri.
     */
    private fun pdfIntent(ctx: Context, path: String): Intent = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", File(path)))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun sharePdf(ctx: Context, path: String) {
        // NEW_TASK is needed because ctx may not be an Activity.
        ctx.startActivity(Intent.createChooser(pdfIntent(ctx, path), "Share report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens a mail app with the PDF attached, addressed to the report address. */
    fun emailPdf(ctx: Context, path: String) {
        // The subject uses the file name without its extension, e.g. "run-12.pdf" gives "SMS
        // Reminder Report – run-12".
        val mail = pdfIntent(ctx, path)
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(App.instance.settings.reportTo))
            .putExtra(Intent.EXTRA_SUBJECT, "SMS Reminder Report – ${File(path).nameWithoutExtension}")
        ctx.startActivity(Intent.createChooser(mail, "Email report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
