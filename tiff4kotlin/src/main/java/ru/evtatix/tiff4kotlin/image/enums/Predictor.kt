/*
 * Maps stored Predictor ids to entries; fromId returns null for null or unmatched ids, so callers
 * must handle a missing predictor.
 */
package ru.evtatix.tiff4kotlin.image.enums

enum class Predictor(val id: Int) {
    NONE(1),                // no predictor
    HORIZONTAL(2),          // horizontal differencing
    FLOATING_POINT(3);

    companion object {
        fun fromId(id: Int?): Predictor? {
            return entries.firstOrNull { it.id == id }
        }
    }
}
