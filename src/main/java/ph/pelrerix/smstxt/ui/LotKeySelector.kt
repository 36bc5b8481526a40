/*
 * Selector that returns each client's lotKey as its key, where a (Client) -> Any? is expected.
 */
package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client

internal class LotKeySelector : (Client) -> Any? { override fun invoke(client: Client) = client.lotKey }
