/*
 * Indexes a GeoTIFF key directory by key id and resolves key values from it. The constructor reads
 * the directory once, and each getter then looks up an entry. By its tiffTagLocation, a getter
 * returns the inline value (location 0) or reads count items from the double or ASCII parameters,
 * starting at valueOrOffset. Missing keys, mismatched locations, absent parameters or out-of-range
 * slices give null.
 */
package ru.evtatix.tiff4kotlin.model.directory

import ru.evtatix.tiff4kotlin.coordinates.enums.GeoKey
import ru.evtatix.tiff4kotlin.model.tags.GeoTiffTags

class ParsedGeoKeys(
    geoKeyDirectory: IntArray?,
    private val geoDoubleParams: DoubleArray?,
    private val geoAsciiParams: String? = null,
) {

    companion object {
        private val GEO_DOUBLE_PARAMS_TAG_ID = GeoTiffTags.GEO_DOUBLE_PARAMS.tagId
        private val GEO_ASCII_PARAMS_TAG_ID = GeoTiffTags.GEO_ASCII_PARAMS.tagId
    }

    private data class GeoKeyEntry(
        val keyId: Int,
        val tiffTagLocation: Int,
        val count: Int,
        val valueOrOffset: Int,
    )

    private val entries: Map<Int, GeoKeyEntry>

    init {
        val result = mutableMapOf<Int, GeoKeyEntry>()
        // Header of 4 values with the key count at index 3, then 4 values per key
        if (geoKeyDirectory != null && geoKeyDirectory.size >= 4) {
            // The stored key count is not trusted: with a count of 3 but only 12 values, the
            // bounds check below stops after two keys.
            val numberOfKeys = geoKeyDirectory[3]
            for (i in 0 until numberOfKeys) {
                val base = 4 + i * 4
                if (base + 3 >= geoKeyDirectory.size) break
                val entry = GeoKeyEntry(
                    keyId = geoKeyDirectory[base],
                    tiffTagLocation = geoKeyDirectory[base + 1],
                    count = geoKeyDirectory[base + 2],
                    valueOrOffset = geoKeyDirectory[base + 3],
                )
                // A repeated key id overwrites the earlier entry.
                result[entry.keyId] = entry
            }
        }
        entries = result
    }

    val isEmpty: Boolean get() = entries.isEmpty()

    fun getShortValue(geoKey: GeoKey): Int? =
        entries[geoKey.id]?.takeIf { it.tiffTagLocation == 0 }?.valueOrOffset

    fun getDoubleValue(geoKey: GeoKey): Double? {
        val entry = entries[geoKey.id] ?: return null
        val params = geoDoubleParams
        return when (entry.tiffTagLocation) {
            // Reads a single double at valueOrOffset; count is not used here.
            GEO_DOUBLE_PARAMS_TAG_ID ->
                if (params != null && entry.valueOrOffset < params.size) params[entry.valueOrOffset] else null
            0 ->
                entry.valueOrOffset.toDouble()
            else -> null
        }
    }

    fun getDoubleArray(geoKey: GeoKey): DoubleArray? {
        val entry = entries[geoKey.id] ?: return null
        if (entry.tiffTagLocation != GEO_DOUBLE_PARAMS_TAG_ID) return null
        val params = geoDoubleParams ?: return null
        val start = entry.valueOrOffset
        val end = start + entry.count
        // For example, offset 2 and count 3 copy indices 2 to 4 and require at least 5 parameters.
        if (end > params.size) return null
        return params.sliceArray(start until end)
    }

    fun getAsciiValue(geoKey: GeoKey): String? {
        val entry = entries[geoKey.id] ?: return null
        if (entry.tiffTagLocation != GEO_ASCII_PARAMS_TAG_ID) return null
        val ascii = geoAsciiParams ?: return null
        val start = entry.valueOrOffset
        val end = start + entry.count
        // Same bounds rule as the double array, applied to the string length.
        if (end > ascii.length) return null
        // Strip the trailing '|' delimiter and NUL characters
        return ascii.substring(start, end).trimEnd('|', '\u0000')
    }
}
