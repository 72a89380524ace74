/*
 * Maps the brand colours of this theme package onto Material 3's light colour roles and hands that
 * scheme to MaterialTheme, so Material components inside EvmeNixTheme draw in the brand colours.
 */
package de.evmenix.unterwegs.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a light scheme is built; roles not named here keep lightColorScheme's defaults, and the
 * error container pairs the pale red fill with the full error red as its text colour.
 */
private val Farbschema = lightColorScheme(
    primary = famBlau,
    onPrimary = Color.White,
    primaryContainer = famBlauHell,
    onPrimaryContainer = famBlauGedrueckt,
    secondary = famBlauGedrueckt,
    onSecondary = Color.White,
    background = grund,
    onBackground = tinte,
    surface = karte,
    onSurface = tinte,
    surfaceVariant = flaecheGefuellt,
    onSurfaceVariant = tinteLeise,
    outline = rand,
    outlineVariant = trennlinie,
    error = fehler,
    onError = Color.White,
    errorContainer = fehlerGrund,
    onErrorContainer = fehler,
)

/** Das Aussehen der App: Material 3 in den Farben der Marke. */
@Composable
fun EvmeNixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Farbschema, content = content)
}
