package ru.evtatix.tiff4kotlin.image.enums

/**
 * TIFF SampleFormat - defines the numeric interpretation of pixel sample bytes.
 * Values match the TIFF specification (tag 339).
 */
enum class SampleFormat(val id: Int) {
    UINT(1),
    INT(2),
    FLOAT(3);

    companion object {
        /**
         * A null id and an unlisted value both give null, not a default.
         */
        fun fromId(id: Int?): SampleFormat? {
            return entries.firstOrNull { it.id == id }
        }
    }
}
