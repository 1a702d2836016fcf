package ru.evtatix.tiff4kotlin.utils

import java.nio.ByteBuffer

/**
 * Reads and writes numbers at byte indices of [bytes] itself (no copy), in the given byte order.
 */
class ByteArrayReader(bytes: ByteArray, byteOrder: TiffByteOrder) {

    private val buffer = ByteBuffer.wrap(bytes).order(byteOrder.order)

    fun getShort(index: Int): Short = buffer.getShort(index)

    fun putShort(index: Int, value: Short) {
        buffer.putShort(index, value)
    }

    fun getInt(index: Int): Int = buffer.getInt(index)

    fun getFloat(index: Int): Float = buffer.getFloat(index)
}
