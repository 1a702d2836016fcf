/*
 * Android versions of the shared ImageBitmap helpers: each converts the Compose bitmap to an
 * Android Bitmap, then either releases its pixel memory or overwrites its pixels.
 */
package ru.evtatix.tiff4kotlin.utils

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

/**Method for graphics memory cleanup
 *
 * @return Unit*/
actual fun ImageBitmap.freeMemory() {
    try {
        this.asAndroidBitmap().recycle()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**Method sets all pixels at once
 *
 * @param pixels Array contains Int value for every pixel
 * @return Unit*/
actual fun ImageBitmap.setPixels(pixels: IntArray) {
    this.asAndroidBitmap().apply {
        // Offset 0 and stride width treat the array as rows, starting top-left and covering the
        // whole bitmap, so it needs at least width*height entries.
        setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
