/*
 * Records one import problem: line number, reason and the raw text.
 */
package ph.pelrerix.smstxt.csv

data class ImportIssue(val line: Int, val reason: String, val raw: String)
