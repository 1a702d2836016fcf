/*
 * Decodes one TIFF directory's raster into an IntArray of ARGB pixels, one Int per pixel in
 * row-major order. decodePixels reads the tags, filling defaults where a tag is absent, and checks
 * the dimensions. It then picks the tiled path when both tile tags are present and the strip path
 * otherwise. Each path reads its chunks from sourceData one after another, starting at byte 0,
 * with sizes taken from the byte-count tag. Each chunk is decompressed, the horizontal predictor
 * is reversed if set, and the result goes through convertPixelsToArgb into the shared pixels
 * array. Missing or short data gives opaque black for the pixels it leaves out.
 */
package ru.evtatix.tiff4kotlin.image

import org.koin.core.annotation.Single
import ru.evtatix.tiff4kotlin.image.decompressor.TiffDecompressor
import ru.evtatix.tiff4kotlin.image.enums.Compression
import ru.evtatix.tiff4kotlin.image.enums.ExtraSamples
import ru.evtatix.tiff4kotlin.image.enums.PhotometricInterpretation
import ru.evtatix.tiff4kotlin.image.enums.Predictor
import ru.evtatix.tiff4kotlin.image.enums.SampleFormat
import ru.evtatix.tiff4kotlin.model.directory.TiffDirectory
import ru.evtatix.tiff4kotlin.utils.ByteArrayReader
import ru.evtatix.tiff4kotlin.utils.TiffByteOrder

/**
 * Koin registers this class as a single instance exposed through the TiffDirectoryImageParser
 * interface.
 */
@Single(binds = [TiffDirectoryImageParser::class])
class TiffDirectoryImageParserImpl : TiffDirectoryImageParser {

    /**
     * Returns DecodedPixels whose array holds width * height ARGB values, or throws
     * IllegalArgumentException when a required tag is missing or a size is invalid.
     */
    override fun decodePixels(tiffDirectory: TiffDirectory, sourceData: ByteArray): DecodedPixels {
        // Извлекаем необходимые теги
        val width = tiffDirectory.imageWidth?.firstOrNull() 
            ?: throw IllegalArgumentException("ImageWidth tag is missing")
        val height = tiffDirectory.imageHeight?.firstOrNull() 
            ?: throw IllegalArgumentException("ImageHeight tag is missing")
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("Invalid image dimensions: ${width}x$height")
        }
        // The product is computed in Long so that IntArray(width * height) below cannot overflow.
        // For example, 50000 x 50000 = 2.5e9 is rejected here.
        if (width.toLong() * height.toLong() > Int.MAX_VALUE) {
            throw IllegalArgumentException("Image dimensions too large: ${width}x$height")
        }
        // Absent tags fall back to defaults: 1 bit per sample, 1 sample per pixel, no compression,
        // BlackIsZero, no predictor, unsigned samples and big-endian order.
        val bitsPerSample = tiffDirectory.bitsPerSample ?: intArrayOf(1)
        val samplesPerPixel = tiffDirectory.samplesPerPixel?.firstOrNull() ?: 1
        val compression = tiffDirectory.compression ?: Compression.NONE
        val photometricInterpretation = tiffDirectory.photometricInterpretation 
            ?: PhotometricInterpretation.BLACK_IS_ZERO
        val predictor = tiffDirectory.predictor ?: Predictor.NONE
        val sampleFormat = tiffDirectory.sampleFormat ?: SampleFormat.UINT
        val extraSamples = tiffDirectory.extraSamples
        val colorMap = tiffDirectory.colorMap
        val byteOrder = tiffDirectory.byteOrder ?: TiffByteOrder.BIG_ENDIAN
        
        // Получаем декомпрессор
        val decompressor = compression.getDecompressor()
        
        // Создаём массив для ARGB пикселей
        val pixels = IntArray(width * height)
        
        // Определяем, используем ли тайлы или полосы
        val tileWidth = tiffDirectory.tileWidth
        val tileHeight = tiffDirectory.tileLength
        
