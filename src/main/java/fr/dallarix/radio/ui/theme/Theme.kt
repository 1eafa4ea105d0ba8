/*
 * Wraps Compose content in a Material 3 theme with a fixed dark colour scheme, red primary and
 * shared Typography, whatever the device's light or dark setting.
 */
package fr.dallarix.radio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Couleurs de l'appli (fond sombre + accent rouge)
private val RadioColors = darkColorScheme(
    primary = Color(0xFFE50914),         // Rouge
    onPrimary = Color.White,

    secondary = Color(0xFF0078B4),       // Bleu
    onSecondary = Color.White,

    background = Color(0xFF0B141C),      // Fond très sombre
    onBackground = Color(0xFFF5F5F5),

    surface = Color(0xFF14232F),         // Fond des cartes
    onSurface = Color(0xFFF5F5F5),

    surfaceVariant = Color(0xFF10212D),
    onSurfaceVariant = Color(0xFFCFCFCF)
)

@Composable
fun DallaRixRadioTheme(
    content: @Composable () -> Unit
) {
    // Colours and text styles read through MaterialTheme inside content resolve to RadioColors and
    // Typography; roles not set there keep Material's dark defaults.
    MaterialTheme(
        colorScheme = RadioColors,
        typography = Typography,
        content = content
    )
}
