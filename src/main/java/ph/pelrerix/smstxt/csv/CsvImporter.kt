/*
 * Turns an uploaded spreadsheet into client records and writes them through the clients DAO. The
 * format is chosen from the raw bytes: XLSX or delimited text. Either way the input becomes a map
 * of sheet name to rows, which importWorkbook reads. That method picks one summary sheet for
 * client rows and indexes the other sheets into a ContactBook for phone lookup. It walks header
 * blocks to find columns and default due days, then compares each client with the stored row of
 * the same lotKey and upserts only new or changed ones. A single sheet with a phone column and no
 * lot column goes to importLegacySimpleCsv instead.
 */
package ph.pelrerix.smstxt.csv

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import ph.pelrerix.smstxt.App
import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.util.DueMatcher
import ph.pelrerix.smstxt.util.Phone

/** Imports CSV/XLSX client lists, matching contacts from companion sheets. */
object CsvImporter {

    /**
     * The display name falls back to "upload" when the provider returns no row or the query
     * throws, since queryFileName swallows exceptions.
     */
    suspend fun import(ctx: Context, uri: Uri, removeMissing: Boolean): ImportResult {
        val name = queryFileName(ctx, uri) ?: "upload"
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Cannot open file")
        return importBytes(bytes, name, removeMissing)
    }

    /**
     * The format comes from the leading bytes, not the file name, so a renamed XLSX still parses
     * as a workbook.
     */
    suspend fun importBytes(bytes: ByteArray, fileName: String, removeMissing: Boolean): ImportResult {
        // XLSX files are ZIP archives starting with "PK\u0003\u0004"
        val isZip = bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() &&
            bytes[2] == 3.toByte() && bytes[3] == 4.toByte()
        return if (isZip) {
            val sheets = XlsxReader.readWorkbook(bytes)
            importWorkbook(sheets, fileName, removeMissing)
        } else {
            // A leading byte-order mark is dropped so that the first header cell can equal names
            // like "LOT" exactly.
            val text = String(bytes, Charsets.UTF_8)
                .removePrefix("\uFEFF")
            // The delimiter is judged from the first non-blank line only. An all-blank file yields
            // ",", which detectDelimiter resolves to a comma.
            val header = text.lineSequence().firstOrNull { it.isNotBlank() } ?: ","
            val delim = detectDelimiter(header)
            // Blank lines become rows of one empty cell, and the later loops skip them.
            val rows = text.lines().map { parseCsvLine(it, delim) }
            // Plain text becomes one sheet named "CSV", so sheets.size is 1 and the simple-list
            // check can apply.
            importWorkbook(linkedMapOf("CSV" to rows), fileName, removeMissing)
        }
    }

