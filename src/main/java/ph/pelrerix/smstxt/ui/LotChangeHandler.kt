/*
 * Stores raw lot text; SaveClientAction trims it before building the lot key.
 */
package ph.pelrerix.smstxt.ui

internal class LotChangeHandler(private val lot: androidx.compose.runtime.MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { lot.value = value } }