        // Tiling is used only when both TileWidth and TileLength are present. If either one is
        // missing, the directory is decoded as strips.
        if (tileWidth != null && tileHeight != null) {
            // Тайловая организация
            val tw = tileWidth[0]
            val th = tileHeight[0]
            // Only the first value of each tile tag is used. The same Long check as for the image
            // keeps IntArray(tw * th) in decodeTiles within Int range.
            if (tw <= 0 || th <= 0) {
                throw IllegalArgumentException("Invalid tile dimensions: ${tw}x$th")
            }
            if (tw.toLong() * th.toLong() > Int.MAX_VALUE) {
                throw IllegalArgumentException("Tile dimensions too large: ${tw}x$th")
            }
            // Tile data sizes are required. Tile offsets are never read, because chunks are taken
            // back to back from sourceData.
            val tileByteCounts = tiffDirectory.tileByteCounts
                ?: throw IllegalArgumentException("TileByteCounts tag is missing")
            
            // Tiles are decoded into a temporary buffer and cropped into pixels. Edge tiles are
            // therefore decoded at full tile size even when they extend past the image.
            decodeTiles(
                sourceData = sourceData,
                pixels = pixels,
                imageWidth = width,
                imageHeight = height,
                tileWidth = tw,
                tileHeight = th,
                tileByteCounts = tileByteCounts,
                decompressor = decompressor,
                bitsPerSample = bitsPerSample,
                samplesPerPixel = samplesPerPixel,
                photometric = photometricInterpretation,
                predictor = predictor,
                sampleFormat = sampleFormat,
                extraSamples = extraSamples,
                colorMap = colorMap,
                byteOrder = byteOrder
            )
        } else {
            // Стриповая организация
            val rowsPerStrip = tiffDirectory.rowsPerStrip?.firstOrNull() ?: height
            // RowsPerStrip defaults to the full height, so a directory without it is treated as a
            // single strip.
            val stripByteCounts = tiffDirectory.stripByteCounts
                ?: throw IllegalArgumentException("StripByteCounts tag is missing")
            
            // Strips are written straight into pixels at their row offset, with no intermediate
            // buffer.
            decodeStrips(
                sourceData = sourceData,
                pixels = pixels,
                imageWidth = width,
                imageHeight = height,
                rowsPerStrip = rowsPerStrip,
                stripByteCounts = stripByteCounts,
                decompressor = decompressor,
                bitsPerSample = bitsPerSample,
                samplesPerPixel = samplesPerPixel,
                photometric = photometricInterpretation,
                predictor = predictor,
                sampleFormat = sampleFormat,
                extraSamples = extraSamples,
                colorMap = colorMap,
                byteOrder = byteOrder
            )
        }
        
