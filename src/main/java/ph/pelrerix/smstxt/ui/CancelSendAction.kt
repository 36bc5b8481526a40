/*
 * Dismisses the send-now confirmation by clearing the pending-schedule state; no run is enqueued.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.runtime.MutableState

import ph.pelrerix.smstxt.data.Schedule

internal class CancelSendAction(
    private val confirmSend: MutableState<Schedule?>,
) : Function0<Unit> {
    override fun invoke() {
        confirmSend.value = null
    }
}
