package com.renmefen.mobile.ui.theme

/**
 * Garantie d'accessibilité (WCAG AA) pour les couleurs affichées sur fond blanc.
 *
 * Ce médiateur évalue le ratio WCAG 2.x et, en recours, ne fait que baisser la
 * luminance (nuance même teinte) jusqu'à la lisibilité minimale. On ne repeint
 * pas la couleur : on la rend simplement lisible.
 */
object KrmContrast {

    /** Contraste minimal WCAG AA pour du texte de taille normale. */
    const val MIN_TEXT_RATIO = 4.5

    private fun channelLuminance(v: Int): Double {
        val c = v / 255.0
        // Linearises an sRGB channel using the WCAG 2.x threshold 0.03928. For example, 255 gives
        // 1.0 and 0 gives 0.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** Luminance relative (0..1) d'une couleur 0xRRGGBB. */
    fun luminance(rgb: Int): Double {
        val r = channelLuminance((rgb shr 16) and 0xFF)
        val g = channelLuminance((rgb shr 8) and 0xFF)
        val b = channelLuminance(rgb and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** Ratio de contraste WCAG entre deux couleurs 0xRRGGBB. */
    fun ratio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = maxOf(la, lb)
        val lo = minOf(la, lb)
        // The 0.05 offsets keep the ratio finite for black. White on black gives 1.05 / 0.05 = 21,
        // and identical colours give 1.
        return (hi + 0.05) / (lo + 0.05)
    }

    /**
     * Retourne une version lisible de [rgb] sur fond blanc : la couleur originale
     * si elle tient le contraste, sinon une version plus sombre de la même teinte
     * (luminance abaissée par pas de 2 %) — jusqu'à noir en dernier recours.
     */
    fun readableOnWhite(rgb: Int, minRatio: Double = MIN_TEXT_RATIO): Int {
        // Alpha is dropped, so ARGB values are judged as opaque.
        val base = rgb and 0xFFFFFF
        if (ratio(base, 0xFFFFFF) >= minRatio) return base
        val r = (base shr 16) and 0xFF
        val g = (base shr 8) and 0xFF
        val b = base and 0xFF
        for (i in 1..50) {
            // f goes from 0.98 down to 0.0 at i = 50. Scaling every channel by the same factor
            // keeps the hue.
            val f = 1.0 - i * 0.02
            val c = (((r * f).toInt() shl 16)) or
                (((g * f).toInt() shl 8)) or (b * f).toInt()
            if (ratio(c, 0xFFFFFF) >= minRatio) return c
        }
        // Reached only when minRatio exceeds 21, because f = 0 already yields black at ratio 21.
        return 0x000000
    }

    /** Vrai si [rgb] serait insuffisamment contrastée sur fond blanc. */
    fun needsDarkVariant(rgb: Int, minRatio: Double = MIN_TEXT_RATIO): Boolean =
        ratio(rgb and 0xFFFFFF, 0xFFFFFF) < minRatio
}
