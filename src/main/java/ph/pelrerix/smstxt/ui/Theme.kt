/*
 * Defines the navy and gold brand colours and a light Material 3 colour scheme built on them,
 * which MainActivity passes to MaterialTheme.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF0B3B60)
val Gold = Color(0xFFF2A900)

internal val scheme = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E6F5),
    onPrimaryContainer = Navy,
    secondary = Gold,
    onSecondary = Color.Black,
    background = Color(0xFFF5F7FA),
    surface = Color.White,
)
