/*
 * Unzips an .xlsx held in memory and turns each worksheet into rows of trimmed cell strings, keyed
 * by sheet name in workbook order. readWorkbook parses the shared string table first, because
 * cells of type "s" hold only an index into it. It then maps each sheet name in workbook.xml
 * through the workbook relationships to its worksheet part before handing that part to parseSheet.
 * Every XML part is read by a fresh pull parser with namespaces off, so prefixed names such as
 * "r:id" arrive literally.
 */
package ph.pelrerix.smstxt.csv

import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Minimal reader for tracker files exported as Office Open XML (.xlsx).
 *
 * Cell value rules:
 * - numeric cells as plain numbers (no scientific notation)
 * - booleans as TRUE/FALSE
 */
object XlsxReader {
    /**
     * Returns sheet name to rows. A row is padded with "" only up to its last filled column. Rows
     * absent from the XML are not inserted, so a list index need not equal the spreadsheet row
     * number.
     */
    fun readWorkbook(xlsxBytes: ByteArray): LinkedHashMap<String, List<List<String>>> {
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(xlsxBytes.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // A leading slash is stripped so that all later lookups can use "xl/..." keys;
                    // the whole archive is held in memory.
                    entries[entry.name.removePrefix("/")] = zip.readBytes()
                }
                entry = zip.nextEntry
            }
        }

        // A missing part becomes an empty collection, so a workbook without shared strings still
        // parses; "s" cells then keep their raw index text.
        val sharedStrings = entries["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) }.orEmpty()
        val workbookRels = entries["xl/_rels/workbook.xml.rels"]?.let { parseWorkbookRels(it) }.orEmpty()
        val sheetRefs = entries["xl/workbook.xml"]?.let { parseWorkbookSheets(it) }.orEmpty()

        val sheets = LinkedHashMap<String, List<List<String>>>()
        if (sheetRefs.isNotEmpty()) {
            // sheetNumber is the positional fallback: the nth listed sheet is assumed to be
            // sheetN.xml when its relationship id does not resolve.
            sheetRefs.forEachIndexed { index, (sheetName, rId) ->
                val sheetNumber = index + 1
                val sheetPath =
                    workbookRels[rId]
                        ?: "xl/worksheets/sheet$sheetNumber.xml"
                // If none of the three lookups finds a part, the sheet is left out. A later sheet
                // with a duplicate name overwrites the earlier one.
                val xml = entries[sheetPath] ?: entries["xl/$sheetPath"]
                    ?: entries["xl/worksheets/sheet$sheetNumber.xml"]
                if (xml != null) {
                    sheets[sheetName] = parseSheet(xml, sharedStrings)
                }
            }
        } else {
            // Used when workbook.xml is absent or lists no sheets. The sort is lexicographic, so
            // sheet10 comes before sheet2, and names are file stems such as "sheet1".
            entries.keys
                .filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }
                .sorted()
                .forEach { path ->
                    val sheetName = path.substringAfterLast('/').removeSuffix(".xml")
                    sheets[sheetName] = parseSheet(entries.getValue(path), sharedStrings)
                }
        }
        return sheets
    }

    /**
     * Each si element yields one entry, and list position is the index that cells refer to.
     * Rich-text runs are concatenated, but text inside phonetic rPh runs is skipped.
     */
    private fun parseSharedStrings(xml: ByteArray): List<String> {
        val strings = ArrayList<String>()
        val parser = newParser(xml)
        var inSi = false
        var inRph = false
        val current = StringBuilder()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG ->
                    when (parser.name) {
                        "si" -> {
                            inSi = true
                            current.clear()
                        }
                        "rPh" -> inRph = true
                        "t" -> {
                            if (inSi && !inRph) {
                                // nextText consumes up to the closing t tag, so no separate
                                // END_TAG for t is seen.
                                current.append(parser.nextText())
                            }
                        }
                    }
                XmlPullParser.END_TAG ->
                    when (parser.name) {
                        "rPh" -> inRph = false
                        "si" -> {
                            strings.add(current.toString())
                            inSi = false
                        }
                    }
            }
            event = parser.next()
        }
        return strings
    }

    /**
     * Maps each relationship id to a package path. A relative target "worksheets/sheet1.xml"
     * becomes "xl/worksheets/sheet1.xml", and "/xl/x.xml" loses its slash.
     */
    private fun parseWorkbookRels(xml: ByteArray): Map<String, String> {
        val map = HashMap<String, String>()
        val parser = newParser(xml)
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val id = parser.getAttributeValue(null, "Id")
                val target = parser.getAttributeValue(null, "Target")
                if (id != null && target != null) {
                    val path = target.removePrefix("/").let { if (it.startsWith("xl/")) it else "xl/$it" }
                    map[id] = path
                }
            }
            event = parser.next()
        }
        return map
    }

    private fun parseWorkbookSheets(xml: ByteArray): List<Pair<String, String>> {
        val sheets = ArrayList<Pair<String, String>>()
        val parser = newParser(xml)
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "sheet") {
                // Because the parser is not namespace-aware, the attribute is read by its literal
                // name "r:id". Otherwise any attribute named id or ending in ":id" is used. If
                // none exists, the empty string cannot match a relationship, so the positional
                // fallback applies.
                val name = parser.getAttributeValue(null, "name") ?: "Sheet"
                val rId =
                    parser.getAttributeValue(null, "r:id")
                        ?: (0 until parser.attributeCount).firstNotNullOfOrNull { i ->
                            val attrName = parser.getAttributeName(i)
                            if (attrName == "id" || attrName.endsWith(":id")) parser.getAttributeValue(i) else null
                        }
                sheets.add(name to (rId.orEmpty()))
            }
            event = parser.next()
        }
        return sheets
    }

    /**
     * Walks row and c elements, collecting the text of v, or of t for inline strings, until the
     * closing c resolves and places the value.
     */
    private fun parseSheet(
        xml: ByteArray,
        sharedStrings: List<String>,
    ): List<List<String>> {
        val rows = ArrayList<List<String>>()
        val parser = newParser(xml)
        var row = ArrayList<String>()
        var colIndex = -1
        var cellType = ""
        var inValue = false
        var inInlineStr = false
        val valueText = StringBuilder()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG ->
                    when (parser.name) {
                        "row" -> {
                            row = ArrayList()
                            colIndex = -1
                        }
                        "c" -> {
                            // An absent t attribute yields "", which falls to the numeric branch
                            // below.
                            cellType = parser.getAttributeValue(null, "t") ?: ""
                            // Cells without a reference follow the previous cell
                            val ref = parser.getAttributeValue(null, "r")
                            // colIndex is reset to -1 for each row, so an unreferenced first cell
                            // lands in column 0.
                            colIndex = if (ref != null) colIndexFromRef(ref) else colIndex + 1
                            valueText.clear()
                            inValue = true
                        }
                        "v" -> if (inValue) valueText.append(parser.nextText())
                        "t" -> if (inValue && (cellType == "inlineStr" || inInlineStr)) {
                            valueText.append(parser.nextText())
                        }
                        "is" -> if (inValue) inInlineStr = true
                    }
                XmlPullParser.END_TAG ->
                    when (parser.name) {
                        "is" -> inInlineStr = false
                        "c" -> {
                            // For example, type "s" with "3" gives sharedStrings[3], while an
                            // out-of-range or non-numeric index keeps the raw text. Type "b" with
                            // "1" gives TRUE, and error cells become empty.
                            val raw = valueText.toString()
                            val resolved =
                                when (cellType) {
                                    "s" -> raw.trim().toIntOrNull()?.let { sharedStrings.getOrNull(it) } ?: raw
                                    "b" -> if (raw == "1") "TRUE" else "FALSE"
                                    "e" -> ""
                                    else -> formatNumericIfNeeded(raw, cellType)
                                }
                            // Only the first 256 columns are kept
                            if (colIndex >= 0 && colIndex < 256) {
                                // For example, a row with cells A1 and C1 becomes ["a", "", "c"].
                                while (row.size <= colIndex) row.add("")
                                row[colIndex] = resolved.trim()
                            }
                            // Cleared so that stray v elements outside a cell add no text.
                            inValue = false
                        }
                        "row" -> rows.add(row)
                    }
            }
            event = parser.next()
        }
        return rows
    }

    /**
     * Worked cases: "12" is returned as-is, "1.50" becomes "1.5", "3.14159" becomes "3.14",
     * "1.0E3" becomes "1000", and "2.500E-1" becomes "0.25". Unparseable text is returned
     * unchanged, and values are rounded to at most two decimals.
     */
    private fun formatNumericIfNeeded(
        raw: String,
        cellType: String,
    ): String {
        if (cellType == "str" || cellType == "inlineStr" || raw.isEmpty()) return raw
        if (!raw.contains('.') && !raw.contains('E', ignoreCase = true)) return raw
        val bd = runCatching { BigDecimal(raw) }.getOrNull() ?: return raw
        val stripped = bd.stripTrailingZeros()
        // A non-positive scale after stripping means a whole number, and toPlainString avoids
        // exponent output.
        return if (stripped.scale() <= 0) {
            stripped.toPlainString()
        } else {
            bd.setScale(minOf(2, stripped.scale()), RoundingMode.HALF_UP).toPlainString()
        }
    }

    /**
     * Reads leading letters as base-26 digits until the first non-letter. For example, "A1" gives
     * 0, "Z5" gives 25 and "AA3" gives 26. A reference with no letters is coerced to 0.
     */
    private fun colIndexFromRef(ref: String): Int {
        var col = 0
        for (ch in ref) {
            when (ch) {
                in 'A'..'Z' -> col = col * 26 + (ch - 'A' + 1)
                in 'a'..'z' -> col = col * 26 + (ch - 'a' + 1)
                else -> break
            }
        }
        return (col - 1).coerceAtLeast(0)
    }

    /**
     * The input encoding is forced to UTF-8, and namespace processing is off, which the literal
     * "r:id" lookup depends on.
     */
    private fun newParser(xml: ByteArray): XmlPullParser {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        parser.setInput(ByteArrayInputStream(xml), "UTF-8")
        return parser
    }
}