    private suspend fun importWorkbook(
        sheets: Map<String, List<List<String>>>,
        fileName: String,
        removeMissing: Boolean
    ): ImportResult {
        // An empty workbook returns all-zero counts with "-" as the summary sheet name and a
        // single issue.
        if (sheets.isEmpty()) {
            return ImportResult(fileName, "-", null, "", 0, 0, 0, 0, 0, 0, 0, emptyMap(), 0,
                listOf(ImportIssue(0, "Workbook is empty", "")))
        }
        // The summary sheet is chosen in this order: a name with "summary" plus 5, 10 or 15; then
        // "5.10" or "5,10"; then any "summary"; then the first sheet in map order. For example, of
        // "Site A" and "Summary 5-10", the second is chosen.
        val summary = (
            sheets.entries.firstOrNull { e ->
                val k = e.key.lowercase(Locale.ROOT)
                k.contains("summary") && (k.contains("5") || k.contains("10") || k.contains("15"))
            } ?: sheets.entries.firstOrNull { e ->
                val k = e.key.lowercase(Locale.ROOT)
                k.contains("5.10") || k.contains("5,10")
            } ?: sheets.entries.firstOrNull { it.key.lowercase(Locale.ROOT).contains("summary") }
            ?: sheets.entries.first()
            ).toPair()
        // A name with "site" counts as the master sheet only when it lacks "summary". A "master
        // list" name can still be the same sheet as the summary.
        val masterName = sheets.keys.firstOrNull { n ->
            val k = n.lowercase(Locale.ROOT)
            (k.contains("master list") || k.contains("masterlist") || (k.contains("site") && !k.contains("summary")))
        }

        // The master sheet is indexed first, then every sheet that is neither the summary nor the
        // master.
        val contacts = ContactBook()
        // The !! cannot fail because masterName was taken from sheets.keys.
        masterName?.let { contacts.indexSheet(sheets[it]!!) }
        sheets.entries.forEach { (name, rows) ->
            if (name != summary.first && name != masterName) contacts.indexSheet(rows)
        }

        val siteName = detectSiteName(summary.second, fileName)
        val dao = App.instance.db.clients()
        // Stored clients are loaded once. The three maps give phone fallbacks by full lotKey, by
        // lot across all sites, and by normalized name. Where lots or names repeat, associate
        // keeps the last client.
        val existing = dao.all()
        val existingByLot = existing.associateBy { it.lotKey }
        val knownPhones = existing.filter { it.phone.isNotBlank() }
        val knownPhByLot = knownPhones.associate { it.lot.uppercase(Locale.ROOT) to it.phone }
        val knownPhByName = knownPhones.associate { ContactBook.normName(it.name) to it.phone }

        val incoming = LinkedHashMap<String, Client>()
        val issues = mutableListOf<ImportIssue>()
        var duplicatesInSheet = 0
        var sourceRows = 0
        val summaryRows = summary.second
        val blockDue = inferBlockDueDays(summaryRows)

        // These are the default column positions kept until a header row names a column: 2025 lot
        // A, lot B, name C, amount D, RF E, due F. The phone column stays off (-1) until a header
        // names it.
        var lot2025Idx = 0
        var lotIdx = 1
        var nameIdx = 2
        var amountIdx = 3
        var rfIdx = 4
        var dueIdx = 5
        var phoneIdx = -1
        // fallbackDue starts at 5 and then follows the last accepted due day, so a blank due cell
        // inherits from the rows above.
        var fallbackDue = 5
        var headerFound = false

        // A single sheet whose first header has a phone column but no lot column is a simple list
        val firstNonBlank = summaryRows.indexOfFirst { row -> row.any { it.isNotBlank() } }
        if (sheets.size == 1 && firstNonBlank >= 0) {
            val head = summaryRows[firstNonBlank].map { it.lowercase(Locale.ROOT).trim() }
            val hasLot = head.any { it.contains("lot") }
            val hasPhone = head.any {
                it.contains("number") || it.contains("phone") || it.contains("mobile") || it.contains("contact")
            }
            if (!hasLot && hasPhone) {
                return importLegacySimpleCsv(summaryRows, firstNonBlank, fileName, siteName, removeMissing)
            }
        }

        // A header row resets only the columns it names; the others keep their earlier positions.
        // Rows before the first header are ignored.
        summaryRows.forEachIndexed { rowIdx, row ->
            val line = rowIdx + 1
            if (row.all { it.isBlank() }) return@forEachIndexed
            if (isSummaryHeaderRow(row)) {
                val lotCols = mutableListOf<Int>()
                row.forEachIndexed { idx, c ->
                    val h = c.trim().uppercase(Locale.ROOT)
                    // The branches are tested in order, so a header such as "RF CONTACT" sets
                    // rfIdx, not phoneIdx.
                    when {
                        h == "LOT" || h.startsWith("LOT ") -> lotCols += idx
                        h == "CLIENT" || h == "CLIENT NAME" || h == "OWNER" || h == "NAME" -> nameIdx = idx
                        h.contains("MONTHLY") || h == "AMOUNT" || h == "AMORTIZATION" -> amountIdx = idx
                        h.contains("RF") || h.contains("PAYMENT DATE") -> rfIdx = idx
                        h == "DUE" || h == "DUE DATE" || h == "DUE DAY" -> dueIdx = idx
                        h.contains("CONTACT") || h.contains("MOBILE") || h.contains("PHONE") || h == "NUMBER" -> phoneIdx = idx
                    }
                }
                // With two LOT columns, the first is the 2025 lot and the second is the current
                // lot. With one, both read it. With none, the previous positions stay.
                if (lotCols.size >= 2) {
                    lot2025Idx = lotCols[0]
                    lotIdx = lotCols[1]
                } else if (lotCols.size == 1) {
                    lot2025Idx = lotCols[0]
                    lotIdx = lotCols[0]
                }
                // A new block takes that block's dominant due day as its fallback.
                blockDue[rowIdx]?.let { fallbackDue = it }
                headerFound = true
                return@forEachIndexed
            }
            if (!headerFound) return@forEachIndexed

            val lot2025 = cell(row, lot2025Idx)
            // A blank current lot falls back to the 2025 lot, so the missing-lot issue below fires
            // only when both are blank.
            val lot = cell(row, lotIdx).ifBlank { lot2025 }
            val clientName = cell(row, nameIdx)
            if (clientName.isBlank()) return@forEachIndexed
            if (lot.uppercase(Locale.ROOT).startsWith("GRANDTOTAL")) return@forEachIndexed
            if (lot.uppercase(Locale.ROOT) == "TOTAL" || lot.uppercase(Locale.ROOT) == "SUBTOTAL") return@forEachIndexed
            val lotUpper = lot.uppercase(Locale.ROOT)
            val nameUpper = clientName.uppercase(Locale.ROOT)
            val siteUpper = siteName.uppercase(Locale.ROOT)
            // Rows whose lot equals the site name act as block titles and are skipped.
            if (lotUpper == siteUpper || nameUpper == "CLIENT" || nameUpper == "TOTAL" || nameUpper.startsWith("GRANDTOTAL")) return@forEachIndexed
            if (lot.isBlank()) {
                issues += ImportIssue(line, "Missing Lot (2026) in Column B for client \"$clientName\"", row.joinToString(","))
                return@forEachIndexed
            }
            // sourceRows counts rows that passed every skip, duplicates included.
            sourceRows++
            val amount = parseAmount(cell(row, amountIdx)) ?: 0.0
            // A blank amount gets a note. A non-numeric amount also becomes 0.0, but without a
            // note.
            if (cell(row, amountIdx).isBlank()) issues += ImportIssue(line, "Note: Monthly amount is blank for Lot $lot ($clientName) – set to 0.00", "")
            val parsedDue = parseDueDay(cell(row, dueIdx))
            // The due day is taken from the row's own cell first, then the block's dominant day,
            // then the last accepted day. For example, a blank cell in a block whose counted due
            // days are mostly 15 gets 15.
            val dueDay = parsedDue ?: blockDue[rowIdx] ?: fallbackDue
            if (dueDay in DueMatcher.DUE_DAYS) fallbackDue = dueDay

            // The phone is looked up in this order: the row's phone cell, the companion sheets,
            // the stored client with the same lotKey, any stored client with the same lot, a
            // stored client with the same name, then empty.
            var phone = if (phoneIdx >= 0) Phone.normalize(cell(row, phoneIdx)) else null
            if (phone == null) phone = contacts.findPhone(lot, lot2025, clientName)
            // The key is site and lot uppercased, so matching ignores case and the same lot on two
            // sites stays distinct.
            val lotKey = "${siteName.uppercase(Locale.ROOT)}|${lot.uppercase(Locale.ROOT)}"
            if (phone == null) {
                phone = existingByLot[lotKey]?.phone?.takeIf { it.isNotBlank() }
                    ?: knownPhByLot[lot.uppercase(Locale.ROOT)]
                    ?: knownPhByName[ContactBook.normName(clientName)]
                    ?: ""
            }
            // A repeated key is replaced by the later row. The LinkedHashMap keeps the first row's
            // position.
            if (incoming.containsKey(lotKey)) {
                duplicatesInSheet++
                issues += ImportIssue(line, "Duplicate Lot $lot in sheet – updated with latest row", "")
            }
            incoming[lotKey] = Client(
                lotKey = lotKey,
                lot = lot,
                lot2025 = lot2025,
                location = siteName,
                name = clientName,
                amount = amount,
                dueDay = dueDay,
                rfDate = cell(row, rfIdx),
                phone = phone ?: "",
                active = true
            )
        }

        // In a second pass, clients still without a phone borrow one from another incoming client
        // with the same normalized name. copy replaces the entry under the same key.
        val phonesByName = incoming.values.filter { it.phone.isNotBlank() }
            .associate { ContactBook.normName(it.name) to it.phone }
        incoming.values.filter { it.phone.isBlank() }.forEach { c ->
            val p = phonesByName[ContactBook.normName(c.name)]
            if (p != null) incoming[c.lotKey] = c.copy(phone = p)
        }

        var inserted = 0
        var changed = 0
        var unchanged = 0
        val writes = mutableListOf<Client>()
        // Every stored field is compared. A stored client that is inactive counts as changed, so
        // the upsert writes it back with active = true.
        incoming.values.forEach { c ->
            val old = existingByLot[c.lotKey]
            when {
                old == null -> { inserted++; writes += c }
                old.lot == c.lot && old.lot2025 == c.lot2025 && old.location == c.location &&
                    old.name == c.name && old.amount == c.amount && old.dueDay == c.dueDay &&
                    old.rfDate == c.rfDate && old.phone == c.phone && old.active -> unchanged++
                else -> { changed++; writes += c }
            }
        }
        if (writes.isNotEmpty()) dao.upsertAll(writes)

        var removed = 0
        // Deactivation runs only when the sheet produced clients, so an import that parses nothing
        // leaves the site alone. Only active clients of this site (case-insensitive) missing from
        // the import are affected.
        if (removeMissing && incoming.isNotEmpty()) {
            val imported = incoming.keys
            val missing = existing.filter { it.active && it.location.equals(siteName, true) && !imported.contains(it.lotKey) }
            // Keys go to the DAO in batches of at most 500.
            missing.map { it.lotKey }.chunked(500).forEach { dao.deactivate(it) }
            removed = missing.size
        }

        val withPhone = incoming.values.count { it.phone.isNotBlank() }
        val withoutPhone = incoming.values.count { it.phone.isBlank() }
        // Due-day counts are sorted by day number.
        val dueCounts = incoming.values.groupingBy { it.dueDay }.eachCount().toSortedMap()

        return ImportResult(
            fileName, summary.first, masterName, siteName, sourceRows,
            inserted, changed, unchanged, duplicatesInSheet,
            withPhone, withoutPhone, dueCounts, removed, issues
        )
    }

