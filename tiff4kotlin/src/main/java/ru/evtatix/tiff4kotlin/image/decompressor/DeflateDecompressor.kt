/*
 * Inflates a Deflate-compressed strip or tile by passing the stored bytes and expected size to the
 * platform's inflateBytes.
 */
package ru.evtatix.tiff4kotlin.image.decompressor

import org.koin.core.annotation.Named
import org.koin.core.annotation.Single
import ru.evtatix.tiff4kotlin.utils.inflateBytes

/**
 * Compression 8 and 32946: a zlib stream.
 */
@Single(binds = [TiffDecompressor::class])
@Named("DEFLATE")
internal class DeflateDecompressor : TiffDecompressor {

    override fun decompress(data: ByteArray, expectedSize: Int): ByteArray = inflateBytes(data, expectedSize)
}
