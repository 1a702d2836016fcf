/*
 * Shared file-reading, garbage-collection and zlib decompression helpers; each platform supplies the
 * actual versions.
 */
package ru.evtatix.tiff4kotlin.utils

expect fun readFileBytes(path: String): ByteArray

expect fun collectGarbage()

expect fun inflateBytes(input: ByteArray, expectedSize: Int): ByteArray
