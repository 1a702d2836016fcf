/*
 * Sealed choice of shrinking: none, a Long maximum area, or a fraction whose constructor throws
 * unless it lies in 0..1.
 */
package ru.evtatix.tiff4kotlin.image.interpolator

sealed class ShrinkMode {

    data object NONE : ShrinkMode()

    data class COERCE(val maxArea: Long) : ShrinkMode()

    data class FRAC(val fraction: Float) : ShrinkMode() {
        init { require(fraction in 0f..1f) { "Fraction must be between 0 and 1, got $fraction" } }
    }
}
