package ph.pelrerix.smstxt.csv

/** Import result counters. */
data class ImportResult(
    val fileName: String,
    val summarySheet: String,
    val masterlistSheet: String?,
    val siteName: String,
    val totalRows: Int,
    val added: Int,
    val updated: Int,
    val unchanged: Int,
    val duplicateInFile: Int,
    val matchedPhones: Int,
    val missingPhones: Int,
    val dueBreakdown: Map<Int, Int>,
    val deactivated: Int,
    val issues: List<ImportIssue>,
)
