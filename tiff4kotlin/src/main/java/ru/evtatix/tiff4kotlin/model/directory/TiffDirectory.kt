package ru.evtatix.tiff4kotlin.model.directory

import ru.evtatix.tiff4kotlin.image.enums.Compression
import ru.evtatix.tiff4kotlin.image.enums.ExtraSamples
import ru.evtatix.tiff4kotlin.image.enums.PhotometricInterpretation
import ru.evtatix.tiff4kotlin.image.enums.Predictor
import ru.evtatix.tiff4kotlin.image.enums.SampleFormat
import ru.evtatix.tiff4kotlin.utils.TiffByteOrder

/**
 * The tag values of one image file directory that decoding reads; a missing tag is null.
 * [byteOrder] is the file header's byte order (II or MM); null is read as big-endian.
 */
class TiffDirectory(
    val imageWidth: IntArray? = null,
    val imageHeight: IntArray? = null,
    val bitsPerSample: IntArray? = null,
    val samplesPerPixel: IntArray? = null,
    val compression: Compression? = null,
    val photometricInterpretation: PhotometricInterpretation? = null,
    val predictor: Predictor? = null,
    val sampleFormat: SampleFormat? = null,
    val extraSamples: List<ExtraSamples>? = null,
    val colorMap: IntArray? = null,
    val tileWidth: IntArray? = null,
    val tileLength: IntArray? = null,
    val tileByteCounts: IntArray? = null,
    val rowsPerStrip: IntArray? = null,
    val stripByteCounts: IntArray? = null,
    val byteOrder: TiffByteOrder? = null,
)
