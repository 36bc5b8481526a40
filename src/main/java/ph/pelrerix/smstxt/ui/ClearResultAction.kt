/*
 * Resets the shared import-result state to null whenever it is invoked as a plain callback.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.runtime.MutableState

import ph.pelrerix.smstxt.csv.ImportResult

internal class ClearResultAction(private val resultState: MutableState<ImportResult?>) : () -> Unit {
    override fun invoke() {
        resultState.value = null
    }
}
