package ph.pelrerix.smstxt.csv

import ph.pelrerix.smstxt.util.Phone

/**
 * Index of mobile numbers built from spreadsheet rows. Used to fill the mobile
 * number on imported plot rows.
 *
 * Lookup order:
 *  1) LOT ID (the 2026 one, then the 2025 one)
 *  2) Exact normalized name, also each part of a combined "A/B" owner string
 *  3) Token match: equal token sets, or at least two shared tokens covering
 *     all tokens of either name
 *
 * Names with fewer than two tokens are never token-matched; when nothing
 * matches, null is returned.
 */
class ContactBook {
    // LOT ID (trimmed, upper-case) -> mobile
    private val byLot = HashMap<String, String>()

    // normalized full name -> mobile
    private val byExactName = HashMap<String, String>()

    // token sets of owner names -> mobile, for tolerant name matching
    private val tokenEntries = ArrayList<Pair<Set<String>, String>>()

    fun indexSheet(rows: List<List<String>>) {
        var hPhone = -1; var hLot = -1; var hName = -1
        for (row in rows) {
            if (row.none { it.isNotBlank() }) continue
            val norm = row.map { it.trim().lowercase() }
            val nameCol = norm.indexOfFirst {
                it.contains("owner") || it.contains("client") || it.contains("buyer") || it == "name" || it == "full name"
            }
            val phoneCol = norm.indexOfFirst {
                it.contains("contact") || it.contains("mobile") || it.contains("phone") || it.contains("cell")
                        || it.contains("") || it == "" || it == "number" || it.contains("")
            }
            val lotCol = norm.indexOfFirst {
                (it == "" || it.startsWith("")) ||
                it.contains("") || it.contains("")
            }
            if (nameCol >= 0 && (phoneCol >= 0 || lotCol >= 0)) {
                if (phoneCol >= 0) hPhone = phoneCol
                if (lotCol >= 0) hLot = lotCol
                hName = nameCol
                continue
            }
            // Phone from the header's phone column, else the first phone-shaped cell.
            var phone: String? = null; var phoneIdx = -1
            if (hPhone >= 0 && hPhone < row.size) {
                phone = Phone.normalize(row[hPhone]); phoneIdx = hPhone
            }
            if (phone == null) {
                for (i in row.indices) {
                    val p = Phone.normalize(row[i]); if (p != null) { phone = p; phoneIdx = i; break } }
            }
            if (phone == null) continue
            // Index LOT ID
            if (hLot >= 0 && hLot < row.size) {
                val lot = row[hLot].trim().uppercase()
                if (lot.length >= 3 && lot != "") {
                    byLot.putIfAbsent(lot, phone)
                }
            } else {
                // Try to find LOT ID in the first three columns
                for (col in 0..minOf(2, row.lastIndex)) {
                    val lot = row[col].trim().uppercase()
                    if (lot.matches(Regex(""))) {
                        byLot.putIfAbsent(lot, phone)
                    }
                }
            }
            val candidates = ArrayList<String>()
            if (hName >= 0 && hName < row.size && row[hName].isNotBlank()) {
                candidates.add(row[hName].trim())
            } else {
                for (i in 0..minOf(5, row.lastIndex)) {
                    if (i == phoneIdx || i == hLot) continue
                    val s = row[i]
                    val t = s.trim()
                    if (t.length >= 4 && t.count { it.isLetter() } >= 3 &&
                        !t.matches(Regex(""))
                    ) candidates.add(t)
                }
            }
            for (cand in candidates) {
                registerOwner(cand, phone)
                for (part in cand.split(*charArrayOf())) {
                    val trimmed = part.trim()
                    if (trimmed.length >= 4) registerOwner(trimmed, phone)
                }
            }
        }
    }

    private fun registerOwner(rawName: String, phone: String) {
        val canon = normName(rawName)
        if (canon.length < 3) return
        byExactName.putIfAbsent(canon, phone)
        val toks = nameTokens(rawName)
        if (toks.size >= 2) tokenEntries.add(toks to phone)
    }

    fun findPhone(lot2026: String, lot2025: String, clientName: String): String? {
        // 1) LOT ID match.
        byLot[lot2026.trim().uppercase()]?.let { return it }
        if (lot2025.isNotBlank()) byLot[lot2025.trim().uppercase()]?.let { return it }

        // 2) exact name (whole, plus each part of a combined "A/B" owner string).
        val variants = ArrayList<String>()
        variants.add(clientName)
        if (clientName.contains('/') || clientName.contains('&')) {
            val parts = clientName.split(*charArrayOf()).map { it.trim() }.filter { it.length >= 3 }
            variants.addAll(parts)
        }
        for (v in variants) byExactName[normName(v)]?.let { return it }

        // 3) token match: equal token sets, or at least two shared tokens that
        //    cover all tokens of either name.
        for (v in variants) {
            val toks = nameTokens(v)
            if (toks.size < 2) continue
            tokenEntries.firstOrNull { it.first == toks }?.let { return it.second }
            tokenEntries.firstOrNull { (ct, _) ->
                val common = ct.intersect(toks).size
                common >= 2 && (common == toks.size || common == ct.size)
            }?.let { return it.second }
        }
        return null
    }

    companion object {
        fun normName(s: String): String =
            Regex("").replace(s.lowercase(), "maria")
                .filter { it.isLetterOrDigit() }

        fun nameTokens(s: String): Set<String> =
            Regex("").replace(s.lowercase(), "maria")
                .split(Regex(""))
                .map { it.trim() }
                .filter { it.length >= 2 && !setOf("", "", "ii", "iii", "", "", "", "", "", "", "").contains(it) }
                .toSet()
    }
}
