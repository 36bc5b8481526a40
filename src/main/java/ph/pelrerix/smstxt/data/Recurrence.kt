/*
 * Repeat kinds, stored by name, so renaming a constant breaks existing rows.
 */
package ph.pelrerix.smstxt.data

enum class Recurrence { ONCE, DAILY, WEEKLY, MONTHLY }
