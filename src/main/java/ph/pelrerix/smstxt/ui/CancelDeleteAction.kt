/*
 * Dismisses the delete confirmation by clearing the pending-schedule state; nothing is deleted or
 * cancelled.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.runtime.MutableState

import ph.pelrerix.smstxt.data.Schedule

internal class CancelDeleteAction(
    private val confirmDelete: MutableState<Schedule?>,
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = null
    }
}
