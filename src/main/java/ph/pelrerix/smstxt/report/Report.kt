/*
 * Turns one SMS batch run (a BatchRun plus its SmsLog rows) into reports and delivers them. The
 * outputs are a UTF-8 CSV, a PDF written byte by byte, a plain-text summary with a subject line,
 * and a JSON payload. Each output is built from the same rows. inferStopReason is the default stop
 * reason for body, buildBatchJson, email and syncToWeb. email and syncToWeb each rewrite the CSV,
 * then send it. sendMail picks either SMTP through javax.mail or a JSON POST to settings.apiUrl,
 * based on settings.emailMode.
 */
package ph.pelrerix.smstxt.report

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.json.JSONArray
import org.json.JSONObject
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.data.BatchRun
import ph.pelrerix.smstxt.data.SmsLog
import ph.pelrerix.smstxt.util.Fmt
import ph.pelrerix.smstxt.util.Phone

/** Per-lot CSV report + batch summary, delivered over SMTP or the cloud mailer. */
object Report {

    /**
     * Writes filesDir/reports/sms-report-<run id>.csv, overwriting any earlier file for the same
     * run, with one row per log in list order.
     */
    fun csvFile(ctx: Context, run: BatchRun, logs: List<SmsLog>): File {
        val dir = File(ctx.filesDir, "reports").apply { mkdirs() }
        val file = File(dir, "sms-report-${run.id}.csv")
        // Quotes a field and doubles any inner quotes, so a"b becomes "a""b"; commas and line
        // breaks inside a field then stay in one cell.
        fun q(s: String) = "\"${s.replace("\"", "\"\"")}\""
        file.bufferedWriter(Charsets.UTF_8).use { w ->
            w.write("\uFEFFLot (2026),Client,Site,Number,Monthly,Due Day,Status,Error,Sent At,Message\r\n")
            logs.forEach { l ->
                w.write(listOf(q(l.lot), q(l.name), q(l.location), q(Phone.display(l.phone)), q(Fmt.money(l.amount)),
                    l.dueDay.toString(), l.status, q(l.error ?: ""), q(Fmt.dateTime(l.at)), q(l.message)).joinToString(",") + "\r\n")
            }
        }
        return file
    }

    /**
     * Writes the run's report as a PDF (the summary and stop reason of [body], then one line a
     * lot) and returns its path. The PDF is written directly, in the built-in Helvetica font, so
     * it needs no platform PdfDocument.
     */
    fun build(run: BatchRun, logs: List<SmsLog>): String {
        // body ends with "...attached as CSV.\n", so lines() yields that sentence and a trailing
        // "" as its last two items; dropLast(2) removes exactly those, keeping the blank line
        // before them.
        val lines = body(run, logs).lines().dropLast(2) + listOf("", "Lot-by-lot report:") + logs.map { l ->
            "[${l.lot}] ${l.name} · ${l.location} · ${Phone.display(l.phone)} · ${Fmt.money(l.amount)} · Due ${l.dueDay} · ${l.status}" +
                (l.error?.let { " · $it" } ?: "") + " · ${Fmt.dateTime(l.at)}"
        }
        // Hard-wraps at 95 characters, even mid-word; an empty line is kept explicitly because
        // "".chunked(95) returns an empty list and the blank line would vanish.
        val wrapped = lines.flatMap { if (it.isEmpty()) listOf("") else it.chunked(95) }
        val file = File(File(App.instance.filesDir, "reports").apply { mkdirs() }, "sms-report-${run.id}.pdf")
        // 60 lines per page at 12 pt leading from y=800 puts the last line at y=80 on the
        // 842-pt-high page.
        file.writeBytes(pdf(wrapped.chunked(60)))
        return file.path
    }

    /** A PDF of A4 pages, one text line a row, 10 pt Helvetica in WinAnsi encoding. */
    private fun pdf(pages: List<List<String>>): ByteArray {
        // Makes a PDF literal string: parentheses and backslash are escaped, three dashes/dots map
        // to their WinAnsi octal codes, Latin-1 characters 160–255 become octal escapes, and
        // everything else outside printable ASCII (tabs, emoji such as the alert sign) is dropped.
        fun esc(s: String) = buildString {
            s.forEach { c ->
                when (c) {
                    '(', ')', '\\' -> append('\\').append(c)
                    '–' -> append("\\226"); '—' -> append("\\227"); '·' -> append("\\267")
                    else -> if (c.code in 32..126) append(c) else if (c.code in 160..255) append("\\" + c.code.toString(8))
                }
            }
        }
        // Index i here is PDF object i+1: 1 is the catalog, 2 the page tree (left empty until the
        // page list is known), 3 the font.
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        // An empty input still yields one blank page, so /Kids is never empty.
        val kids = pages.ifEmpty { listOf(emptyList()) }.map { page ->
            val text = page.joinToString("\n", "BT /F1 10 Tf 12 TL 40 800 Td\n", "\nET") { "(${esc(it)}) '" }
            // esc only emits ASCII, so this byte count equals the bytes later written in
            // ISO-8859-1.
            objects += "<< /Length ${text.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$text\nendstream"
            // objects.size here is the number of the stream just added: for the first page the
            // stream is object 4, this page becomes object 5, and the returned kid is "5 0 R".
            // MediaBox 595×842 pt is A4.
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
            "${objects.size} 0 R"
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val out = java.io.ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        out.write("%PDF-1.4\n".toByteArray())
        objects.forEachIndexed { i, o ->
            offsets += out.size()
            out.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        val xref = out.size()
        // Entry 0 is the free-list head; each "%010d 00000 n \n" entry is exactly 20 bytes, as the
        // xref format requires, and /Size counts objects plus that entry.
        out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }

    /** Why the bulk send auto-stopped (first failed lot). */
    fun inferStopReason(run: BatchRun, logs: List<SmsLog>): String? {
        // Only runs whose status starts with STOPPED get a reason; null tells body to leave out
        // the alert block.
        if (!run.status.startsWith("STOPPED")) return null
        // Uses the first FAILED row in list order; if none exists, the generic message below is
        // returned.
        val firstFail = logs.firstOrNull { it.status == "FAILED" }
        if (firstFail != null) {
            val phone = if (firstFail.phone.isBlank()) "No Number" else Phone.display(firstFail.phone)
            return "Stopped at Lot ${firstFail.lot} (${firstFail.name}, $phone): ${firstFail.error ?: "Send failed"}. Check if your phone has load/promo or if the number is valid."
        }
        return "Bulk send stopped due to an SMS send failure."
    }

    /**
     * E.g. a stopped run reads "⚠ STOPPED: SMS Reminder Alert – <title> – <start> (3/10 sent)".
     */
    fun subject(run: BatchRun): String =
        "${if (run.status.startsWith("STOPPED")) "⚠ STOPPED: SMS Reminder Alert" else "SMS Reminder Report"} – ${run.title} – ${Fmt.dateTime(run.startedAt)} (${run.sent}/${run.total} sent)"

    /**
     * Passing stopReason explicitly overrides the inferred one; passing null hides the alert even
     * for a stopped run.
     */
    fun body(run: BatchRun, logs: List<SmsLog>, stopReason: String? = inferStopReason(run, logs)): String = buildString {
        appendLine("Acme SMS Reminder – Batch Report")
        appendLine("========================================")
        if (stopReason != null) {
            appendLine("🚨 ALERT: BULK SEND STOPPED AUTOMATICALLY")
            appendLine(stopReason)
            appendLine("----------------------------------------")
        }
        appendLine("Batch:     ${run.title}")
        appendLine("Started:   ${Fmt.dateTime(run.startedAt)}")
        run.finishedAt?.let { appendLine("Finished:  ${Fmt.dateTime(it)}") }
        appendLine("Status:    ${run.status}")
        appendLine()
        // Totals come from the run's own counters, while the skipped count below is computed from
        // the logs and its line is omitted when zero.
        appendLine("Total lots:     ${run.total}")
        appendLine("Sent:           ${run.sent}")
        appendLine("Failed:         ${run.failed}")
        val skipped = logs.count { it.status == "SKIPPED" }
        if (skipped > 0) appendLine("Halted/Skipped: $skipped")

        // Lists every non-SENT row, FAILED and SKIPPED alike; a row without an error shows its
        // status instead.
        val errors = logs.filter { it.status != "SENT" }
        if (errors.isNotEmpty()) {
            appendLine()
            appendLine("Failed / halted lots:")
            errors.forEach { l ->
                val phone = if (l.phone.isBlank()) "No Number" else Phone.display(l.phone)
                appendLine(" - [${l.lot}] ${l.name} (Due ${l.dueDay}, $phone) [${l.status}]: ${l.error ?: l.status}")
            }
        }
        appendLine()
        // build relies on this being the last line, since it drops it for the PDF.
        appendLine("The full lot-by-lot report is attached as CSV.")
    }

    /** Builds the batch JSON payload: run summary, per-lot logs and the optional CSV attachment. */
    private fun buildBatchJson(
        run: BatchRun,
        logs: List<SmsLog>,
        attachment: File? = null,
        stopReason: String? = inferStopReason(run, logs),
    ): JSONObject {
        val logsArray = JSONArray()
        logs.forEach { l ->
            logsArray.put(JSONObject().apply {
                put("lot", l.lot)
                put("name", l.name)
                put("location", l.location)
                put("phone", Phone.display(l.phone))
                put("amount", l.amount)
                put("dueDay", l.dueDay)
                put("status", l.status)
                put("error", l.error ?: "")
                put("sentAt", Fmt.dateTime(l.at))
                // "at" keeps the raw timestamp next to the formatted "sentAt".
                put("at", l.at)
                put("message", l.message)
            })
        }
        return JSONObject().apply {
            put("runId", run.id)
            put("title", run.title)
            put("startedAt", run.startedAt)
            put("startedAtStr", Fmt.dateTime(run.startedAt))
            put("finishedAtStr", run.finishedAt?.let { Fmt.dateTime(it) } ?: "")
            put("status", run.status)
            // True when a reason was given or the status starts with STOPPED, so a stopped run
            // still flags the alert even if null was passed.
            put("stopAlert", stopReason != null || run.status.startsWith("STOPPED"))
            put("stopReason", stopReason ?: "")
            put("total", run.total)
            put("sent", run.sent)
            put("failed", run.failed)
            put("emailStatus", run.emailStatus)
            put("logs", logsArray)
            // The CSV is embedded only if the file exists, read fully into memory and
            // Base64-encoded as one unwrapped line.
            if (attachment != null && attachment.exists()) {
                put("csvFilename", attachment.name)
                put("csvBase64", Base64.encodeToString(attachment.readBytes(), Base64.NO_WRAP))
            }
        }
    }

    /** Posts the batch logs to the web sync endpoint derived from the configured API URL. */
    fun syncToWeb(ctx: Context, run: BatchRun, logs: List<SmsLog>, stopReason: String? = inferStopReason(run, logs)) {
        val csv = csvFile(ctx, run, logs)
        val json = buildBatchJson(run, logs, csv, stopReason)
        val base = App.instance.settings.apiUrl
        // Swaps "/sms-report" for "/sms-logs" in the configured URL; a URL without that segment is
        // posted to unchanged, and a blank one falls back to the fixed endpoint.
        val syncUrl = base.replace("/sms-report", "/sms-logs")
        postJson(syncUrl.ifBlank { "https://mailer.example/api/webmail/sms-logs" }, json)
    }

    /** Sends the batch report e-mail (via direct SMTP or the cloud relay). */
    fun email(ctx: Context, run: BatchRun, logs: List<SmsLog>, stopReason: String? = inferStopReason(run, logs)) {
        // Fails with IllegalArgumentException before any file is written or anything is sent.
        require(App.instance.settings.emailConfigured) { "E-mail settings are incomplete (Settings tab)" }
        val csv = csvFile(ctx, run, logs)
        val extraJson = buildBatchJson(run, logs, csv, stopReason)
        sendMail(subject(run), body(run, logs, stopReason), csv, extraJson)
    }

    /** Sends an e-mail to settings.reportTo via SMTP or the cloud relay. */
    fun sendMail(subject: String, body: String, attachment: File?, extraBatchJson: JSONObject? = null) {
        val s = App.instance.settings
        // Any mode other than "PELRERIX" uses direct SMTP.
        if (s.emailMode == "PELRERIX") {
            sendViaPelreRixCloud(subject, body, attachment, extraBatchJson)
            return
        }

        // Direct SMTP delivery
        val props = Properties().apply {
            put("mail.smtp.host", s.smtpHost)
            put("mail.smtp.port", s.smtpPort.toString())
            put("mail.smtp.auth", "true")
            put("mail.smtp.connectiontimeout", "20000")
            put("mail.smtp.timeout", "30000")
            // "SSL" means TLS from connect; any other value requires STARTTLS, so a server without
            // STARTTLS makes the send fail.
            if (s.smtpSecurity == "SSL") {
                put("mail.smtp.ssl.enable", "true")
            } else {
                put("mail.smtp.starttls.enable", "true")
                put("mail.smtp.starttls.required", "true")
            }
        }
        val session = Session.getInstance(props)
        val msg = MimeMessage(session).apply {
            // The login user doubles as the sender address, with fromName as its display name.
            setFrom(InternetAddress(s.smtpUser, s.fromName))
            // Semicolons become commas so both separators work for several recipients.
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(s.reportTo.replace(';', ',')))
            setSubject(subject, "UTF-8")
            val parts = MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText(body, "UTF-8") })
                if (attachment != null) addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(FileDataSource(attachment))
                    fileName = attachment.name
                })
            }
            setContent(parts)
        }
        // Authenticates with the stored credentials and throws on any SMTP failure.
        Transport.send(msg, s.smtpUser, s.smtpPass)
    }

    /** Sends the mail as JSON to the configured cloud relay API. */
    private fun sendViaPelreRixCloud(subject: String, body: String, attachment: File?, extraBatchJson: JSONObject? = null) {
        val s = App.instance.settings
        // Adds keys directly to the passed batch object rather than a copy.
        val json = extraBatchJson ?: JSONObject()
        json.put("to", s.reportTo)
        json.put("fromName", s.fromName)
        json.put("fromEmail", s.smtpUser.ifBlank { "support@mailer.example" })
        json.put("subject", subject)
        json.put("text", body)

        // If there's an attachment and no CSV was packed by buildBatchJson, pack it here
        if (attachment != null && attachment.exists() && !json.has("csvBase64")) {
            json.put("csvFilename", attachment.name)
            json.put("csvBase64", Base64.encodeToString(attachment.readBytes(), Base64.NO_WRAP))
        }

        // Unlike syncToWeb, there is no fallback URL here.
        postJson(s.apiUrl, json)
    }

    /** Performs an HTTP POST request containing the JSON body to the specified endpoint. */
    private fun postJson(urlStr: String, json: JSONObject) {
        val bodyBytes = json.toString().toByteArray(Charsets.UTF_8)
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // Sends a fixed Content-Length, so exactly bodyBytes.size bytes must be written below.
        conn.setFixedLengthStreamingMode(bodyBytes.size)
        try {
            conn.outputStream.use { it.write(bodyBytes) }
            // Reading the status code completes the request and waits for the reply.
            val code = conn.responseCode
            // Non-2xx replies come through errorStream, which can be null.
            val respStream = if (code in 200..299) conn.inputStream else conn.errorStream
            val respText = respStream?.use { String(it.readBytes(), Charsets.UTF_8) }
            if (code !in 200..299) {
                // Uses the server's JSON "error" field when the reply parses; otherwise the
                // message falls back to the HTTP code.
                val msg = runCatching { JSONObject(respText ?: "").optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(msg.ifEmpty { "HTTP $code from server" })
            }
        } finally {
            // Disconnects on success and on every thrown error.
            conn.disconnect()
        }
    }
}
