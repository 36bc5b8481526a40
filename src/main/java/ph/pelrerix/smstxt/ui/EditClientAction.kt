/*
 * Click callback that stores its captured client in editing, replacing whatever client it held
 * before.
 */
package ph.pelrerix.smstxt.ui

import ph.pelrerix.smstxt.data.Client

internal class EditClientAction(private val c: Client, private val editing: androidx.compose.runtime.MutableState<Client?>) : () -> Unit { override fun invoke() { editing.value = c } }
