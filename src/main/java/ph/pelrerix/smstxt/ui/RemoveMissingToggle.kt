/*
 * Copies each Boolean it is invoked with into the shared remove-missing state.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.runtime.MutableState

internal class RemoveMissingToggle(private val removeMissingState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        removeMissingState.value = value
    }
}
