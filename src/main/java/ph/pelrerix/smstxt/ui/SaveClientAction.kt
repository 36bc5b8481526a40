package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.ClientDao

// Builds the edited client from the dialog fields; a blank location falls back to "SAN NICOLAS".
internal class SaveClientAction(private val initial: Client?, private val amt: Double?, private val norm: String?, private val onSave: (Client, String?, Boolean) -> Unit, private val lot: androidx.compose.runtime.MutableState<String>, private val location: androidx.compose.runtime.MutableState<String>, private val name: androidx.compose.runtime.MutableState<String>, private val dueDay: androidx.compose.runtime.MutableIntState, private val active: androidx.compose.runtime.MutableState<Boolean>, private val applyPhoneToSameClient: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    /**
     * Key comes from trimmed location and lot, so stray spaces never change it. amt must be
     * non-null here. The old lotKey goes to onSave, null for a new client.
     */
    override fun invoke() { val l = lot.value.trim(); val lo = location.value.trim().ifBlank { "SAN NICOLAS" }; val c = Client(Client.makeKey(lo, l), l, initial?.lot2025 ?: "", lo, name.value.trim(), amt!!, dueDay.intValue, initial?.rfDate ?: "", norm ?: "", active.value); onSave(c, initial?.lotKey, applyPhoneToSameClient.value) }

    /**
     * Saves a client. When the lot key changed, the row under the old key is deleted first.
     * Optionally copies the client's phone to every lot with the same client name.
     */
    internal class Writer(
        private val oldKey: String?,
        private val client: Client,
        private val dao: ClientDao,
        private val applyToAllClientLots: Boolean,
    ) {
        suspend fun run() {
            // A null oldKey means a new client. Deleting before the upsert keeps a changed lot key
            // from leaving a stale row.
            if (oldKey != null && oldKey != client.lotKey) {
                dao.delete(oldKey)
            }
            dao.upsert(client)
            // Only propagate a non-blank phone to the other lots of this client.
            if (applyToAllClientLots &&
                client.phone.isNotBlank()
            ) {
                dao.updatePhoneForClientName(client.name, client.phone)
            }
        }
    }
}
