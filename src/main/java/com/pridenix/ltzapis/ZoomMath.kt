/*
 * Maps zoom values to and from a 0..1 slider position on a log scale, capped at 3x, and picks the
 * highlighted chip and the readout text. toSlider and fromSlider both go through clamp with the
 * same cap, so a round trip gives back the clamped value. activeChip uses hasUltraWide to decide
 * whether 0.5 can be highlighted.
 */
package com.pridenix.ltzapis

import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min

/**
 * Zoom math for the 3x-capped zoom slider: clamping, log-scale slider mapping, chip selection
 * and readout labels.
 */
object ZoomMath {
    /** Visual zoom ceiling. */
    const val MAX = 3f

    /**
     * Clamp a zoom ratio/value into [min, min(max, MAX)]. NaN is replaced with a safe in-range value
     * instead of being clamped.
     */
    fun clamp(z: Float, min: Float, max: Float): Float {
        // coerceAtLeast keeps cap at or above min, so coerceIn cannot throw when the device max is
        // below min.
        val cap = min(max, MAX).coerceAtLeast(min)
        // With min 0.5 and cap 3, NaN gives 1; with min 2, NaN gives 2.
        if (z.isNaN()) return min.coerceAtLeast(min(1f, cap)) // safe in-range; no bogus "1x" claim
        return z.coerceIn(min, cap)
    }

    /** Zoom ratio/value -> slider position 0..1 on a log scale between the usable bounds. */
    fun toSlider(z: Float, min: Float, max: Float): Float {
        val cap = min(max, MAX)
        // This avoids a zero divisor when the usable range has collapsed.
        if (cap <= min) return 0f
        val zc = clamp(z, min, max)
        // With min 0.5 and cap 3, z=1 gives ln2/ln6 ≈ 0.387.
        return (((ln(zc.toDouble()) - ln(min.toDouble())) /
            (ln(cap.toDouble()) - ln(min.toDouble()))).toFloat()).coerceIn(0f, 1f)
    }

    /** Slider position 0..1 -> zoom ratio/value on a log scale. */
    fun fromSlider(t: Float, min: Float, max: Float): Float {
        val cap = min(max, MAX)
        if (cap <= min) return min
        val tc = t.coerceIn(0f, 1f)
        // With min 0.5 and cap 3, t=0.5 gives 0.5·√6 ≈ 1.22.
        val z = exp(ln(min.toDouble()) + tc * (ln(cap.toDouble()) - ln(min.toDouble()))).toFloat()
        return clamp(z, min, max)
    }

    /** The zoom value of the chip matching the current zoom (0.5, 1, 2 or 3). */
    fun activeChip(z: Float, min: Float): Float = when {
        // hasUltraWide, NOT min < 1: a 0.995x reading on a 1x-floor phone must highlight 1x, never an
        // unreachable 0.5.
        z < 0.995f -> if (hasUltraWide(min)) 0.5f else 1f
        // Each threshold sits 0.005 below a chip value, so a reading of 1.996 highlights 2.
        z < 1.995f -> 1f
        z < 2.995f -> 2f
        else -> 3f
    }

    /**
     * Readout label: "0.9×", "1×", "2.3×" — 1 decimal, and a trailing ".0" is dropped for round values.
     */
    fun label(z: Float): String {
        // This rounds to one decimal, so 2.34 becomes 2.3.
        val r = Math.round(z * 10) / 10f
        // r=2.0 prints "2", while 2.3 falls through to "%.1f".
        val txt = if (abs(r - Math.round(r)) < 0.05f) Math.round(r).toString()
                  else String.format(Locale.US, "%.1f", r)
        return "$txt\u00d7"
    }

    /** True when the minimum zoom reaches the ultra-wide range (0.95 or below). */
    fun hasUltraWide(min: Float): Boolean = min <= 0.95f
}
