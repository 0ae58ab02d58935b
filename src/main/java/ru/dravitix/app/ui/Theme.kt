/*
 * Defines the app's dark palette, two font families and the theme wrapper for all content.
 * DravitixTheme maps the palette onto a Material 3 dark color scheme, then passes content to
 * Normalized, which replaces the ambient density so that layouts sized for 392 dp fit narrower
 * screens and system font scaling stays capped.
 */
package ru.dravitix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceAtMost
import ru.dravitix.app.R

val Ink = Color(0xFF0A0713)
val Ink1 = Color(0xFF110B20)
val Ink2 = Color(0xFF1A1030)   // вторичный тон: secondaryContainer и surfaceVariant
val Paper = Color(0xFFF4F0FF)  // основной текст
val Haze = Color(0xFFB5AECD)   // вторичный текст
val Haze2 = Color(0xFF8B84AA)
val Accent = Color(0xFFFF2D78)  // основной акцент (primary)
/** Горизонтальный градиент: фиолетовый → розовый → оранжевый → жёлтый. */
val Spectrum = Brush.horizontalGradient(
    listOf(
        Color(0xFF7C3AED),
        Color(0xFFEC4899),
        Color(0xFFFB923C),
        Color(0xFFFDE047),
    )
)
val AlbumPink = Color(0xFFEC4899)

val Mono = FontFamily(Font(R.font.jetbrains_mono))
val Unbounded = FontFamily(Font(R.font.unbounded))

/** Верхний предел системного множителя шрифта. */
private const val MAX_FONT = 1.1f

/** На экранах уже этой ширины (в dp) плотность уменьшается пропорционально,
 *  чтобы вёрстка помещалась целиком. */
private const val MIN_WIDTH_DP = 392f

@Composable
fun DravitixTheme(content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = Accent,
        onPrimary = Color(0xFFFFFFFF),
        secondaryContainer = Ink2,
        onSecondaryContainer = Paper,
        background = Ink,
        onBackground = Paper,
        surface = Ink1,
        onSurface = Paper,
        surfaceVariant = Ink2,
        onSurfaceVariant = Haze,
    )
    MaterialTheme(colorScheme = scheme) {
        Normalized(content)
    }
}

@Composable
private fun Normalized(content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val width = LocalConfiguration.current.screenWidthDp
    // Widths from 1 to 391 dp shrink density in proportion: 360 dp gives 360 / 392 ≈ 0.918, so 392
    // dp of layout spans the 360 dp screen. A width of 0, or anything from 392 up, keeps the scale
    // at 1.
    val dpScale = if (width in 1..<392) width / MIN_WIDTH_DP else 1f
    // Font scale is clamped on its own: a system setting of 1.3 becomes 1.1, while 0.85 passes
    // unchanged.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * dpScale, base.fontScale.coerceAtMost(MAX_FONT)),
        content = content,
    )
}