    // Single-sheet lists whose header has a phone column but no lot column.
    private suspend fun importLegacySimpleCsv(
        rows: List<List<String>>, headerIdx: Int,
        fileName: String, siteName: String, removeMissing: Boolean
    ): ImportResult {
        // Headers are lowercased and stripped of non-letters, so "Mobile No." becomes "mobileno".
        // idx returns the first header containing any of the given parts, or -1.
        val headers = rows[headerIdx].map { it.lowercase(Locale.ROOT).filter(Char::isLetter) }
        fun idx(vararg parts: String): Int = headers.indexOfFirst { h -> parts.any { h.contains(it) } }
        val nameI = idx("client", "name", "owner").let { if (it >= 0) it else 0 }
        val locI = idx("location", "site", "address").let { if (it >= 0) it else 1 }
        val phoneI = idx("number", "phone", "mobile", "contact").let { if (it >= 0) it else 2 }
        val monthlyI = idx("monthly", "amount", "payment").let { if (it >= 0) it else 3 }
        // Due and lot have no default column; -1 means absent.
        val dueI = idx("due")
        val lotI = idx("lot")

        val dao = App.instance.db.clients()
        val existing = dao.all()
        val old = existing.associateBy { it.lotKey }
        val parsed = LinkedHashMap<String, Client>()
        var dup = 0
        var sourceRows = 0
        for (i in (headerIdx + 1) until rows.size) {
            val r = rows[i]
            if (r.all { it.isBlank() }) continue
            // Unlike the main path, sourceRows counts every non-blank row, even one skipped below
            // for a blank name.
            sourceRows++
            val name = r.getOrElse(nameI) { "" }.trim()
            if (name.isEmpty()) continue
            val loc = r.getOrElse(locI) { "" }.trim().ifEmpty { siteName }
            val phone = Phone.normalize(r.getOrElse(phoneI) { "" }.trim()) ?: ""
            val amt = parseAmount(r.getOrElse(monthlyI) { "" }.trim()) ?: 0.0
            // The due day is 5 when there is no due column or the cell doesn't parse.
            val due = if (dueI >= 0) parseDueDay(r.getOrElse(dueI) { "" }.trim()) ?: 5 else 5
            // Without a lot, the key uses the displayed phone, or "ROW-i" with the row index when
            // that is blank. Two rows with the same phone and location therefore share one key and
            // count as a duplicate.
            val lot = when {
                lotI >= 0 && r.getOrElse(lotI) { "" }.isNotBlank() -> r.getOrElse(lotI) { "" }.trim()
                else -> Phone.display(phone).ifBlank { "ROW-${i}" }
            }
            val key = "${loc.uppercase(Locale.ROOT)}|${lot.uppercase(Locale.ROOT)}"
            if (parsed.containsKey(key)) dup++
            parsed[key] = Client(lotKey = key, lot = lot, location = loc, name = name,
                amount = amt, dueDay = due, phone = phone)
        }
        var inserted = 0; var changed = 0; var unchanged = 0
        val writes = mutableListOf<Client>()
        parsed.values.forEach { c ->
            val o = old[c.lotKey]
            when {
                o == null -> { inserted++; writes += c }
                // lot, lot2025 and rfDate are not compared here. The Client above leaves them to
                // the constructor's defaults.
                o.name == c.name && o.location == c.location && o.amount == c.amount &&
                    o.dueDay == c.dueDay && o.phone == c.phone && o.active -> unchanged++
                else -> { changed++; writes += c }
            }
        }
        if (writes.isNotEmpty()) dao.upsertAll(writes)
        val withPhone = parsed.values.count { it.phone.isNotBlank() }
        // This path never deactivates missing clients and reports no issues.
        return ImportResult(
            fileName, "CSV", null, siteName, sourceRows,
            inserted, changed, unchanged, dup,
            withPhone, parsed.size - withPhone,
            parsed.values.groupingBy { it.dueDay }.eachCount().toSortedMap(), 0, emptyList()
        )
    }

