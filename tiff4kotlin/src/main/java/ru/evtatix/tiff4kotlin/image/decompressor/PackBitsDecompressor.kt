package ru.evtatix.tiff4kotlin.image.decompressor

import org.koin.core.annotation.Named
import org.koin.core.annotation.Single

/**
 * Compression 32773 (TIFF 6.0, section 9): a header byte n in 0..127 is followed by n + 1 literal
 * bytes, one in -127..-1 by one byte to repeat 1 - n times; -128 is skipped.
 */
@Single(binds = [TiffDecompressor::class])
@Named("PACKBITS")
internal class PackBitsDecompressor : TiffDecompressor {

    override fun decompress(data: ByteArray, expectedSize: Int): ByteArray {
        val output = ByteArray(expectedSize)
        var outPos = 0
        var inPos = 0
        while (inPos < data.size && outPos < expectedSize) {
            val header = data[inPos++].toInt()
            if (header >= 0) {
                val count = minOf(header + 1, data.size - inPos, expectedSize - outPos)
                data.copyInto(output, outPos, inPos, inPos + count)
                outPos += count
                inPos += header + 1
            } else if (header != -128 && inPos < data.size) {
                val count = minOf(1 - header, expectedSize - outPos)
                output.fill(data[inPos++], outPos, outPos + count)
                outPos += count
            }
        }
        return if (outPos == expectedSize) output else output.copyOf(outPos)
    }
}
