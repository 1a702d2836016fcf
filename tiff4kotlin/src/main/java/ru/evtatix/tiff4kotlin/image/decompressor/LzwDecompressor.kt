package ru.evtatix.tiff4kotlin.image.decompressor

import org.koin.core.annotation.Named
import org.koin.core.annotation.Single

/**
 * Compression 5 (TIFF 6.0, section 13): codes read most significant bit first, 9 to 12 bits wide.
 * The width grows one code early, as soon as the next free code is one short of the width's limit.
 */
@Single(binds = [TiffDecompressor::class])
@Named("LZW")
internal class LzwDecompressor : TiffDecompressor {

    private companion object {
        const val CLEAR_CODE = 256
        const val END_OF_INFORMATION = 257
        const val FIRST_FREE_CODE = 258
        const val MIN_WIDTH = 9
        const val MAX_WIDTH = 12
        const val TABLE_SIZE = 1 shl MAX_WIDTH
    }

    override fun decompress(data: ByteArray, expectedSize: Int): ByteArray {
        val output = ByteArray(expectedSize)
        var outPos = 0
        val table = arrayOfNulls<ByteArray>(TABLE_SIZE)
        for (i in 0 until 256) table[i] = byteArrayOf(i.toByte())
        var nextCode = FIRST_FREE_CODE
        var width = MIN_WIDTH
        var previous: ByteArray? = null
        var bitPos = 0L
        val totalBits = data.size * 8L

        while (outPos < expectedSize && bitPos + width <= totalBits) {
            var code = 0
            for (i in 0 until width) {
                val bit = (data[(bitPos shr 3).toInt()].toInt() shr (7 - (bitPos and 7).toInt())) and 1
                code = (code shl 1) or bit
                bitPos++
            }
            if (code == END_OF_INFORMATION) break
            if (code == CLEAR_CODE) {
                nextCode = FIRST_FREE_CODE
                width = MIN_WIDTH
                previous = null
                continue
            }
            val entry = when {
                code < nextCode -> table[code]!!
                // A code not yet in the table: the previous string plus its own first byte
                code == nextCode && previous != null -> previous + previous[0]
                else -> break
            }
            val count = minOf(entry.size, expectedSize - outPos)
            entry.copyInto(output, outPos, 0, count)
            outPos += count
            if (previous != null && nextCode < TABLE_SIZE) {
                table[nextCode++] = previous + entry[0]
                if (nextCode + 1 >= (1 shl width) && width < MAX_WIDTH) width++
            }
            previous = entry
        }
        return if (outPos == expectedSize) output else output.copyOf(outPos)
    }
}