    /**
     * A header row needs a CLIENT or CLIENT NAME cell plus either a LOT cell or a MONTHLY/DUE
     * cell. For example, "Client, Lot 2025, Monthly" qualifies, but "Name, Lot" does not.
     */
    private fun isSummaryHeaderRow(row: List<String>): Boolean {
        val u = row.map { it.trim().uppercase(Locale.ROOT) }
        val hasClient = u.any { it == "CLIENT" || it == "CLIENT NAME" }
        val hasLot = u.any { it == "LOT" || it.startsWith("LOT ") }
        val hasMoney = u.any { it == "MONTHLY" || it == "DUE" }
        return hasClient && (hasLot || hasMoney)
    }

    /**
     * Each header starts a block that runs up to the next header. Every row index in a block maps
     * to the most frequent allowed due day in that block's "DUE" column, or column 5 when no cell
     * says DUE. Blocks with no parsable due day get no entries.
     */
    private fun inferBlockDueDays(rows: List<List<String>>): Map<Int, Int> {
        val headers = rows.indices.filter { isSummaryHeaderRow(rows[it]) }
        if (headers.isEmpty()) return emptyMap()
        val out = HashMap<Int, Int>()
        headers.forEachIndexed { blockIdx, start ->
            val end = headers.getOrElse(blockIdx + 1) { rows.size }
            val dueIdx = rows[start].indexOfFirst { it.trim().equals("DUE", true) }.takeIf { it >= 0 } ?: 5
            val freq = (start + 1 until end)
                .mapNotNull { r -> rows[r].getOrNull(dueIdx)?.let(::parseDueDay) }
                .filter { it in DueMatcher.DUE_DAYS }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            if (freq != null) (start until end).forEach { out[it] = freq }
        }
        return out
    }

