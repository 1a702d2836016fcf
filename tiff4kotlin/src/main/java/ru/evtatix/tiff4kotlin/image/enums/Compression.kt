package ru.evtatix.tiff4kotlin.image.enums

import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatform
import ru.evtatix.tiff4kotlin.image.decompressor.TiffDecompressor

/**
 * TIFF compression schemes used by the reader.
 *
 * Each entry knows its [id] (the value stored in the TIFF tag — see [fromId]) and, via
 * [getDecompressor], the implementation that handles the bytes of a tile/strip stored under that scheme.
 * [getDecompressor] for [PACKBITS] / [DEFLATE] / [ADOBE_DEFLATE] / [NONE] / [LZW] resolves a named
 * [TiffDecompressor] from the global Koin instance; [JPEG] is not implemented yet (throws [UnsupportedOperationException]).
 */
enum class Compression(val id: Int) {
    NONE(1),
    LZW(5),
    JPEG(7),
    DEFLATE(8),
    PACKBITS(32773),
    ADOBE_DEFLATE(32946);

    /**
     * Looked up in the global Koin instance on every call. The named definitions must be
     * registered first, or Koin throws here.
     */
    fun getDecompressor(): TiffDecompressor = when (this) {
        NONE -> KoinPlatform.getKoin().get<TiffDecompressor>(named("NONE"))
        LZW -> KoinPlatform.getKoin().get<TiffDecompressor>(named("LZW"))
        PACKBITS -> KoinPlatform.getKoin().get<TiffDecompressor>(named("PACKBITS"))
        DEFLATE -> KoinPlatform.getKoin().get<TiffDecompressor>(named("DEFLATE"))
        // Shares the "DEFLATE" qualifier, so both ids decode through the same decompressor.
        ADOBE_DEFLATE -> KoinPlatform.getKoin().get<TiffDecompressor>(named("DEFLATE"))
        // Thrown only when a JPEG decompressor is requested, not when the entry is used otherwise.
        JPEG -> throw UnsupportedOperationException("JPEG-in-TIFF (compression=7) is not supported yet")
    }

    companion object {
        /** Looks up the enum entry by its on-disk TIFF id; returns null for unknown ids. */
        fun fromId(id: Int?): Compression? = entries.firstOrNull { it.id == id }
    }
}
