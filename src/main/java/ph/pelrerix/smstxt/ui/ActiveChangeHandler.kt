/*
 * Stores each Boolean it receives in the active state; SaveClientAction copies it into the built
 * client.
 */
package ph.pelrerix.smstxt.ui

internal class ActiveChangeHandler(private val active: androidx.compose.runtime.MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(value: Boolean) { active.value = value } }
