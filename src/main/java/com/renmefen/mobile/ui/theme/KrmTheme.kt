package com.renmefen.mobile.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every color is a getter, so a cached Color value keeps the appearance it was read under.
 */
object KrmTheme {
    // Read on every access so the colors below follow the current appearance.
    private val dark: Boolean get() = KrmAppearance.isDark()

    // Neutral gray scale; dark mode uses the mirrored steps.
    object Gray {
        /**
         * Dark values mirror the light scale: dark g50 equals light g900's role, so g900 text on a
         * g50 page has high contrast in both modes.
         */
        val g50: Color get() = if (dark) Color(0xFF0B0F16) else Color(0xFFF9FAFB)
        val g100: Color get() = if (dark) Color(0xFF1F2937) else Color(0xFFF3F4F6)
        val g200: Color get() = if (dark) Color(0xFF374151) else Color(0xFFE5E7EB)
        val g300: Color get() = if (dark) Color(0xFF4B5563) else Color(0xFFD1D5DB)
        val g400: Color get() = if (dark) Color(0xFF6B7280) else Color(0xFF9CA3AF)
        val g500: Color get() = if (dark) Color(0xFF9CA3AF) else Color(0xFF6B7280)
        val g600: Color get() = if (dark) Color(0xFFD1D5DB) else Color(0xFF4B5563)
        val g700: Color get() = if (dark) Color(0xFFE5E7EB) else Color(0xFF374151)
        val g800: Color get() = if (dark) Color(0xFFF3F4F6) else Color(0xFF1F2937)
        val g900: Color get() = if (dark) Color(0xFFF9FAFB) else Color(0xFF111827)
        /**
         * Same values as g500 in both modes.
         */
        val textMuted: Color get() = if (dark) Color(0xFF9CA3AF) else Color(0xFF6B7280)
    }

    // Orange accent scale; dark mode uses deeper wash and lighter hues.
    object Orange {
        val o50: Color get() = if (dark) Color(0xFF431407) else Color(0xFFFFF7ED)
        val o500: Color get() = if (dark) Color(0xFFFB923C) else Color(0xFFF97316)
        val o600: Color get() = if (dark) Color(0xFFF97316) else Color(0xFFEA580C)
    }

    // Default brand fallback when no tenant primary is supplied.
    val defaultPrimary = Color(0xFF4F46E5)

    // Content color over the brand primary (same as the theme's onPrimary).
    val primaryContrast: Color = Color.White

    // Semantic status colors; dark mode uses lighter hues.
    val success: Color get() = if (dark) Color(0xFF22C55E) else Color(0xFF16A34A)
    val warning: Color get() = if (dark) Color(0xFFF59E0B) else Color(0xFFD97706)
    val danger: Color get() = if (dark) Color(0xFFF87171) else Color(0xFFDC2626)
    val info: Color get() = if (dark) Color(0xFF60A5FA) else Color(0xFF2563EB)

    // Translucent wash of a color; stronger in dark mode.
    fun soft(c: Color): Color = c.copy(alpha = if (dark) 0.22f else 0.12f)

    // Status shades meant for text over a soft() wash.
    val warningText: Color get() = if (dark) Color(0xFFFCD34D) else Color(0xFF92400E)
    val successText: Color get() = if (dark) Color(0xFF86EFAC) else Color(0xFF166534)
    val dangerText: Color get() = if (dark) Color(0xFFFCA5A5) else Color(0xFFB91C1C)

    // Surfaces.
    val pageBackground: Color get() = Gray.g50
    /**
     * Dark cards sit off the gray scale, slightly lighter than dark g50, so cards stand apart from
     * the page.
     */
    val cardBackground: Color get() = if (dark) Color(0xFF151C27) else Color.White
    val border: Color get() = Gray.g200

    // Radii — control 10dp for inputs/buttons, card 12dp for surfaces.
    val radiusCard: Dp = 12.dp
    val radiusControl: Dp = 10.dp

    // Minimum touch target for any interactive element.
    val minTouchTarget: Dp = 48.dp

    // Small badge radius.
    val radiusBadge: Dp = 6.dp

    // Spacing scale.
    val spacing: Dp = 16.dp
    val spacingSmall: Dp = 8.dp

    // --- Typography scale ---

    fun font(size: Int, weight: FontWeight = FontWeight.Normal): TextStyle =
        TextStyle(fontSize = size.sp, fontWeight = weight)

    /**
     * Allows fractional sizes such as 12.5sp; the Int overload covers whole sizes.
     */
    fun font(size: Double, weight: FontWeight = FontWeight.Normal): TextStyle =
        TextStyle(fontSize = size.sp, fontWeight = weight)

    /**
     * Computed once; the styles carry no color, so appearance changes don't affect them.
     */
    val titleFont = font(22, FontWeight.Bold)
    val headingFont = font(17, FontWeight.SemiBold)
    val bodyFont = font(15)
    val bodyStrongFont = font(15, FontWeight.SemiBold)
    val captionFont = font(12.5)
    val labelFont = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
    )
    // Monospaced caption, for counters and progress text.
    val mono = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    val fontFamily: FontFamily = FontFamily.Default
}
