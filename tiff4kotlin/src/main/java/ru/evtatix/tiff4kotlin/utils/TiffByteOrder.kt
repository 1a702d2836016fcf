/*
 * Pairs each TIFF byte order with the java.nio order that ByteArrayReader applies.
 */
package ru.evtatix.tiff4kotlin.utils

import java.nio.ByteOrder

enum class TiffByteOrder(val order: ByteOrder) {
    BIG_ENDIAN(ByteOrder.BIG_ENDIAN),
    LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN)
}
