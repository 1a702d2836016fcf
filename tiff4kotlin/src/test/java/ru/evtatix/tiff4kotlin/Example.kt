/*
 * The library's example, run with `mvn -q test-compile exec:java` in tiff4kotlin/: starts Koin with the
 * library's module, decodes a Deflate-compressed strip and reads GeoKeys.
 */
package ru.evtatix.tiff4kotlin

import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import ru.evtatix.tiff4kotlin.coordinates.enums.GeoKey
import ru.evtatix.tiff4kotlin.image.TiffDirectoryImageParser
import ru.evtatix.tiff4kotlin.image.enums.Compression
import ru.evtatix.tiff4kotlin.image.enums.PhotometricInterpretation
import ru.evtatix.tiff4kotlin.model.directory.ParsedGeoKeys
import ru.evtatix.tiff4kotlin.model.directory.TiffDirectory

fun main() {
    val koin = startKoin { modules(tiff4KotlinModule) }.koin

    // A 3x2 RGB image: red, green, blue over black, grey, white, in one Deflate strip.
    val raw = byteArrayOf(-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -128, -128, -128, -1, -1, -1)
    val strip = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw) } }.toByteArray()
    val directory = TiffDirectory(
        imageWidth = intArrayOf(3),
        imageHeight = intArrayOf(2),
        bitsPerSample = intArrayOf(8, 8, 8),
        samplesPerPixel = intArrayOf(3),
        compression = Compression.fromId(8),
        photometricInterpretation = PhotometricInterpretation.RGB,
        stripByteCounts = intArrayOf(strip.size),
    )
    val decoded = koin.get<TiffDirectoryImageParser>().decodePixels(directory, strip)
    println("Decoded ${decoded.width}x${decoded.height} from ${strip.size} compressed bytes:")
    decoded.pixels.toList().chunked(decoded.width).forEach { row ->
        println(row.joinToString(" ") { "%08X".format(it) })
    }

    // GeoKeyDirectory: version 1.1.0 with 2 keys, then GTModelType = 2 (geographic) inline and
    // GeogCitation as 7 characters of GeoAsciiParams.
    val geoKeys = ParsedGeoKeys(
        geoKeyDirectory = intArrayOf(1, 1, 0, 2, 1024, 0, 1, 2, 2049, 34737, 7, 0),
        geoDoubleParams = null,
        geoAsciiParams = "WGS 84|",
    )
    println("GTModelType: ${geoKeys.getShortValue(GeoKey.GT_MODEL_TYPE)}")
    println("GeogCitation: ${geoKeys.getAsciiValue(GeoKey.GEOG_CITATION)}")

    stopKoin()
}
