/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client

class ItemKeyAt(private val key: (Client) -> Any?, private val items: List<Client>) : (Int) -> Any? { override fun invoke(index: Int) = key(items[index]) }
