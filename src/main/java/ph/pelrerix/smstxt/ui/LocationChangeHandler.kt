/*
 * Stores raw location text; SaveClientAction later trims it and uses a default when blank.
 */
package ph.pelrerix.smstxt.ui

internal class LocationChangeHandler(private val location: androidx.compose.runtime.MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { location.value = value } }
