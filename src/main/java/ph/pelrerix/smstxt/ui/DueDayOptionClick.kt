/*
 * Click callback that sets the due-day state to its fixed day d.
 */
package ph.pelrerix.smstxt.ui

internal class DueDayOptionClick(private val d: Int, private val dueDay: androidx.compose.runtime.MutableIntState) : () -> Unit { override fun invoke() { dueDay.intValue = d } }
