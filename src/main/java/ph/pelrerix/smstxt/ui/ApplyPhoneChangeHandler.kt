/*
 * Stores the toggle value; SaveClientAction passes it to onSave as the third argument, after the
 * client and the old lot key.
 */
package ph.pelrerix.smstxt.ui

internal class ApplyPhoneChangeHandler(private val applyPhoneToSameClient: androidx.compose.runtime.MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(value: Boolean) { applyPhoneToSameClient.value = value } }