    /**
     * The search covers rows above the first header, or the first six rows when there is no
     * header. It checks the first three cells of each row and returns the first value of three or
     * more characters that has a letter, isn't a total or "LOT" label, and doesn't parse as an
     * amount.
     */
    private fun detectSiteName(rows: List<List<String>>, fileName: String): String {
        val headerIdx = rows.indexOfFirst { isSummaryHeaderRow(it) }
        val scanUntil = if (headerIdx >= 0) headerIdx else minOf(rows.size, 6)
        // The search runs upward, so the row nearest the header wins.
        for (i in scanUntil - 1 downTo 0) {
            val row = rows[i]
            for (c in 0..minOf(2, row.size - 1)) {
                val v = row[c].trim()
                val u = v.uppercase(Locale.ROOT)
                if (v.length < 3 || u.startsWith("GRANDTOTAL") || u.startsWith("TOTAL") || u == "LOT") continue
                if (!v.any { it.isLetter() }) continue
                if (parseAmount(v) != null) continue
                return v
            }
        }
        // For example, "5-10 Sunrise Masterlist.xlsx" gives "Sunrise". The result is
        // "PelreRix" when nothing is left.
        return fileName.substringBeforeLast('.')
            .replace(Regex("(?i)masterlist.*|collection.*|report.*|^\\d+[\\-_\\s]+\\d+[\\-_\\s]*"), "")
            .trim('-', '_', ' ')
            .ifBlank { "PelreRix" }
    }

