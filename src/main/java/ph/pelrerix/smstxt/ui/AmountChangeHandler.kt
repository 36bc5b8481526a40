/*
 * Stores each String it receives in the amount state as raw, unparsed text.
 */
package ph.pelrerix.smstxt.ui

internal class AmountChangeHandler(private val amount: androidx.compose.runtime.MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { amount.value = value } }
