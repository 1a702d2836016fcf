package ru.evtatix.tiff4kotlin.image

/**
 * ARGB pixels, row by row from the top-left, of a [width] x [height] image.
 */
class DecodedPixels(
    val pixels: IntArray,
    val width: Int,
    val height: Int,
)