    /**
     * Currency markers, commas and whitespace are removed, then the value is rounded half-up to
     * two decimals. For example, "₱1,234.565" gives 1234.57. A lone dash means no value.
     */
    private fun parseAmount(s: String): Double? {
        val t = s.trim()
        if (t.isEmpty() || t == "-" || t == "—") return null
        val n = t.replace(Regex("(?i)php|₱|P|,|\\s"), "").toDoubleOrNull() ?: return null
        return BigDecimal.valueOf(n).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    /**
     * Ordinal suffixes and spaces are removed and a decimal is truncated. For example, "15th"
     * gives 15, "5.0" gives 5, and "32" gives null.
     */
    private fun parseDueDay(s: String): Int? {
        val t = s.trim()
        if (t.isEmpty()) return null
        val n = t.replace(Regex("(?i)st|nd|rd|th|\\s"), "").toDoubleOrNull() ?: return null
        return n.toInt().takeIf { it in 1..31 }
    }

    /**
     * An index past the row's end reads as an empty string, so short rows need no bounds checks.
     */
    private fun cell(row: List<String>, i: Int): String = row.getOrElse(i) { "" }.trim()

    private fun queryFileName(ctx: Context, uri: Uri): String? = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /**
     * The delimiter is whichever of comma, semicolon or tab appears most in the header, with ties
     * going to the earlier one in the list. For example, "a;b;c" gives ';', and a header with none
     * of them gives ','.
     */
    private fun detectDelimiter(header: String): Char = listOf(',', ';', '\t')
        .map { it to header.count(it::equals) }.maxByOrNull { it.second }
        ?.takeIf { it.second > 0 }?.first ?: ','

    /**
     * A quote toggles quoted mode, a doubled quote inside quotes gives one literal quote, a
     * delimiter splits only outside quotes, and CR characters are dropped. For example,
     * a,"b,""c""",d yields a | b,"c" | d, and an empty line yields one empty field.
     */
    fun parseCsvLine(line: String, d: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQ = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                inQ && ch == '"' && i + 1 < line.length && line[i + 1] == '"' -> {
                    cur.append('"'); i++
                }
                ch == '"' -> inQ = !inQ
                ch == d && !inQ -> { out += cur.toString(); cur.setLength(0) }
                ch != '\r' -> cur.append(ch)
            }
            i++
        }
        out += cur.toString()
        return out
    }
}
