/*
 * Tests decodePixels through the Koin module, building each TiffDirectory by hand so single tags
 * can be varied, then comparing the resulting ARGB pixels. The decode and greyStrip helpers wrap
 * small one-strip images. Cases cover the LZW, PackBits and Deflate decompressors, tile cropping
 * and short last strips, and the horizontal predictor. They also cover every supported sample
 * depth and format, alpha and palette colour, and directories that must be refused.
 */
package ru.evtatix.tiff4kotlin.image

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import ru.evtatix.tiff4kotlin.image.enums.Compression
import ru.evtatix.tiff4kotlin.image.enums.ExtraSamples
import ru.evtatix.tiff4kotlin.image.enums.PhotometricInterpretation
import ru.evtatix.tiff4kotlin.image.enums.Predictor
import ru.evtatix.tiff4kotlin.image.enums.SampleFormat
import ru.evtatix.tiff4kotlin.model.directory.TiffDirectory
import ru.evtatix.tiff4kotlin.tiff4KotlinModule
import ru.evtatix.tiff4kotlin.utils.TiffByteOrder

class TiffDirectoryImageParserTest {

    private lateinit var parser: TiffDirectoryImageParser

    @Before
    fun startModule() {
        startKoin { modules(tiff4KotlinModule) }
        parser = KoinPlatform.getKoin().get()
    }

    /**
     * startKoin throws while a Koin instance is still running, so each test stops it and the next
     * startModule can start a fresh one.
     */
    @After
    fun stopModule() {
        stopKoin()
    }

    /**
     * Multiplying by 0x010101 copies the value into red, green and blue, so grey(0x80) is
     * 0xFF808080; only values in 0..255 keep the channels apart.
     */
    private fun grey(value: Int) = 0xFF000000.toInt() or (value * 0x010101)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** An 8-bit grey (or other) strip image of [width] x [height] in one strip. */
    private fun decode(width: Int, height: Int, data: ByteArray, directory: (IntArray, IntArray) -> TiffDirectory) =
        parser.decodePixels(directory(intArrayOf(width), intArrayOf(height)), data).pixels

