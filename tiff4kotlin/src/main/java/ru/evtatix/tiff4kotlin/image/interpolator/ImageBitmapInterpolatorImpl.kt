/*
 * Turns a list of bitmaps into an ascending progression of sizes. It can first shrink every
 * bitmap, then sorts them by area and fills gaps with intermediate sizes until a target count is
 * reached. interpolateImageBitmaps runs the flow: shrinkBitmaps, then a manual or computed count,
 * then interpolateSizes to plan dimensions, then scaleBitmap for each size no existing bitmap has.
 * The class keeps no state between calls and is registered with Koin as the single
 * ImageBitmapInterpolator.
 */
package ru.evtatix.tiff4kotlin.image.interpolator

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.koin.core.annotation.Single
import ru.evtatix.tiff4kotlin.utils.freeMemory

@Single(binds = [ImageBitmapInterpolator::class])
internal class ImageBitmapInterpolatorImpl : ImageBitmapInterpolator {

    override suspend fun interpolateImageBitmaps(imageBitmaps: List<ImageBitmap>, interpolationMode: InterpolationMode, shrinkMode: ShrinkMode): List<ImageBitmap> {
        if (interpolationMode == InterpolationMode.NONE) return imageBitmaps

        val shrunkBitmaps = shrinkBitmaps(imageBitmaps, shrinkMode)
        if (shrunkBitmaps.isEmpty()) return shrunkBitmaps

        // Ascending order matters twice: interpolateSizes treats neighbouring entries as segment
        // endpoints, and the firstOrNull search below relies on it to find the smallest bitmap
        // that covers a size.
        val sorted = shrunkBitmaps.sortedBy { it.width * it.height }

        // Without a manual count, the count comes from the largest bitmap's pixel area. See
        // calculateQuantity.
        val interpolateTo = (interpolationMode as? InterpolationMode.MANUAL)?.interpolateTo
            ?: calculateQuantity(sorted.last())

        // A list already at or above the target count is returned as is and never trimmed. In that
        // branch it is the shrunk list in input order, not the sorted one.
        if (shrunkBitmaps.size < interpolateTo) {
            val targetSizes = interpolateSizes(sorted, interpolateTo)
            return targetSizes.map { targetSize ->
                val targetWidth = targetSize.width.roundToInt()
                val targetHeight = targetSize.height.roundToInt()
                // Planned sizes that equal an existing bitmap reuse it, so the originals appear in
                // the output unscaled. Other sizes are drawn from the smallest bitmap at least as
                // large in both dimensions. If none covers them, as can happen when aspect ratios
                // differ, the largest bitmap is upscaled.
                sorted.firstOrNull { it.width == targetWidth && it.height == targetHeight }
                    ?: scaleBitmap(
                        sorted.firstOrNull { it.width >= targetWidth && it.height >= targetHeight } ?: sorted.last(),
                        targetWidth,
                        targetHeight
                    )
            }
        } else {
            return shrunkBitmaps
        }
    }

    /**
     * Shrinks bitmaps if needed (based on the current mode).
     */
    private fun shrinkBitmaps(
        imageBitmaps: List<ImageBitmap>,
        shrinkMode: ShrinkMode
    ): List<ImageBitmap> {
        if (shrinkMode is ShrinkMode.NONE || imageBitmaps.isEmpty()) return imageBitmaps

        // Pre-calculate original max area to maintain consistent scaling in COERCE mode
        val originalMaxArea = imageBitmaps.maxOf { it.width * it.height }

        return imageBitmaps.map { bitmap ->
            val (targetWidth, targetHeight) = when (shrinkMode) {
                is ShrinkMode.FRAC -> {
                    // A fraction of 1 or more leaves the bitmap untouched, so FRAC never enlarges.
                    // For example, 0.5 turns 101x40 into 51x20.
                    if (shrinkMode.fraction >= 1.0f) return@map bitmap
                    (bitmap.width * shrinkMode.fraction).roundToInt().coerceAtLeast(1) to
                            (bitmap.height * shrinkMode.fraction).roundToInt().coerceAtLeast(1)
                }

                is ShrinkMode.COERCE -> {
                    // COERCE decides from the largest area alone, so either every bitmap shrinks
                    // or none does.
                    if (originalMaxArea <= shrinkMode.maxArea) return@map bitmap

                    // Standardize scaling: calculate factor to fit the largest possible bitmap
                    val factor = sqrt(shrinkMode.maxArea.toFloat() / originalMaxArea)
                    (bitmap.width * factor).roundToInt().coerceAtLeast(1) to
                            (bitmap.height * factor).roundToInt().coerceAtLeast(1)
                }

                is ShrinkMode.NONE -> return@map bitmap
            }

            val shrunk = scaleBitmap(bitmap, targetWidth, targetHeight)
            // The source is freed only after its replacement has been drawn. Bitmaps returned
            // unchanged are not freed.
            bitmap.freeMemory()
            shrunk
        }
    }

