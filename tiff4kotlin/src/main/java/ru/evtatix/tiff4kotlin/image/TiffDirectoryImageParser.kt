package ru.evtatix.tiff4kotlin.image

import ru.evtatix.tiff4kotlin.model.directory.TiffDirectory

interface TiffDirectoryImageParser {

    /**
     * Decodes the directory's image data to ARGB pixels. [sourceData] holds the strips (or tiles)
     * one after another, sized by StripByteCounts (TileByteCounts).
     */
    fun decodePixels(tiffDirectory: TiffDirectory, sourceData: ByteArray): DecodedPixels
}
