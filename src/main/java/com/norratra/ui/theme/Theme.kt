/*
 * Defines a dark palette as top-level colors, maps a few into a Material 3 dark scheme, and wraps
 * content in MaterialTheme with that scheme and a typography replacing only titleLarge and
 * bodyMedium.
 */
package com.norratra.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's dark palette.
 */
val bgBase = Color(0xFF121214)          // background
val surface = Color(0xFF1E1E22)
val surfaceInput = Color(0xFF18181B)
val stroke = Color(0xFF2C2C32)
val textPrimary = Color.White
val textSecondary = Color(0xFFA1A1AA)
val textTertiary = Color(0xFF71717A)

/** Accent colors. */
val hype = Color(0xFFFF5A00)
val chill = Color(0xFF00E5FF)
val sketchy = Color(0xFFFFD600)
val crowded = Color(0xFFFF007A)
val danger = Color(0xFFFF3B30)

/**
 * Only four palette colors are mapped here; unnamed roles keep darkColorScheme defaults, so the
 * other constants apply only where code uses them by name.
 */
private val colors = darkColorScheme(
    primary = hype,
    onPrimary = Color.White,
    background = bgBase,
    onBackground = textPrimary,
    surface = surface,
    onSurface = textPrimary,
)

@Composable
fun NorraTraTheme(content: @Composable () -> Unit) {
    // This is read before this theme is installed, so unreplaced styles come from any enclosing
    // theme, or Material defaults.
    val base = androidx.compose.material3.MaterialTheme.typography
    // SansSerif throughout; weight and size carry the hierarchy.
    val typography = base.copy(
        titleLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Bold,
            fontSize = 19.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize = 14.sp,
        ),
    )
    androidx.compose.material3.MaterialTheme(
        colorScheme = colors,
        typography = typography,
        content = content,
    )
}
