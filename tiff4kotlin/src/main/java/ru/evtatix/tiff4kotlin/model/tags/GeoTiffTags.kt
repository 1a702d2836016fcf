package ru.evtatix.tiff4kotlin.model.tags

/**
 * GeoTIFF tags that hold the values of GeoKeys stored outside the key directory.
 */
enum class GeoTiffTags(val tagId: Int) {
    GEO_DOUBLE_PARAMS(34736),
    GEO_ASCII_PARAMS(34737)
}
