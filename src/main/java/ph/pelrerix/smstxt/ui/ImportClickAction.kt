/*
 * Starts a CSV import of the captured URI when invoked as a callback, using shared Compose state.
 * It clears the pending URI and sets the importing flag at once. It then imports inside a
 * coroutine on the given scope and reads the remove-missing flag when that coroutine runs. It
 * stores the result, or shows a toast on an exception and leaves the result state unchanged.
 */
package ph.pelrerix.smstxt.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ph.pelrerix.smstxt.csv.CsvImporter
import ph.pelrerix.smstxt.csv.ImportResult

internal class ImportClickAction(
    private val scope: CoroutineScope,
    private val pendingUriState: MutableState<Uri?>,
    private val importingState: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val removeMissingState: MutableState<Boolean>,
    private val resultState: MutableState<ImportResult?>,
) : () -> Unit {

    override fun invoke() {
        pendingUriState.value = null
        importingState.value = true
        scope.launch {
            try {
                val result = CsvImporter.`import`(
                    context,
                    uri,
                    removeMissingState.value,
                )
                resultState.value = result
            } catch (e: Exception) {
                Toast.makeText(context, "Import failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
            // This line is reached after success or a caught exception, so the importing flag is
            // cleared either way.
            importingState.value = false
        }
    }
}