    /**
     * Scales an [ImageBitmap] to the specified [targetWidth] and [targetHeight] using high-quality filtering.
     *
     * This is a "soft" scaling operation where the original bitmap is not modified.
     * A new [ImageBitmap] serving as a destination buffer is created immediately
     * with the requested dimensions before drawing.
     *
     * Note: If the target dimensions are invalid (zero or negative), a 1x1 [ImageBitmap]
     * is returned instead.
     *
     * @param targetWidth Requested width in pixels. Must be > 0.
     * @param targetHeight Requested height in pixels. Must be > 0.
     * @return A new [ImageBitmap] with the specified dimensions, or a 1x1 placeholder if dimensions are invalid.
     */
    private fun scaleBitmap(bitmap: ImageBitmap, targetWidth: Int, targetHeight: Int): ImageBitmap {
        if (targetWidth <= 0 || targetHeight <= 0) return ImageBitmap(1, 1)
        val scaledBitmap = ImageBitmap(targetWidth, targetHeight)
        val canvas = Canvas(scaledBitmap)
        // Anti-aliasing and high filter quality smooth the resampling when the size changes.
        val paint = Paint().apply {
            isAntiAlias = true
            filterQuality = FilterQuality.High
        }
        // The whole source rectangle is stretched onto the whole destination, so the aspect ratio
        // follows the target size, not the source.
        canvas.drawImageRect(
            image = bitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(targetWidth, targetHeight),
            paint = paint
        )
        return scaledBitmap
    }

    /**
     * Calculates the dimensions for new interpolated bitmaps by placing them proportionally
     * into the existing "gaps" (empty spaces) between the provided images.
     *
     * The algorithm treats the sorted image dimensions as anchor points on a 2D plane
     * (starting from 0,0) and interpolates new sizes between these anchors based on their width ratios.
     *
     * @param sortedBitmaps A list of bitmaps sorted by their area/resolution (ascending).
     * @param quantity The total number of images desired after interpolation (original + new).
     * @return A list of [Size] objects for every resulting bitmap, original and new, in ascending order.
     */
    private fun interpolateSizes(sortedBitmaps: List<ImageBitmap>, quantity: Int): List<Size> {
        val originalSizes = sortedBitmaps.map { Size(it.width.toFloat(), it.height.toFloat()) }
        val deltaCount = quantity - originalSizes.size
        // Segment i runs from the previous original size to original i. The first segment starts
        // at 0x0.
        val starts = mutableListOf(Size(0f, 0f)).apply { addAll(originalSizes.dropLast(1)) }
        val ends = originalSizes
        val widthDiffs = starts.zip(ends) { s, e -> (e.width - s.width).coerceAtLeast(0f) }
        val totalWidthDiff = widthDiffs.sum()
        val counts = IntArray(widthDiffs.size)
        if (totalWidthDiff > 0) {
            var assigned = 0
            for (i in widthDiffs.indices) {
                // New frames are shared in proportion to each segment's width growth. With widths
                // 100 and 300, the diffs are 100 and 200; with three new frames, that gives counts
                // 1 and 2. A segment that grows narrower counts as no growth and gets none.
                counts[i] = (deltaCount * widthDiffs[i] / totalWidthDiff).roundToInt()
                assigned += counts[i]
            }
            // Rounding can leave too few or too many frames. The loops then add or remove one at a
            // time, cycling from the segment with the largest width gain. Removal skips segments
            // already at zero.
            var diff = deltaCount - assigned
            val sortedIndices = widthDiffs.indices.sortedByDescending { widthDiffs[it] }
            var i = 0
            while (diff > 0) {
                counts[sortedIndices[i % sortedIndices.size]]++
                diff--
                i++
            }
            while (diff < 0) {
                val targetIdx = sortedIndices[i % sortedIndices.size]
                if (counts[targetIdx] > 0) {
                    counts[targetIdx]--
                    diff++
                }
                i++
            }
        }
        val result = mutableListOf<Size>()
        for (i in originalSizes.indices) {
            val s = starts[i]
            val e = ends[i]
            val n = counts[i]
            for (step in 1..n) {
                // step/(n+1) spaces n sizes evenly, strictly between the endpoints. From 0x0 to
                // 300x200 with n=2, this gives 100x66.7 and 200x133.3.
                val ratio = step.toFloat() / (n + 1)
                result.add(
                    Size(
                        s.width + (e.width - s.width) * ratio,
                        s.height + (e.height - s.height) * ratio
                    )
                )
            }
            // Each original size follows its segment's new sizes, which keeps the result ascending
            // and includes every original.
            result.add(e)
        }

        return result
    }

    /**
     * Calculates the suggested number of interpolation frames based on the image resolution.
     *
     * @param imageBitmap The base image used to determine the scale of interpolation.
     * @return An integer representing the frame count, clamped between 1 and 10.
     */
    private fun calculateQuantity(imageBitmap: ImageBitmap): Int =
        ((imageBitmap.width.toLong() * imageBitmap.height) / 10_000_000).coerceIn(1, 10).toInt()
}
