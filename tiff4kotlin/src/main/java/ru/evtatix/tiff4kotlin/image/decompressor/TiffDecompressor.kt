package ru.evtatix.tiff4kotlin.image.decompressor

/**
 * Turns the stored bytes of one strip or tile back into its raw samples.
 */
interface TiffDecompressor {

    /**
     * @param expectedSize Bytes that the strip or tile holds once decompressed; no more are returned
     */
    fun decompress(data: ByteArray, expectedSize: Int): ByteArray
}