        // Pixels that no strip or tile reached keep the IntArray default of 0, which is fully
        // transparent black.
        return DecodedPixels(pixels, width, height)
    }

    /**
     * Декодирование стриповой организации данных.
     */
    private fun decodeStrips(
        sourceData: ByteArray,
        pixels: IntArray,
        imageWidth: Int,
        imageHeight: Int,
        rowsPerStrip: Int,
        stripByteCounts: IntArray,
        decompressor: TiffDecompressor,
        bitsPerSample: IntArray,
        samplesPerPixel: Int,
        photometric: PhotometricInterpretation,
        predictor: Predictor,
        sampleFormat: SampleFormat,
        extraSamples: List<ExtraSamples>?,
        colorMap: IntArray?,
        byteOrder: TiffByteOrder
    ) {
        // srcOffset walks through sourceData as the strips are consumed. yOffset is the first
        // image row of the current strip.
        var srcOffset = 0
        var yOffset = 0
        
        // Strips are read in index order and must lie contiguously in sourceData in that order.
        for (stripIndex in stripByteCounts.indices) {
            val compressedSize = stripByteCounts[stripIndex]
            // A strip that would run past the end of sourceData stops decoding. That strip and
            // every later one are skipped, and their rows stay 0.
            if (srcOffset + compressedSize > sourceData.size) {
                break
            }
            
            // Each strip gets its own copy so that the decompressor sees exactly its compressed
            // bytes.
            val compressedData = sourceData.copyOfRange(srcOffset, srcOffset + compressedSize)
            srcOffset += compressedSize
            
            // Текущая высота полосы (последняя полоса может быть короче)
            val currentStripHeight = minOf(rowsPerStrip, imageHeight - yOffset)
            // With a height of 100 and 32 rows per strip, the strips have 32, 32, 32 and 4 rows.
            // Byte counts beyond that point (yOffset = 100) are ignored.
            if (currentStripHeight <= 0) break
            
            // Вычисляем ожидаемый размер распакованных данных
            val bytesPerRow = calculateBytesPerRow(imageWidth, bitsPerSample, samplesPerPixel)
            // The expected size is passed as a hint for the decompressor's output length. The
            // converters bound-check against the real length anyway.
            val expectedSize = bytesPerRow * currentStripHeight
            
            // Декомпрессия
            var decompressedData = decompressor.decompress(compressedData, expectedSize)
            
            // Применяем Predictor (если используется предсказатель)
            if (predictor == Predictor.HORIZONTAL) {
                // The predictor must be undone before conversion, because the converters expect
                // absolute sample values, not differences.
                decompressedData = applyHorizontalDifferencing(
                    decompressedData, imageWidth, currentStripHeight, samplesPerPixel, bitsPerSample, byteOrder
                )
            }
            
            // Конвертация в ARGB пиксели
            convertPixelsToArgb(
                data = decompressedData,
                pixels = pixels,
                pixelOffset = yOffset * imageWidth,
                width = imageWidth,
                height = currentStripHeight,
                bitsPerSample = bitsPerSample,
                samplesPerPixel = samplesPerPixel,
                photometric = photometric,
                sampleFormat = sampleFormat,
                extraSamples = extraSamples,
                colorMap = colorMap,
                byteOrder = byteOrder
            )
            
            // Advance only after conversion, since pixelOffset above depends on the current
            // yOffset.
            yOffset += currentStripHeight
        }
    }

    /**
     * Декодирование тайловой организации данных.
     */
    private fun decodeTiles(
        sourceData: ByteArray,
        pixels: IntArray,
        imageWidth: Int,
        imageHeight: Int,
        tileWidth: Int,
        tileHeight: Int,
        tileByteCounts: IntArray,
        decompressor: TiffDecompressor,
        bitsPerSample: IntArray,
        samplesPerPixel: Int,
        photometric: PhotometricInterpretation,
        predictor: Predictor,
        sampleFormat: SampleFormat,
        extraSamples: List<ExtraSamples>?,
        colorMap: IntArray?,
        byteOrder: TiffByteOrder
    ) {
        // Ceiling division gives the number of tiles per row. For example, width 300 with tile
        // width 256 gives 2.
        val tilesAcross = (imageWidth + tileWidth - 1) / tileWidth
        var srcOffset = 0
        
        // Tiles are read in row-major tile order, back to back in sourceData. Running out of data
        // stops the loop, as in decodeStrips.
        for (tileIndex in tileByteCounts.indices) {
            val compressedSize = tileByteCounts[tileIndex]
            if (srcOffset + compressedSize > sourceData.size) {
                break
            }
            
            val compressedData = sourceData.copyOfRange(srcOffset, srcOffset + compressedSize)
            srcOffset += compressedSize
            
            // Вычисляем позицию тайла
            val tileY = tileIndex / tilesAcross
            val tileX = tileIndex % tilesAcross
            val xOffset = tileX * tileWidth
            val yOffset = tileY * tileHeight
            
            // Размеры тайла (последние тайлы могут быть короче)
            val actualTileWidth = minOf(tileWidth, imageWidth - xOffset)
            // Edge tiles are clipped. In that example, actualTileWidth = min(256, 300 - 256) = 44.
            val actualTileHeight = minOf(tileHeight, imageHeight - yOffset)
            
            // A tile index beyond the image, such as an extra byte count, lies wholly outside it
            // and is skipped.
            if (actualTileWidth <= 0 || actualTileHeight <= 0) continue
            
            // Вычисляем ожидаемый размер
            val bytesPerRow = calculateBytesPerRow(tileWidth, bitsPerSample, samplesPerPixel)
            // The size uses the full tile width and height, because tile data is stored at full
            // tile size even at the image edges.
            val expectedSize = bytesPerRow * tileHeight
            
            // Декомпрессия
            var decompressedData = decompressor.decompress(compressedData, expectedSize)
            
            // Predictor
            if (predictor == Predictor.HORIZONTAL) {
                // Differencing runs over the full tile width, matching the stored row length, not
                // the clipped width.
                decompressedData = applyHorizontalDifferencing(
                    decompressedData, tileWidth, tileHeight, samplesPerPixel, bitsPerSample, byteOrder
                )
            }
            
            // Конвертируем тайл в пиксели
            val tilePixels = IntArray(tileWidth * tileHeight)
            // The whole tile is converted into tilePixels at offset 0. Only the visible part is
            // copied out below.
            convertPixelsToArgb(
                data = decompressedData,
                pixels = tilePixels,
                pixelOffset = 0,
                width = tileWidth,
                height = tileHeight,
                bitsPerSample = bitsPerSample,
                samplesPerPixel = samplesPerPixel,
                photometric = photometric,
                sampleFormat = sampleFormat,
                extraSamples = extraSamples,
                colorMap = colorMap,
                byteOrder = byteOrder
            )
            
            // Копируем обрезанный тайл в основной массив
            for (row in 0 until actualTileHeight) {
                // The source row stride is the full tile width. The destination stride is the
                // image width.
                val srcRowOffset = row * tileWidth
                val dstRowOffset = (yOffset + row) * imageWidth + xOffset
                // Only actualTileWidth pixels per row are copied, so padding columns never reach
                // the image.
                System.arraycopy(tilePixels, srcRowOffset, pixels, dstRowOffset, actualTileWidth)
            }
        }
    }

    /**
     * Применение горизонтального дифференцирования.
     */
    private fun applyHorizontalDifferencing(
        data: ByteArray,
        width: Int,
        height: Int,
        samplesPerPixel: Int,
        bitsPerSample: IntArray,
        byteOrder: TiffByteOrder
    ): ByteArray {
        // Only the first BitsPerSample value is considered, and each sample is assumed to have
        // that width.
        val bps = bitsPerSample.firstOrNull() ?: 8
        // Any other depth is returned unchanged, so the converters receive the raw differences for
        // it.
        if (bps != 8 && bps != 16) {
            // Predictor применяется только для 8 и 16 бит
            return data
        }
        
        // The input array is left unchanged, and the restored copy is returned.
        val result = data.copyOf()
        val bytesPerSample = bps / 8
        // Rows are assumed to be tightly packed: width * samples * bytes per sample, with no
        // padding.
        val bytesPerPixel = bytesPerSample * samplesPerPixel
        val bytesPerRow = width * bytesPerPixel
        
        for (row in 0 until height) {
            val rowStart = row * bytesPerRow
            
            if (bps == 8) {
                // Обрабатываем каждый пиксель (начиная со второго)
                for (col in bytesPerPixel until bytesPerRow) {
                    val idx = rowStart + col
                    // A short buffer stops the row early. The bytes that were not reached keep
                    // their difference values.
                    if (idx >= result.size) break
                    
                    // Обратное дифференцирование: restored[i] = diff[i] + restored[i - bytesPerPixel]
                    result[idx] = (result[idx] + result[idx - bytesPerPixel]).toByte()
                }
            } else {
                // 16-битные отсчёты (в порядке байтов файла)
                val buf = ByteArrayReader(result, byteOrder)
                // Each sample of a pixel adds the same sample of the previous pixel. With 3
                // samples, sample index 3 adds index 0.
                for (col in samplesPerPixel until width * samplesPerPixel) {
                    val idx = rowStart + col * 2
                    val prevIdx = idx - samplesPerPixel * 2
                    // The prevIdx check keeps the sum inside the current row, and idx + 1 keeps
                    // both bytes of the short within the array.
                    if (idx + 1 < result.size && prevIdx >= rowStart) {
                        val current = buf.getShort(idx)
                        val prev = buf.getShort(prevIdx)
                        // The 16-bit sum wraps around on overflow and is written back in the
                        // file's byte order, so later columns add the restored value.
                        buf.putShort(idx, (current + prev).toShort())
                    }
                }
            }
        }
        
        // For 8 bits, result[idx - bytesPerPixel] has already been restored, so the restoration
        // accumulates along the row.
        return result
    }

    /**
     * Конвертация сырых данных в массив ARGB пикселей.
     */
    private fun convertPixelsToArgb(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        bitsPerSample: IntArray,
        samplesPerPixel: Int,
        photometric: PhotometricInterpretation,
        sampleFormat: SampleFormat,
        extraSamples: List<ExtraSamples>?,
        colorMap: IntArray?,
        byteOrder: TiffByteOrder
    ) {
        val bps = bitsPerSample.firstOrNull() ?: 8
        // Тип альфа-канала определяется первым альфа-значением в ExtraSamples
        val alphaType = extraSamples?.firstOrNull { 
            it == ExtraSamples.ASSOCIATED_ALPHA || it == ExtraSamples.UNASSOCIATED_ALPHA 
        }
        // Only the first alpha kind in ExtraSamples counts. Another kind of extra sample, or none,
        // leaves the pixels opaque.
        val hasAlpha = alphaType != null
        val isAssociatedAlpha = alphaType == ExtraSamples.ASSOCIATED_ALPHA
        
        // Dispatch uses the first BitsPerSample value. Converters that read alpha take it from the
        // sample right after the colour samples.
        when (photometric) {
            PhotometricInterpretation.BLACK_IS_ZERO,
            PhotometricInterpretation.WHITE_IS_ZERO -> {
                // Three or more samples are decoded as RGB even when the interpretation is gray,
                // and WhiteIsZero inversion is not applied on that path.
                if (samplesPerPixel >= 3) {
                    // Это на самом деле RGB, а не Grayscale
                    convertRgb(data, pixels, pixelOffset, width, height, bps, samplesPerPixel, hasAlpha, isAssociatedAlpha, byteOrder)
                } else {
                    // Grayscale
                    convertGrayscale(data, pixels, pixelOffset, width, height, bps, samplesPerPixel, sampleFormat, 
                        photometric == PhotometricInterpretation.WHITE_IS_ZERO, hasAlpha, isAssociatedAlpha, byteOrder)
                }
            }
            // YCbCr samples take the RGB path, so they are written to the red, green and blue
            // channels exactly as stored.
            PhotometricInterpretation.RGB,
            PhotometricInterpretation.YCBCR -> {
                convertRgb(data, pixels, pixelOffset, width, height, bps, samplesPerPixel, hasAlpha, isAssociatedAlpha, byteOrder)
            }
            // Palette images require the ColorMap. Alpha and sample format are not used for them.
            PhotometricInterpretation.PALETTE -> {
                convertPalette(data, pixels, pixelOffset, width, height, bps, colorMap, byteOrder)
            }
        }
    }

    /**
     * Конвертация Grayscale изображения в ARGB.
     */
    private fun convertGrayscale(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        bitsPerSample: Int,
        samplesPerPixel: Int,
        sampleFormat: SampleFormat,
        invert: Boolean,
        hasAlpha: Boolean,
        isAssociatedAlpha: Boolean,
        byteOrder: TiffByteOrder
    ) {
        // A depth outside 1, 2, 4, 8, 16 and 32 throws UnsupportedOperationException.
        when (bitsPerSample) {
            // The 1-, 2- and 4-bit paths read one sample per pixel and ignore alpha.
            1 -> convertBilevel(data, pixels, pixelOffset, width, height, invert)
            2, 4 -> convertSubByte(data, pixels, pixelOffset, width, height, bitsPerSample, invert)
            8 -> convertGray8(data, pixels, pixelOffset, width, height, samplesPerPixel, invert, hasAlpha, isAssociatedAlpha)
            16 -> convertGray16(data, pixels, pixelOffset, width, height, samplesPerPixel, invert, hasAlpha, byteOrder)
            32 -> convertGray32(data, pixels, pixelOffset, width, height, samplesPerPixel, sampleFormat, invert, hasAlpha, byteOrder)
            else -> throw UnsupportedOperationException("Unsupported BitsPerSample for grayscale: $bitsPerSample")
        }
    }

    /**
     * Expands packed 1-bit samples, most significant bit first, into black or white pixels, with
     * each row starting on a byte boundary.
     */
    private fun convertBilevel(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        invert: Boolean
    ) {
        // byteIdx and bitIdx form a running bit cursor over data that is kept across rows.
        var pixIdx = pixelOffset
        var byteIdx = 0
        var bitIdx = 7
        
        for (y in 0 until height) {
            // When the previous row ended mid-byte, its padding bits are skipped. With width 10, a
            // row ends at byte 1, bit 5, and the next row starts at byte 2, bit 7.
            if (y > 0 && bitIdx != 7) {
                byteIdx++
                bitIdx = 7
            }
            for (x in 0 until width) {
                if (byteIdx >= data.size) {
                    pixels[pixIdx++] = 0xFF000000.toInt()
                    continue
                }
                // ushr after toInt sign-extends the byte, but masking with 1 keeps only the wanted
                // bit.
                val bit = (data[byteIdx].toInt() ushr bitIdx) and 1
                // A set bit means white. WhiteIsZero flips this so that a set bit means black.
                val gray = if (invert) (1 - bit) * 255 else bit * 255
                pixels[pixIdx++] = (0xFF000000.toInt()) or (gray shl 16) or (gray shl 8) or gray
                bitIdx--
                if (bitIdx < 0) {
                    bitIdx = 7
                    byteIdx++
                }
            }
        }
    }

    /**
     * Handles 2- and 4-bit gray, packed with the high bits first, and each row padded to a whole
     * byte.
     */
    private fun convertSubByte(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        bitsPerSample: Int,
        invert: Boolean
    ) {
        // For 4 bits, maxVal is 15 and two pixels share a byte. For 2 bits, maxVal is 3 and four
        // pixels share a byte.
        val maxVal = (1 shl bitsPerSample) - 1
        val pixelsPerByte = 8 / bitsPerSample
        var pixIdx = pixelOffset
        
        for (y in 0 until height) {
            // The row start uses the padded stride ceil(width * bits / 8). Width 5 at 4 bits gives
            // 3 bytes per row.
            val byteIdx = y * ((width * bitsPerSample + 7) / 8)
            for (x in 0 until width) {
                val byteOffset = byteIdx + x / pixelsPerByte
                // Earlier pixels sit in higher bits. At 4 bits, x = 3 reads byte 1 with shift 0,
                // its low nibble.
                val bitShift = (pixelsPerByte - 1 - x % pixelsPerByte) * bitsPerSample
                if (byteOffset >= data.size) {
                    pixels[pixIdx++] = 0xFF000000.toInt()
                    continue
                }
                var sample = (data[byteOffset].toInt() ushr bitShift) and maxVal
                // The value is stretched to 0..255. A 4-bit value of 15 becomes 255, and 7 becomes
                // 7 * 255 / 15 = 119.
                sample = sample * 255 / maxVal
                if (invert) sample = 255 - sample
                pixels[pixIdx++] = (0xFF000000.toInt()) or (sample shl 16) or (sample shl 8) or sample
            }
        }
    }

    /**
     * Reads 8-bit gray with an optional alpha byte right after it. Further samples are skipped
     * through samplesPerPixel.
     */
    private fun convertGray8(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        samplesPerPixel: Int,
        invert: Boolean,
        hasAlpha: Boolean,
        isAssociatedAlpha: Boolean
    ) {
        var pixIdx = pixelOffset
        var srcIdx = 0
        val totalPixels = width * height
        
        for (i in 0 until totalPixels) {
            if (srcIdx >= data.size) {
                pixels[pixIdx++] = 0xFF000000.toInt()
                continue
            }
            
            var gray = data[srcIdx].toInt() and 0xFF
            if (invert) gray = 255 - gray
            
            var alpha = 255
            // Alpha is read only if the next byte exists. Otherwise the pixel stays opaque.
            if (hasAlpha && srcIdx + 1 < data.size) {
                alpha = data[srcIdx + 1].toInt() and 0xFF
            }
            
            // Unassociate alpha если нужно
            if (hasAlpha && isAssociatedAlpha && alpha > 0 && alpha < 255) {
                // Premultiplication is reversed by dividing by alpha. Gray 64 with alpha 128
                // becomes 64 * 255 / 128 = 127. Alpha 0 and 255 are left alone.
                gray = (gray * 255 / alpha).coerceAtMost(255)
            }
            
            pixels[pixIdx++] = (alpha shl 24) or (gray shl 16) or (gray shl 8) or gray
            // The source index advances by whole pixels, so extra samples after alpha are skipped.
            srcIdx += samplesPerPixel
        }
    }

    /**
     * Reads 16-bit gray through ByteArrayReader in the file's byte order. Associated alpha is not
     * reversed on this path.
     */
    private fun convertGray16(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        samplesPerPixel: Int,
        invert: Boolean,
        hasAlpha: Boolean,
        byteOrder: TiffByteOrder
    ) {
        val buf = ByteArrayReader(data, byteOrder)
        var pixIdx = pixelOffset
        val totalPixels = width * height
        val bytesPerPixel = samplesPerPixel * 2
        
        for (i in 0 until totalPixels) {
            val srcIdx = i * bytesPerPixel
            if (srcIdx + 1 >= data.size) {
                pixels[pixIdx++] = 0xFF000000.toInt()
                continue
            }
            
            val val16 = buf.getShort(srcIdx).toInt() and 0xFFFF
            // Only the high byte is kept, so 0x1234 becomes 0x12.
            var gray = val16 ushr 8
            if (invert) gray = 255 - gray
            
            var alpha = 255
            // Alpha is the second 16-bit sample of the pixel and is reduced to its high byte the
            // same way.
            if (hasAlpha && srcIdx + 3 < data.size) {
                alpha = (buf.getShort(srcIdx + 2).toInt() and 0xFFFF) ushr 8
            }
            
            pixels[pixIdx++] = (alpha shl 24) or (gray shl 16) or (gray shl 8) or gray
        }
    }

    /**
     * Reads 32-bit gray as float, unsigned or signed integer, reduced to 8 bits, with alpha taken
     * from the second sample.
     */
    private fun convertGray32(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        samplesPerPixel: Int,
        sampleFormat: SampleFormat,
        invert: Boolean,
        hasAlpha: Boolean,
        byteOrder: TiffByteOrder
    ) {
        val buf = ByteArrayReader(data, byteOrder)
        var pixIdx = pixelOffset
        val totalPixels = width * height
        val bytesPerPixel = samplesPerPixel * 4
        
        for (i in 0 until totalPixels) {
            val srcIdx = i * bytesPerPixel
            if (srcIdx + 3 >= data.size) {
                pixels[pixIdx++] = 0xFF000000.toInt()
                continue
            }
            
            var gray: Int
            if (sampleFormat == SampleFormat.FLOAT) {
                val fval = buf.getFloat(srcIdx)
                // Floats are clamped to 0..1 before scaling, so 0.5 gives 127 and values of 1.0 or
                // more give 255.
                gray = (fval.coerceIn(0.0f, 1.0f) * 255).toInt()
            } else if (sampleFormat == SampleFormat.UINT) {
                // Unsigned values keep their top byte. ushr avoids sign extension for values at or
                // above 2^31.
                gray = buf.getInt(srcIdx) ushr 24
            } else {
                // Signed integer
                val ival = buf.getInt(srcIdx)
                // Signed values are shifted by 2^31 into the unsigned range. -2147483648 maps to
                // 0, 0 maps to 128, and Int.MAX_VALUE maps to 255.
                gray = ((ival.toLong() + 2147483648L) ushr 24).toInt()
            }
            
            if (invert) gray = 255 - gray
            
            var alpha = 255
            // The check requires the whole pixel to be present, but alpha is always read at srcIdx
            // + 4.
            if (hasAlpha && srcIdx + bytesPerPixel - 1 < data.size) {
                if (sampleFormat == SampleFormat.FLOAT) {
                    val fval = buf.getFloat(srcIdx + 4)
                    alpha = (fval.coerceIn(0.0f, 1.0f) * 255).toInt()
                } else {
                    // Any format other than FLOAT takes the top byte of the alpha sample without
                    // the signed offset used for gray.
                    alpha = buf.getInt(srcIdx + 4) ushr 24
                }
            }
            
            pixels[pixIdx++] = (alpha shl 24) or (gray shl 16) or (gray shl 8) or gray
        }
    }

    private fun convertRgb(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        bitsPerSample: Int,
        samplesPerPixel: Int,
        hasAlpha: Boolean,
        isAssociatedAlpha: Boolean,
        byteOrder: TiffByteOrder
    ) {
        // RGB supports only 8 and 16 bits per sample. Other depths throw
        // UnsupportedOperationException.
        when (bitsPerSample) {
            8 -> convertRgb8(data, pixels, pixelOffset, width, height, samplesPerPixel, hasAlpha, isAssociatedAlpha)
            16 -> convertRgb16(data, pixels, pixelOffset, width, height, samplesPerPixel, hasAlpha, isAssociatedAlpha, byteOrder)
            else -> throw UnsupportedOperationException("Unsupported BitsPerSample for RGB: $bitsPerSample")
        }
    }

    /**
     * Reads chunky 8-bit RGB with an optional fourth alpha byte. The stride is samplesPerPixel
     * bytes.
     */
    private fun convertRgb8(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        samplesPerPixel: Int,
        hasAlpha: Boolean,
        isAssociatedAlpha: Boolean
    ) {
        var pixIdx = pixelOffset
        var srcIdx = 0
        val totalPixels = width * height
        
        for (i in 0 until totalPixels) {
            // All three colour bytes must be present. Otherwise the pixel becomes opaque black.
            if (srcIdx + 2 >= data.size) {
                pixels[pixIdx++] = 0xFF000000.toInt()
                continue
            }
            
            var r = data[srcIdx].toInt() and 0xFF
            var g = data[srcIdx + 1].toInt() and 0xFF
            var b = data[srcIdx + 2].toInt() and 0xFF
            
            var alpha = 255
            if (hasAlpha && srcIdx + 3 < data.size) {
                alpha = data[srcIdx + 3].toInt() and 0xFF
            }
            
            if (isAssociatedAlpha && alpha > 0 && alpha < 255) {
                // Colour channels are un-premultiplied like gray. For example, r 100 with alpha
                // 200 gives 127. This runs whenever the alpha kind is associated.
                r = (r * 255 / alpha).coerceAtMost(255)
                g = (g * 255 / alpha).coerceAtMost(255)
                b = (b * 255 / alpha).coerceAtMost(255)
            }
            
            pixels[pixIdx++] = (alpha shl 24) or (r shl 16) or (g shl 8) or b
            // Extra samples beyond RGBA are skipped by advancing a whole pixel.
            srcIdx += samplesPerPixel
        }
    }

    /**
     * Reads chunky 16-bit RGB in the file's byte order and keeps the high byte of each channel.
     */
    private fun convertRgb16(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        samplesPerPixel: Int,
        hasAlpha: Boolean,
        isAssociatedAlpha: Boolean,
        byteOrder: TiffByteOrder
    ) {
        val buf = ByteArrayReader(data, byteOrder)
        var pixIdx = pixelOffset
        val totalPixels = width * height
        val bytesPerPixel = samplesPerPixel * 2
        
        for (i in 0 until totalPixels) {
            val srcIdx = i * bytesPerPixel
            // All three 16-bit channels (6 bytes) must be present. Otherwise the pixel becomes
            // opaque black.
            if (srcIdx + 5 >= data.size) {
                pixels[pixIdx++] = 0xFF000000.toInt()
                continue
            }
            
            // Each channel keeps its top 8 bits, so 0xFFFF becomes 255 and 0x00FF becomes 0.
            var r = (buf.getShort(srcIdx).toInt() and 0xFFFF) ushr 8
            var g = (buf.getShort(srcIdx + 2).toInt() and 0xFFFF) ushr 8
            var b = (buf.getShort(srcIdx + 4).toInt() and 0xFFFF) ushr 8
            
            var alpha = 255
            // Alpha is the fourth 16-bit sample, at bytes 6 and 7 of the pixel.
            if (hasAlpha && srcIdx + 7 < data.size) {
                alpha = (buf.getShort(srcIdx + 6).toInt() and 0xFFFF) ushr 8
            }
            
            if (isAssociatedAlpha && alpha > 0 && alpha < 255) {
                r = (r * 255 / alpha).coerceAtMost(255)
                g = (g * 255 / alpha).coerceAtMost(255)
                b = (b * 255 / alpha).coerceAtMost(255)
            }
            
            pixels[pixIdx++] = (alpha shl 24) or (r shl 16) or (g shl 8) or b
        }
    }

    /**
     * Maps each index through a ColorMap laid out as all reds, then all greens, then all blues,
     * with 2^bits entries in each block.
     */
    private fun convertPalette(
        data: ByteArray,
        pixels: IntArray,
        pixelOffset: Int,
        width: Int,
        height: Int,
        bitsPerSample: Int,
        colorMap: IntArray?,
        byteOrder: TiffByteOrder
    ) {
        if (colorMap == null) {
            throw IllegalArgumentException("ColorMap is missing for palette image")
        }
        
        // numColors is 256 for 8 bits, 16 for 4 bits and 65536 for 16 bits. The ColorMap needs
        // three times that many entries.
        val numColors = 1 shl bitsPerSample
        if (colorMap.size < numColors * 3) {
            throw IllegalArgumentException("ColorMap too small: ${colorMap.size}, expected >= ${numColors * 3}")
        }
        
        // Определяем формат colorMap (8-bit или 16-bit)
        val isShortPalette = colorMap.all { it in 0..255 }
        
        // Создаём палитру в формате ARGB
        val palette = IntArray(numColors)
        for (i in 0 until numColors) {
            val r: Int
            val g: Int
            val b: Int
            
            // If every entry fits in 0..255, the entries are used as 8-bit values. Otherwise each
            // entry is treated as 16-bit and keeps its high byte.
            if (isShortPalette) {
                r = colorMap[i] and 0xFF
                g = colorMap[numColors + i] and 0xFF
                b = colorMap[numColors * 2 + i] and 0xFF
            } else {
                // A 16-bit entry of 65535 becomes 255, and 32768 becomes 128.
                r = (colorMap[i] and 0xFFFF) ushr 8
                g = (colorMap[numColors + i] and 0xFFFF) ushr 8
                b = (colorMap[numColors * 2 + i] and 0xFFFF) ushr 8
            }
            
            palette[i] = (0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
        }
        
        // Чтение индексов из данных
        var pixIdx = pixelOffset
        
        if (bitsPerSample == 8) {
            val totalPixels = width * height
            for (i in 0 until totalPixels) {
                val index = if (i < data.size) {
                    data[i].toInt() and 0xFF
                } else {
                    0
                }
                // Pixels past the end of data use palette entry 0. The clamp keeps the index
                // inside the palette.
                pixels[pixIdx++] = palette[index.coerceAtMost(numColors - 1)]
            }
        } else if (bitsPerSample == 16) {
            // 16-битные индексы (в порядке байтов файла)
            val buf = ByteArrayReader(data, byteOrder)
            for (i in 0 until width * height) {
                // A 16-bit value is always below 65536 = numColors, so no clamp is needed here.
                val index = if (i * 2 + 1 < data.size) buf.getShort(i * 2).toInt() and 0xFFFF else 0
                pixels[pixIdx++] = palette[index]
            }
        } else {
            // Sub-byte индексы
            val pixelsPerByte = 8 / bitsPerSample
            val maxVal = numColors - 1
            
            for (y in 0 until height) {
                // Sub-byte indices use the same padded row stride and high-bits-first packing as
                // convertSubByte.
                val rowStart = y * ((width * bitsPerSample + 7) / 8)
                for (x in 0 until width) {
                    val byteOffset = rowStart + x / pixelsPerByte
                    val bitShift = (pixelsPerByte - 1 - x % pixelsPerByte) * bitsPerSample
                    
                    val index = if (byteOffset < data.size) {
                        (data[byteOffset].toInt() ushr bitShift) and maxVal
                    } else {
                        0
                    }
                    // The mask with maxVal already keeps the index below numColors, so the clamp
                    // never changes it.
                    pixels[pixIdx++] = palette[index.coerceAtMost(numColors - 1)]
                }
            }
        }
    }

    /**
     * Вычисляет количество байт на одну строку пикселей.
     */
    private fun calculateBytesPerRow(width: Int, bitsPerSample: IntArray, samplesPerPixel: Int): Int {
        // Only the first BitsPerSample value is used, with 8 when the array is empty.
        val bps = bitsPerSample.firstOrNull() ?: 8
        val totalBitsPerPixel = bps * samplesPerPixel
        // The row is rounded up to whole bytes, with the product computed in Long. Width 10 at 1
        // bit gives 2 bytes, and width 10 with 3 samples of 16 bits gives 60.
        return (width.toLong() * totalBitsPerPixel + 7).toInt() / 8
    }
}