    private fun greyStrip(width: Int, height: Int, data: ByteArray, bits: Int = 8, format: SampleFormat? = null,
                          photometric: PhotometricInterpretation? = null, order: TiffByteOrder? = null) =
        decode(width, height, data) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(bits), sampleFormat = format,
                photometricInterpretation = photometric, stripByteCounts = intArrayOf(data.size), byteOrder = order)
        }

    /**
     * Each one-row strip is deflated on its own and the strips are passed back to back, so the
     * parser has to split them by stripByteCounts. Row bytes 10, 20, 30 give 0xFF0A141E.
     */
    @Test
    fun decodesDeflateRgbStripsThroughTheModule() {
        val rows = listOf(bytes(255, 0, 0, 0, 255, 0), bytes(0, 0, 255, 10, 20, 30))
        val strips = rows.map { row ->
            ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(row) } }.toByteArray()
        }
        val directory = TiffDirectory(
            imageWidth = intArrayOf(2), imageHeight = intArrayOf(2), bitsPerSample = intArrayOf(8, 8, 8),
            samplesPerPixel = intArrayOf(3), compression = Compression.ADOBE_DEFLATE,
            photometricInterpretation = PhotometricInterpretation.RGB, rowsPerStrip = intArrayOf(1),
            stripByteCounts = strips.map { it.size }.toIntArray(),
        )

        val decoded = parser.decodePixels(directory, strips[0] + strips[1])

        assertArrayEquals(
            intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), 0xFF0A141E.toInt()),
            decoded.pixels
        )
        assertEquals(2, decoded.width)
        assertEquals(2, decoded.height)
    }

    /**
     * Between the two Clears the table gains 258 = "AA". The second Clear resets the table, so the
     * later 258 has to decode to "BB", not "AA".
     */
    @Test
    fun lzwFollowsTiffRules() {
        val lzw = Compression.LZW.getDecompressor()
        // Clear, 'A', 'A', Clear, 'B', 258, EOI in 9-bit codes: after the second Clear, 258 is not yet
        // in the table, so it stands for the previous string plus its own first byte.
        assertArrayEquals("AABBB".toByteArray(), lzw.decompress(bytes(0x80, 0x10, 0x48, 0x30, 0x02, 0x14, 0x0A, 0x02), 5))

        // libtiff's encoding of (i * 7) mod 256 for 300 bytes: the codes after entry 510 are 10 bits wide.
        val ramp = Base64.getDecoder().decode(
            "gAAA4OCocEYqGI4H5GJpULZiNJwO5+QqMSaaUKoV62XrEZbSbLgc7uer8AYKCIYD4mFo0HZCJJQK5eMpsOZ6QKIR6WTqkVayXLAY" +
                "7OarccbqeL4f4GBoUDYiFIwG4+IpMKZaMJoN52PqERaSTKgU6uWq8YbKaLYb7mdr0fYCBIQC4eEosGY6IJIJ5WLpkNZyPKAQ" +
                "6OSqcUaqWK4X7GZrUbbidLwe7+AoMCYaEIoF42HpEJZSLJgM5uOp8QaKSKYT6mVq0XbCZLQa7ecrseb6AIIB4WDokFYyHJAI" +
                "5OKpcMZqOJ4P6GRqUTaiVKwW6+YrMabacLod72foEBYSDIgE4uGo8IZKKJYL5mNp0PaCRKQS6eUqsWa6YLIZ7WbrkdZ5HygS" +
                "CIMhCFIYhyIIkiiLIwjSOI8kCRJIkyUJUliAgA=="
        )
        // The expected bytes wrap past 255: index 37 gives 259, stored as 3. Passing 300 caps the
        // output at exactly that length.
        assertArrayEquals(ByteArray(300) { (it * 7).toByte() }, lzw.decompress(ramp, 300))
    }

    /**
     * Header trace: 0xFE (-2) repeats 0xAA three times, 0x02 copies three literals and 0xFD gives
     * four 0xAA. Then 0x03 copies four literals, 0x80 is skipped and 0xF7 (-9) gives ten 0xAA, 24
     * bytes in all.
     */
    @Test
    fun packBitsExpandsRunsAndSkipsTheNoOpByte() {
        // TIFF 6.0's own example, with a -128 no-op byte inserted before the last run.
        val packed = bytes(0xFE, 0xAA, 0x02, 0x80, 0x00, 0x2A, 0xFD, 0xAA, 0x03, 0x80, 0x00, 0x2A, 0x22, 0x80, 0xF7, 0xAA)
        val unpacked = bytes(0xAA, 0xAA, 0xAA, 0x80, 0x00, 0x2A, 0xAA, 0xAA, 0xAA, 0xAA, 0x80, 0x00, 0x2A, 0x22) +
            ByteArray(10) { 0xAA.toByte() }

        assertArrayEquals(unpacked, Compression.PACKBITS.getDecompressor().decompress(packed, unpacked.size))
        assertThrows(UnsupportedOperationException::class.java) { Compression.JPEG.getDecompressor() }
    }

    /**
     * There are two tiles across and two down, stored left to right and then top to bottom, each a
     * full 4 bytes. Tile 1 supplies only its left column (3, 6), tile 2 only its top row (7, 8),
     * and tile 3 only 9.
     */
    @Test
    fun tilesAreCroppedAndTheLastStripMayBeShorter() {
        // 3x3 image in 2x2 tiles: the right and bottom tiles hold padding (0xEE) that must not show.
        val tiles = bytes(1, 2, 4, 5, 3, 0xEE, 6, 0xEE, 7, 8, 0xEE, 0xEE, 9, 0xEE, 0xEE, 0xEE)
        val tiled = decode(3, 3, tiles) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(8), tileWidth = intArrayOf(2),
                tileLength = intArrayOf(2), tileByteCounts = intArrayOf(4, 4, 4, 4))
        }
        assertArrayEquals(IntArray(9) { grey(it + 1) }, tiled)

        // rowsPerStrip 2 over 3 rows gives two strips: 4 bytes for rows 0 and 1, then 2 bytes for
        // the last row alone.
        val strips = decode(2, 3, bytes(1, 2, 3, 4, 5, 6)) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(8), rowsPerStrip = intArrayOf(2),
                stripByteCounts = intArrayOf(4, 2))
        }
        assertArrayEquals(IntArray(6) { grey(it + 1) }, strips)
    }

    /**
     * (10, 20, 30) plus the differences (1, 2, 3) gives (11, 22, 33), that is 0xFF0B1621.
     */
    @Test
    fun horizontalPredictorAddsSamplesOfThePreviousPixel() {
        val rgb = decode(2, 1, bytes(10, 20, 30, 1, 2, 3)) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(8, 8, 8),
                samplesPerPixel = intArrayOf(3), predictor = Predictor.HORIZONTAL, stripByteCounts = intArrayOf(6))
        }
        assertArrayEquals(intArrayOf(0xFF0A141E.toInt(), 0xFF0B1621.toInt()), rgb)

        // 16-bit samples add as whole numbers: 0x00FF + 0x0001 carries into the high byte.
        val grey16 = decode(2, 1, bytes(0x00, 0xFF, 0x00, 0x01)) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(16), predictor = Predictor.HORIZONTAL,
                stripByteCounts = intArrayOf(4))
        }
        // A null byteOrder is read as big-endian, so 0x00FF + 0x0001 = 0x0100, and keeping the
        // high byte gives 0 and 1. Adding byte by byte would drop the carry and give 0 twice.
        assertArrayEquals(intArrayOf(grey(0), grey(1)), grey16)

        // The same samples in a little-endian file.
        val littleEndian = decode(2, 1, bytes(0xFF, 0x00, 0x01, 0x00)) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(16), predictor = Predictor.HORIZONTAL,
                stripByteCounts = intArrayOf(4), byteOrder = TiffByteOrder.LITTLE_ENDIAN)
        }
        assertArrayEquals(intArrayOf(grey(0), grey(1)), littleEndian)
    }

    /**
     * Row 0 reads bits 101 of the first byte and inverts them. Row 1 starts afresh at the second
     * byte, bits 011, giving grey(255) and then two grey(0); reading on from bit 3 would give 000
     * instead.
     */
    @Test
    fun greySamplesOfEveryDepthScaleToEightBits() {
        // 1-bit rows start on a byte boundary.
        assertArrayEquals(intArrayOf(grey(0), grey(255), grey(0), grey(255), grey(0), grey(0)),
            greyStrip(3, 2, bytes(0b10100000, 0b01100000), bits = 1, photometric = PhotometricInterpretation.WHITE_IS_ZERO))
        // Each n-bit step is 255 / (2^n - 1). So 2-bit 0..3 become 0, 85, 170 and 255, and 4-bit 1
        // and 15 become 0x11 and 0xFF.
        assertArrayEquals(intArrayOf(grey(0), grey(85), grey(170), grey(255)), greyStrip(4, 1, bytes(0b00011011), bits = 2))
        assertArrayEquals(intArrayOf(grey(0x11), grey(0xFF)), greyStrip(2, 1, bytes(0x1F), bits = 4))
        // WHITE_IS_ZERO inverts 0x0F to 255 - 15 = 0xF0. Wider unsigned samples keep their top
        // byte, so 0xABCD gives 0xAB and 0xC0000001 gives 0xC0.
        assertArrayEquals(intArrayOf(grey(0xF0)), greyStrip(1, 1, bytes(0x0F), photometric = PhotometricInterpretation.WHITE_IS_ZERO))
        assertArrayEquals(intArrayOf(grey(0xAB)), greyStrip(1, 1, bytes(0xAB, 0xCD), bits = 16))
        assertArrayEquals(intArrayOf(grey(0xC0)), greyStrip(1, 1, bytes(0xC0, 0, 0, 1), bits = 32, format = SampleFormat.UINT))
        // The negative signed value 0xC0000000 has to give 0x40, its top byte with the sign bit
        // flipped, as if the signed range were shifted up by 2^31.
        assertArrayEquals(intArrayOf(grey(0x40)), greyStrip(1, 1, bytes(0xC0, 0, 0, 0), bits = 32, format = SampleFormat.INT))
        // 0x3F000000 is the float 0.5, which has to come out as 127; the little-endian case stores
        // the same four bytes reversed.
        assertArrayEquals(intArrayOf(grey(127)), greyStrip(1, 1, bytes(0x3F, 0, 0, 0), bits = 32, format = SampleFormat.FLOAT))
        assertArrayEquals(intArrayOf(grey(127)),
            greyStrip(1, 1, bytes(0, 0, 0, 0x3F), bits = 32, format = SampleFormat.FLOAT, order = TiffByteOrder.LITTLE_ENDIAN))
    }

    @Test
    fun alphaAndPaletteColours() {
        fun rgba(alpha: ExtraSamples, bits: Int, data: ByteArray) = decode(1, 1, data) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = IntArray(4) { bits },
                samplesPerPixel = intArrayOf(4), photometricInterpretation = PhotometricInterpretation.RGB,
                extraSamples = listOf(alpha), stripByteCounts = intArrayOf(data.size))
        }
        // Unassociated alpha is copied as it is: R 0x40, G 0x20, B 0x10 and A 0x80 pack to
        // 0x80402010. The associated case below scales each colour by 255 / 0x80, so 64 * 255 /
        // 128 = 127.5 is kept as 0x7F.
        assertArrayEquals(intArrayOf(0x80402010.toInt()), rgba(ExtraSamples.UNASSOCIATED_ALPHA, 8, bytes(0x40, 0x20, 0x10, 0x80)))
        // Associated (premultiplied) colour is divided by alpha again.
        assertArrayEquals(intArrayOf(0x807F3F1F.toInt()), rgba(ExtraSamples.ASSOCIATED_ALPHA, 8, bytes(0x40, 0x20, 0x10, 0x80)))
        // At 16 bits each sample keeps its big-endian high byte, so 0x1200, 0x3400, 0x5600 and
        // alpha 0x7FFF give 0x7F123456.
        assertArrayEquals(intArrayOf(0x7F123456),
            rgba(ExtraSamples.UNASSOCIATED_ALPHA, 16, bytes(0x12, 0, 0x34, 0, 0x56, 0, 0x7F, 0xFF)))

        // A 16-bit ColorMap: all reds, then all greens, then all blues; 2-bit indices.
        val colorMap = intArrayOf(0xFF00, 0, 0x1200, 0, 0, 0xFF00, 0x3400, 0, 0, 0, 0x5600, 0xFF00)
        // With 2-bit indices the map holds 4 entries per channel. Indices 0..3 from 0b00011011
        // pick red, green, (0x12, 0x34, 0x56) and blue, using each entry's high byte.
        val palette = decode(4, 1, bytes(0b00011011)) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(2),
                photometricInterpretation = PhotometricInterpretation.PALETTE, colorMap = colorMap,
                stripByteCounts = intArrayOf(1))
        }
        assertArrayEquals(intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF123456.toInt(), 0xFF0000FF.toInt()), palette)

        // An 8-bit ColorMap whose entries all fit a byte is read as 8-bit colour.
        val palette8 = decode(1, 1, bytes(1)) { w, h ->
            TiffDirectory(imageWidth = w, imageHeight = h, bitsPerSample = intArrayOf(8),
                photometricInterpretation = PhotometricInterpretation.PALETTE,
                colorMap = IntArray(768) { if (it == 1) 0x12 else if (it == 257) 0x34 else if (it == 513) 0x56 else 0 },
                stripByteCounts = intArrayOf(1))
        }
        // Index 1 reads entries 1, 257 and 513 of the 768-entry map. They are taken as 0x12, 0x34
        // and 0x56, where their high bytes would all be 0.
        assertArrayEquals(intArrayOf(0xFF123456.toInt()), palette8)
    }

    @Test
    fun invalidDirectoriesAreRefused() {
        fun refuses(type: Class<out Throwable>, directory: TiffDirectory) {
            assertThrows(type) { parser.decodePixels(directory, ByteArray(16)) }
        }
        val size = intArrayOf(2)
        val iae = IllegalArgumentException::class.java
        // A missing width, a missing height, a zero width, and having neither StripByteCounts nor
        // TileByteCounts are each refused.
        refuses(iae, TiffDirectory(imageHeight = size, stripByteCounts = size))
        refuses(iae, TiffDirectory(imageWidth = size, stripByteCounts = size))
        refuses(iae, TiffDirectory(imageWidth = intArrayOf(0), imageHeight = size, stripByteCounts = size))
        refuses(iae, TiffDirectory(imageWidth = size, imageHeight = size))
        refuses(iae, TiffDirectory(imageWidth = size, imageHeight = size, tileWidth = size, tileLength = size))
        val palette = PhotometricInterpretation.PALETTE
        // A palette image needs a ColorMap of 3 * 2^8 = 768 entries for 8-bit indices, so a
        // missing map and one of 765 are both refused.
        refuses(iae, TiffDirectory(imageWidth = size, imageHeight = size, bitsPerSample = intArrayOf(8),
            photometricInterpretation = palette, stripByteCounts = intArrayOf(4)))
        refuses(iae, TiffDirectory(imageWidth = size, imageHeight = size, bitsPerSample = intArrayOf(8),
            photometricInterpretation = palette, colorMap = IntArray(3 * 255), stripByteCounts = intArrayOf(4)))
        // A 12-bit depth fails with a different exception: UnsupportedOperationException.
        refuses(UnsupportedOperationException::class.java,
            TiffDirectory(imageWidth = size, imageHeight = size, bitsPerSample = intArrayOf(12), stripByteCounts = intArrayOf(6)))
    }
}
