package vn.brareto.algaesmart.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic palette that has distinct light/dark variants. */
data class AlgaeSemanticColors(
    val isDark: Boolean,
    val canvas: Color,
    val cardBg: Color,
    val cardBorder: Color,
    val subtleBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val emeraldBg: Color,
    val emeraldFg: Color,
    val emeraldBorder: Color,
    val cyanBg: Color,
    val cyanFg: Color,
    val cyanBorder: Color,
    val amberBg: Color,
    val amberFg: Color,
    val amberBorder: Color,
    val dangerBg: Color,
    val dangerFg: Color,
    val dangerBorder: Color,
)
