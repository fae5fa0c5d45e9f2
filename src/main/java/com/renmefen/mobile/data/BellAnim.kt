package com.renmefen.mobile.data

import kotlin.math.PI
import kotlin.math.cos
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Paramètres et courbes d'animation de la cloche des nouvelles.
 *
 * - pulse : oscillation cosinus du scale entre 1.0 et PULSE_MAX_SCALE (jamais 0).
 * - blink : scintillement d'alpha entre BLINK_MIN_ALPHA et 1, période BLINK_PERIOD_MS (1 Hz).
 * - halo : couronnes en cascade, déclenchées une seule fois.
 */
object BellAnim {

    /** Scale max du pulse au pic. */
    const val PULSE_MAX_SCALE = 1.12f
    /** Période du pulse. */
    const val PULSE_PERIOD_MS: Long = 2400
    /** Période d'une ronde de couronne fixe. */
    const val RING_PERIOD_MS: Long = 1800
    /** Période du scintillement blink (1 Hz). */
    const val BLINK_PERIOD_MS: Long = 1000
    /** Plancher d'alpha du scintillement : amplitude contenue, jamais « éteint ». */
    const val BLINK_MIN_ALPHA = 0.3f

    /**
     * Convertit une préférence d'animation en mode + nombre de couronnes (borné à 0..3).
     * Avec `reduceMotion`, les préférences `pulse`, `halo` et `blink` se replient en couronnes
     * fixes, toute autre préférence en `DOT`.
     */
    fun style(animation: String?, haloRings: Int, reduceMotion: Boolean): BellStyle {
        // Clamped first, so negative counts become 0 and anything above 3 becomes 3.
        val rings = haloRings.coerceIn(0, 3)
        if (reduceMotion) {
            // Moving styles fall back to at least one fixed ring. A null or unknown animation
            // gives a bare dot.
            return when (animation) {
                "pulse", "halo", "blink" -> BellStyle(BellMode.FIXED_RING, rings.coerceAtLeast(1))
                else -> BellStyle(BellMode.DOT, 0)
            }
        }
        // Blink keeps the ring count as given, even 0. Halo and pulse need at least one ring.
        return when (animation) {
            "halo" -> BellStyle(BellMode.HALO_ONCE, rings.coerceAtLeast(1))
            "blink" -> BellStyle(BellMode.BLINK, rings)
            "pulse" -> BellStyle(BellMode.PULSE, rings.coerceAtLeast(1))
            else -> BellStyle(BellMode.DOT, 0)
        }
    }

    /** Alpha du scintillement à l'instant tMs : cosinus affine entre BLINK_MIN_ALPHA et 1. */
    fun blinkAlpha(tMs: Long, periodMs: Long = BLINK_PERIOD_MS): Float {
        // periodMs must be positive; zero makes the remainder throw ArithmeticException.
        val phase = (tMs % periodMs).toDouble() / periodMs
        // c is 1 at phase 0 and 0 at half the period. For example, t=0 gives alpha 1 and t=500 ms
        // gives 0.3.
        val c = (1 + cos(2 * PI * phase)) / 2
        return BLINK_MIN_ALPHA + (1f - BLINK_MIN_ALPHA) * c.toFloat()
    }

    /** Scale du pulse à l'instant tMs : entre 1 et PULSE_MAX_SCALE, jamais nul. */
    fun pulseScale(tMs: Long, periodMs: Long = PULSE_PERIOD_MS): Float {
        val phase = (tMs % periodMs).toDouble() / periodMs
        // Opposite phase to blink: the scale is 1 at t=0 and peaks at half the period (t=1200 ms
        // gives 1.12).
        val t = (1 - cos(2 * PI * phase)) / 2
        return 1f + (PULSE_MAX_SCALE - 1f) * t.toFloat()
    }

    /**
     * Couronne [index]/[rings] à l'instant tMs (cascade de phases) : progression 0..1
     * + alpha de départ 0.6 fondu vers 0.
     */
    fun ring(tMs: Long, index: Int, rings: Int, periodMs: Long = RING_PERIOD_MS): Pair<Float, Float> {
        val n = rings.coerceAtLeast(1)
        // Spreads the rings evenly: with 3 rings and 1800 ms, the offsets are 0, 600 and 1200 ms.
        val offset = index * periodMs / n
        val phase = ((tMs + offset) % periodMs).toDouble() / periodMs
        val progress = phase.toFloat()
        val alpha = 0.6f * (1f - progress)
        return progress to alpha
    }

    const val HALO_ONCE_MS: Long = 2000
    const val HALO_ONCE_SWEEP_MS: Long = 1400
    const val HALO_ONCE_STAGGER_MS: Long = 250

    /**
     * Couronne [index] du déclenchement unique à l'instant tMs : null hors de sa fenêtre
     * (décalée de index × HALO_ONCE_STAGGER_MS, longue de HALO_ONCE_SWEEP_MS), sinon
     * progression 0..1 + alpha fondu vers 0.
     */
    fun haloOnce(tMs: Long, index: Int): Pair<Float, Float>? {
        // Ring 2 starts at 500 ms and ends at 1900 ms, inside HALO_ONCE_MS.
        val local = tMs - index * HALO_ONCE_STAGGER_MS
        if (local < 0) return null
        val progress = local.toFloat() / HALO_ONCE_SWEEP_MS
        // The window closes when progress reaches 1, so the returned alpha never reaches exactly
        // 0.
        if (progress >= 1f) return null
        return progress to 0.6f * (1f - progress)
    }

    /** Fréquence de clignotement déduite de la période (Hz). */
    fun blinkHz(periodMs: Long = BLINK_PERIOD_MS): Double = 1000.0 / periodMs

    /** Cadence max tolérée par les animations décoratives (Hz). */
    const val MAX_FLASH_HZ = 3.0
}
