/*
 * Maps stored ExtraSamples ids to entries, falling back to UNSPECIFIED for null or unmatched ids,
 * so the lookup never returns null.
 */
package ru.evtatix.tiff4kotlin.image.enums

enum class ExtraSamples(val id: Int) {
    UNSPECIFIED(0),
    ASSOCIATED_ALPHA(1),
    UNASSOCIATED_ALPHA(2);

    companion object {
        fun fromId(id: Int?): ExtraSamples {
            return entries.firstOrNull { it.id == id } ?: UNSPECIFIED
        }
    }
}
