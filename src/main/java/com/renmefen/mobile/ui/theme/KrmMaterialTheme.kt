@file:JvmName("KrmThemeKt")

package com.renmefen.mobile.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat

/**
 * The primary color of the current Material theme.
 */
val krmPrimary: Color
    @Composable get() = MaterialTheme.colorScheme.primary

/**
 * Parses a `"#RRGGBB"` hex color (the `#` is optional) as an opaque color.
 * Null on anything malformed so callers can fall back to [KrmTheme.defaultPrimary].
 */
fun parseHexColor(hex: String?): Color? {
    // Null input returns null; trims, then strips one leading "#", so " #4F46E5 " becomes
    // "4F46E5".
    val clean = (hex ?: return null).trim().removePrefix("#")
    // Rejects 3-digit shorthand and 8-digit ARGB forms.
    if (clean.length != 6) return null
    // Alpha is forced to FF, so "4F46E5" becomes 0xFF4F46E5.
    return clean.toLongOrNull(radix = 16)?.let { Color(0xFF000000 or it) }
}

fun Color.withAlpha(alpha: Float): Color = this.copy(alpha = alpha)

/**
 * Root theme wrapper: builds the Material3 color scheme and typography from
 * [KrmTheme] for the given brand primary.
 */
@Composable
fun KrmMaterialTheme(
    primary: Color = KrmTheme.defaultPrimary,
    content: @Composable () -> Unit,
) {
    // Brand colors that are too light to read on white are adjusted first.
    KrmMaterialThemeReadable(readablePrimary(primary), content)
}

/**
 * Returns [primary] if it is readable on white, otherwise the adjusted
 * opaque color suggested by [KrmContrast].
 */
fun readablePrimary(primary: Color): Color {
    val argb = primary.toArgb()
    // The alpha is masked off, so only RGB is checked and compared.
    val fixed = KrmContrast.readableOnWhite(argb and 0xFFFFFF)
    // An unchanged color keeps its original alpha; an adjusted one is rebuilt as fully opaque.
    return if (fixed == (argb and 0xFFFFFF)) primary else Color(0xFF000000.toInt() or fixed)
}

@Composable
private fun KrmMaterialThemeReadable(
    primary: Color,
    content: @Composable () -> Unit,
) {
    // These are read during composition, so the scheme follows the appearance on recomposition.
    val isDark = KrmAppearance.isDark()
    val surface = KrmTheme.cardBackground

    // Start from the matching M3 base scheme then override the slots we care
    // about.
    val baseScheme = if (isDark) darkColorScheme(primary = primary)
                     else lightColorScheme(primary = primary)
    // Slots not overridden here keep the values from the matching M3 base scheme.
    val scheme = baseScheme.copy(
        primary = primary,
        onPrimary = Color.White,
        // Tinted container: translucent brand, stronger in dark mode.
        primaryContainer = primary.copy(alpha = if (isDark) 0.24f else 0.12f),
        // In dark mode the brand is blended halfway toward white so it reads
        // on dark surfaces.
        onPrimaryContainer = if (isDark) lerp(primary, Color.White, 0.5f) else primary,
        secondary = KrmTheme.Gray.g600,
        onSecondary = if (isDark) Color.Black else Color.White,
        secondaryContainer = KrmTheme.Gray.g100,
        onSecondaryContainer = KrmTheme.Gray.g800,
        background = KrmTheme.pageBackground,
        onBackground = KrmTheme.Gray.g900,
        surface = surface,
        onSurface = KrmTheme.Gray.g900,
        surfaceVariant = KrmTheme.Gray.g100,
        onSurfaceVariant = KrmTheme.Gray.g600,
        error = KrmTheme.danger,
        onError = Color.White,
        errorContainer = if (isDark) Color(0xFF7F1D1D) else Color(0xFFFEE2E2),
        onErrorContainer = if (isDark) Color(0xFFFECACA) else Color(0xFFB91C1C),
        outline = KrmTheme.border,
        outlineVariant = KrmTheme.Gray.g100,
        // Map M3's surfaceContainer* tiers onto the card surface and the
        // gray scale.
        surfaceBright = surface,
        surfaceDim = surface,
        surfaceContainer = KrmTheme.Gray.g50,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = KrmTheme.Gray.g100,
        surfaceContainerLow = KrmTheme.Gray.g100,
        surfaceContainerLowest = KrmTheme.Gray.g50,
    )

    // headlineSmall and titleLarge share titleFont; slots not listed keep Material3 defaults.
    val typography = Typography(
        headlineSmall = KrmTheme.titleFont,
        titleLarge = KrmTheme.titleFont,
        titleMedium = KrmTheme.headingFont,
        titleSmall = KrmTheme.font(15, FontWeight.SemiBold),
        bodyLarge = KrmTheme.bodyFont,
        bodyMedium = KrmTheme.font(14),
        bodySmall = KrmTheme.captionFont,
        labelLarge = KrmTheme.font(14, FontWeight.SemiBold),
        labelMedium = KrmTheme.font(12, FontWeight.Medium),
        labelSmall = KrmTheme.labelFont,
    )

    // Drive the system status & navigation bar icon colors from the theme.
    val view = LocalView.current
    // Edit-mode previews have no Activity window to adjust.
    if (!view.isInEditMode) {
        // Runs after each successful composition, so the bar icons track isDark as it changes.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, view)
                // True asks for dark icons on a light bar, so light mode gets dark icons.
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }
        }
    }

    // The color scheme and typography reach content only through MaterialTheme.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
