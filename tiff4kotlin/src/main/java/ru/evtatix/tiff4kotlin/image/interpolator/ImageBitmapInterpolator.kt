package ru.evtatix.tiff4kotlin.image.interpolator

import androidx.compose.ui.graphics.ImageBitmap

interface ImageBitmapInterpolator {

    /**
     * Returns the bitmaps, shrunk as [shrinkMode] says, as an ascending progression of sizes with as
     * many entries as [interpolationMode] asks for.
     */
    suspend fun interpolateImageBitmaps(
        imageBitmaps: List<ImageBitmap>,
        interpolationMode: InterpolationMode,
        shrinkMode: ShrinkMode,
    ): List<ImageBitmap>
}
