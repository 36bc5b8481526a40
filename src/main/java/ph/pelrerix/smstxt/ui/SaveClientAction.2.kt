package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.ClientDao

/**
 * Saves a client. When the lot key changed, the row under the old key is deleted first.
 * Optionally copies the client's phone to every lot with the same client name.
 */
internal class SaveClientAction(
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
