/*
 * Picks a dark or light palette from the theme mode, maps it onto a Material 3 colour scheme, and
 * scales every typography style by the font preset factor. The palette is provided through
 * LocalAlgaeColors and the scheme through MaterialTheme, so screens can read the custom roles and
 * the Material roles from the same source. In SYSTEM mode the palette follows the device setting.
 */
package vn.brareto.algaesmart.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import vn.brareto.algaesmart.data.FontScalePreset
import vn.brareto.algaesmart.data.ThemeMode

/** Outdoor: near-white cards, deep text and saturated accents for bright daylight. */
val OutdoorLightColors = AlgaeSemanticColors(
    false, Color(0xFFF1F5F3), Color.White, Color(0xFFC5D2CC), Color(0xFFE7EEEA),
    Color(0xFF0A1F16), Color(0xFF2C463B), Color(0xFF56695F),
    Color(0xFFD1FAE5), Color(0xFF065F46), Color(0xFF34D399),
    Color(0xFFCFFAFE), Color(0xFF155E75), Color(0xFF22D3EE),
    Color(0xFFFEF3C7), Color(0xFF92400E), Color(0xFFF59E0B),
    Color(0xFFFEE2E2), Color(0xFF991B1B), Color(0xFFF87171),
)

/** SCADA control room: dark navy surfaces, light text and glowing accents. */
val ScadaDarkColors = AlgaeSemanticColors(
    true, Color(0xFF0B1220), Color(0xFF111A2B), Color(0xFF26344C), Color(0xFF18233A),
    Color(0xFFE6EDF7), Color(0xFFB4C2D6), Color(0xFF8190A8),
    Color(0xFF062E22), Color(0xFF34D399), Color(0xFF047857),
    Color(0xFF083344), Color(0xFF22D3EE), Color(0xFF0E7490),
    Color(0xFF3B2A06), Color(0xFFFBBF24), Color(0xFFB45309),
    Color(0xFF3F0D0D), Color(0xFFF87171), Color(0xFFB91C1C),
)

/**
 * Static local: reads outside a provider get OutdoorLightColors, and a new value invalidates
 * everything under the provider rather than only the readers.
 */
val LocalAlgaeColors = staticCompositionLocalOf { OutdoorLightColors }

@Composable
fun AlgaeSmartTheme(themeMode: ThemeMode, fontPreset: FontScalePreset, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.OUTDOOR_LIGHT -> false
        ThemeMode.SCADA_DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val p = if (dark) ScadaDarkColors else OutdoorLightColors
    // Starts from the Material defaults and overrides only the listed roles; roles not named, such
    // as tertiary, keep their default values.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = p.emeraldFg, onPrimary = p.cardBg, primaryContainer = p.emeraldBg, onPrimaryContainer = p.emeraldFg,
        secondary = p.cyanFg, onSecondary = p.cardBg, background = p.canvas, onBackground = p.textPrimary,
        surface = p.cardBg, onSurface = p.textPrimary, surfaceVariant = p.subtleBg, onSurfaceVariant = p.textSecondary,
        outline = p.cardBorder, error = p.dangerFg, onError = p.cardBg,
    )
    val f = fontPreset.factor
    val t = Typography()
    // Font size and line height are scaled by the same factor to keep their ratio. For example, a
    // factor of 1.2 turns a 14sp style with 20sp line height into 16.8sp with 24sp.
    fun s(x: TextStyle) = x.copy(fontSize = x.fontSize * f, lineHeight = x.lineHeight * f)
    // The arguments are positional, so these fifteen styles must stay in the constructor's order,
    // from displayLarge to labelSmall.
    val typography = Typography(
        s(t.displayLarge), s(t.displayMedium), s(t.displaySmall), s(t.headlineLarge), s(t.headlineMedium),
        s(t.headlineSmall), s(t.titleLarge), s(t.titleMedium), s(t.titleSmall), s(t.bodyLarge),
        s(t.bodyMedium), s(t.bodySmall), s(t.labelLarge), s(t.labelMedium), s(t.labelSmall),
    )
    // The palette is provided outside MaterialTheme, so content sees both.
    CompositionLocalProvider(LocalAlgaeColors provides p) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}
