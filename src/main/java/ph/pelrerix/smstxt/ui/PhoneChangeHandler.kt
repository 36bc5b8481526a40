/*
 * Stores each String it receives in the phone state, unchanged.
 */
package ph.pelrerix.smstxt.ui

internal class PhoneChangeHandler(private val phone: androidx.compose.runtime.MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { phone.value = value } }
