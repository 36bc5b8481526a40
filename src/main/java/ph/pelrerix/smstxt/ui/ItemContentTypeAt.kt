/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client

class ItemContentTypeAt(private val contentType: (Client) -> Any?, private val items: List<Client>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
