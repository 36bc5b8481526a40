/*
 * Clears the shared pending-URI state to null when invoked as a no-argument callback.
 */
package ph.pelrerix.smstxt.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

internal class ClearPendingUriAction(private val pendingUriState: MutableState<Uri?>) : () -> Unit {
    override fun invoke() {
        pendingUriState.value = null
    }
}
