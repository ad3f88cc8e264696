/*
 * Supplies the app's Material 3 theme from two fixed color schemes, one light and one dark, that
 * override only the primary and container color roles. A composable wrapper picks one of them from
 * the system dark-mode setting and passes it to MaterialTheme around the given content.
 */
package org.jalberix.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color role not listed here keeps the default from lightColorScheme.
 */
private val LightColors = lightColorScheme(
        primary                = Color(0xFF1565C0),
        onPrimary              = Color.White,
        primaryContainer       = Color(0xFFD6E3FF),
        onPrimaryContainer     = Color(0xFF001B3F),
        secondaryContainer     = Color(0xFFE1E2EC),
        onSecondaryContainer   = Color(0xFF161B27),
)

private val DarkColors = darkColorScheme(
        primary                = Color(0xFF90CAF9),
        onPrimary              = Color(0xFF003062),
        primaryContainer       = Color(0xFF1E4976),
        onPrimaryContainer     = Color(0xFFD6E3FF),
        secondaryContainer     = Color(0xFF3E4759),
        onSecondaryContainer   = Color(0xFFDAE2F9),
)

@Composable
fun JalbeRixChatTheme(content: @Composable () -> Unit) {
    // The system setting is read on each recomposition, so switching dark mode changes the colors
    // without restarting the app.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(
            colorScheme = colors,
            content = content
    )
}
