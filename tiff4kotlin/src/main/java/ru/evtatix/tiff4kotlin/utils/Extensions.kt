/*
 * Shared ImageBitmap helpers; each platform supplies the actual versions.
 */
package ru.evtatix.tiff4kotlin.utils

import androidx.compose.ui.graphics.ImageBitmap

expect fun ImageBitmap.freeMemory()

expect fun ImageBitmap.setPixels(pixels: IntArray)
