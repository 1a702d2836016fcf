/*
 * Sealed choice of interpolation: none, a manual Int target, or automatic.
 */
package ru.evtatix.tiff4kotlin.image.interpolator

sealed class InterpolationMode {

    data object NONE : InterpolationMode()

    data class MANUAL(val interpolateTo: Int) : InterpolationMode()

    data object AUTO : InterpolationMode()
}
