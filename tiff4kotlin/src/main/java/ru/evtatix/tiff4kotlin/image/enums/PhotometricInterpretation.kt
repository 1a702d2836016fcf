package ru.evtatix.tiff4kotlin.image.enums

/**
 * TIFF PhotometricInterpretation - defines the meaning of pixel-level value.
 */
enum class PhotometricInterpretation(val id: Int) {
    WHITE_IS_ZERO(0),
    BLACK_IS_ZERO(1),
    RGB(2),
    PALETTE(3),
    /**
     * Ids 4 and 5 have no entry, so fromId returns null for them.
     */
    YCBCR(6);

    companion object {
        fun fromId(id: Int?): PhotometricInterpretation? {
            return entries.firstOrNull { it.id == id }
        }
    }
}
