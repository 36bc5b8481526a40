/*
 * Stores raw name text; SaveClientAction trims it when building the client.
 */
package ph.pelrerix.smstxt.ui

internal class NameChangeHandler(private val name: androidx.compose.runtime.MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { name.value = value } }
