/*
 * Click callback that hands the client fixed at construction to onDelete.
 */
package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client

internal class DeleteClickHandler(private val onDelete: (Client) -> Unit, private val initial: Client) : () -> Unit { override fun invoke() { onDelete(initial) } }
