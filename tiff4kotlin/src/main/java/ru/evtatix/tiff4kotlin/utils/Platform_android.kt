/*
 * Android versions of the shared file-reading, garbage-collection and zlib decompression helpers,
 * built on standard JVM classes.
 */
package ru.evtatix.tiff4kotlin.utils

import java.io.File
import java.util.zip.Inflater

/**
 * Reads the file into a byte array
 *
 * @param path The full path to the file of interest
 * @return The byte array containing file information
 */
actual fun readFileBytes(path: String): ByteArray {
    return File(path).readBytes()
}

/**
 * Calls for garbage collection
 *
 */
actual fun collectGarbage() {
    System.gc()
}

/**Decompression method
 *
 * @param input Data to be decompressed
 * @param expectedSize Expected size of decompressed data
 * @return Decompressed ByteArray, truncated to the actual size if smaller than expected*/
actual fun inflateBytes(
    input: ByteArray,
    expectedSize: Int
): ByteArray {
    val output = ByteArray(expectedSize)
    val inflater = Inflater()
    try {
        inflater.setInput(input)
        // A single inflate call writes at most expectedSize bytes, so any decompressed data beyond
        // that is dropped.
        val actualSize = inflater.inflate(output)
        if (actualSize == expectedSize)
            return output
        else
            return output.copyOf(actualSize)
    } finally {
        // Releases the native zlib resources even when inflate throws, for example on malformed
        // input.
        inflater.end()
    }
}
