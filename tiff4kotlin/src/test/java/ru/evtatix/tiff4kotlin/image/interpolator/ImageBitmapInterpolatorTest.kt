/*
 * Tests the interpolator and the ImageBitmap helpers under Robolectric, which supplies the Android
 * Bitmap behind each ImageBitmap. Each test starts Koin with the module and takes the
 * interpolator. The helpers build single-colour bitmaps, read one pixel, list sizes as WxH and run
 * the suspend call blocking. The cases check the sizes that MANUAL, NONE and AUTO produce, how
 * COERCE and FRAC shrink, and that replaced sources are recycled.
 */
package ru.evtatix.tiff4kotlin.image.interpolator

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import ru.evtatix.tiff4kotlin.tiff4KotlinModule
import ru.evtatix.tiff4kotlin.utils.freeMemory
import ru.evtatix.tiff4kotlin.utils.setPixels

@RunWith(RobolectricTestRunner::class)
class ImageBitmapInterpolatorTest {

    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()
    private lateinit var interpolator: ImageBitmapInterpolator

    @Before
    fun startModule() {
        startKoin { modules(tiff4KotlinModule) }
        interpolator = KoinPlatform.getKoin().get()
    }

    @After
    fun stopModule() {
        stopKoin()
    }

    private fun bitmap(width: Int, height: Int, colour: Int) =
        ImageBitmap(width, height).apply { setPixels(IntArray(width * height) { colour }) }

    private fun pixel(bitmap: ImageBitmap, x: Int, y: Int) = bitmap.asAndroidBitmap().getPixel(x, y)

    private fun sizes(bitmaps: List<ImageBitmap>) = bitmaps.map { "${it.width}x${it.height}" }

    private fun interpolate(bitmaps: List<ImageBitmap>, mode: InterpolationMode, shrink: ShrinkMode = ShrinkMode.NONE) =
        runBlocking { interpolator.interpolateImageBitmaps(bitmaps, mode, shrink) }

    @Test
    fun manualCountFillsTheGapsWithScaledPictures() {
        val small = bitmap(2, 2, red)
        val large = bitmap(8, 8, blue)

        // The larger bitmap is passed first, yet the result comes back sorted by size. Both inputs
        // are kept as the same instances, and 1x1 and 5x5 are added.
        val result = interpolate(listOf(large, small), InterpolationMode.MANUAL(4))

        assertEquals(listOf("1x1", "2x2", "5x5", "8x8"), sizes(result))
        assertSame(small, result[1])
        assertSame(large, result[3])
        // Each new size is drawn from the smallest bitmap that covers it.
        assertEquals(red, pixel(result[0], 0, 0))
        assertEquals(blue, pixel(result[2], 2, 2))
    }

    @Test
    fun noneAndAutoKeepSmallListsAsTheyAre() {
        val bitmaps = listOf(bitmap(4, 4, red), bitmap(2, 2, blue))
        // NONE hands back the very same list and ignores the FRAC shrink.
        assertSame(bitmaps, interpolate(bitmaps, InterpolationMode.NONE, ShrinkMode.FRAC(0.5f)))
        // AUTO asks for one bitmap per 10 megapixels of the largest, at least one.
        assertEquals(bitmaps, interpolate(bitmaps, InterpolationMode.AUTO))
    }

    @Test
    fun shrinkingScalesEveryBitmapAndFreesTheSources() {
        val sources = listOf(bitmap(8, 8, red), bitmap(4, 4, blue))
        // COERCE fits the largest into maxArea and scales the others by the same factor.
        val coerced = interpolate(sources, InterpolationMode.MANUAL(2), ShrinkMode.COERCE(16))
        // 64 pixels must fit into 16, a quarter of the area, so each side halves: 8x8 becomes 4x4
        // and 4x4 becomes 2x2.
        assertEquals(listOf("4x4", "2x2"), sizes(coerced))
        assertEquals(blue, pixel(coerced[1], 1, 1))
        assertTrue(sources.all { it.asAndroidBitmap().isRecycled })

        val kept = listOf(bitmap(8, 4, red))
        // 8x4 is already 32 pixels, within COERCE(32), so the bitmap comes back as it is and is
        // not recycled.
        assertSame(kept[0], interpolate(kept, InterpolationMode.MANUAL(1), ShrinkMode.COERCE(32))[0])
        assertFalse(kept[0].asAndroidBitmap().isRecycled)

        assertEquals(listOf("4x2"), sizes(interpolate(kept, InterpolationMode.MANUAL(1), ShrinkMode.FRAC(0.5f))))
        // FRAC rejects a fraction above 1 when it is built.
        assertThrows(IllegalArgumentException::class.java) { ShrinkMode.FRAC(1.5f) }
    }

    @Test
    fun setPixelsFillsTheBitmapAndFreeMemoryRecyclesIt() {
        val bitmap = ImageBitmap(2, 1)
        // setPixels fills row by row from the top-left, so the second value lands at (1, 0).
        bitmap.setPixels(intArrayOf(red, blue))
        assertEquals(blue, pixel(bitmap, 1, 0))

        bitmap.freeMemory()
        assertTrue(bitmap.asAndroidBitmap().isRecycled)
    }
}
