package ru.evtatix.tiff4kotlin.image.decompressor

import org.koin.core.annotation.Named
import org.koin.core.annotation.Single

/**
 * Compression 1: the data is stored as it is.
 */
@Single(binds = [TiffDecompressor::class])
@Named("NONE")
internal class NoneDecompressor : TiffDecompressor {

    override fun decompress(data: ByteArray, expectedSize: Int): ByteArray = data
}
