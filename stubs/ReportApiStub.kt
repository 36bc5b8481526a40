// Stand-in for the report API that can't be had here (Settings.apiUrl): a small HTTP server on
// loopback that takes the JSON that Report posts, the mail at .../sms-report and the batch at
// .../sms-logs, keeps each one (in memory, and as a file when given a folder) for a run to read
// back, and answers {"error": …} when a field the mail needs is missing.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class ReportApiStub(port: Int = 0, private val dir: File? = null) {
    val mails = CopyOnWriteArrayList<JSONObject>()
    val batches = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/webmail/sms-report"

    init {
        server.createContext("/") { ex ->
            val (code, answer) = try {
                handle(ex.requestMethod, ex.requestURI.path, String(ex.requestBody.readBytes(), Charsets.UTF_8))
            } catch (e: Exception) {
                400 to error(e.message ?: "Bad request")
            }
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    private fun error(msg: String) = JSONObject().put("error", msg)

    private fun handle(method: String, path: String, text: String): Pair<Int, JSONObject> {
        if (method != "POST") return 405 to error("POST only")
        val json = JSONObject(text)
        val store = when {
            path.endsWith("/sms-logs") -> {
                listOf("runId", "logs").firstOrNull { !json.has(it) }?.let { return 400 to error("Missing field: $it") }
                json.getJSONArray("logs")
                batches
            }
            path.endsWith("/sms-report") -> {
                listOf("to", "subject", "text").firstOrNull { json.optString(it).isBlank() }?.let { return 400 to error("Missing field: $it") }
                if (json.has("csvBase64")) Base64.getDecoder().decode(json.getString("csvBase64"))
                mails
            }
            else -> return 404 to error("No such endpoint: $path")
        }
        store += json
        dir?.let { File(it.apply { mkdirs() }, "${path.substringAfterLast('/')}-${store.size}.json").writeText(json.toString(2)) }
        return 200 to JSONObject().put("ok", true).put("id", store.size)
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
}

/** Runs the stand-in on its own: [port] [folder]. */
fun main(args: Array<String>) {
    val stub = ReportApiStub(args.getOrNull(0)?.toInt() ?: 8025, File(args.getOrNull(1) ?: "target/report-api")).start()
    println("Report API stand-in at ${stub.url}")
}
