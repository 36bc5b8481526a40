/*
 * Deletes the given client through the DAO by its lotKey, suspending the calling coroutine.
 */
package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client
import ph.pelrerix.smstxt.data.ClientDao

internal class DeleteClientAction(private val dao: ClientDao, private val client: Client) {
    suspend fun run() = dao.delete(client.lotKey)
}
