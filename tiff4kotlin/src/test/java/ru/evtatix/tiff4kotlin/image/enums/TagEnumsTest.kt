/*
 * Checks each tag enum's fromId: known ids map to their constants, and unknown or null ids give
 * null.
 */
package ru.evtatix.tiff4kotlin.image.enums

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TagEnumsTest {

    @Test
    fun fromIdMapsTagValuesAndOnlyExtraSamplesFallsBack() {
        assertEquals(Compression.ADOBE_DEFLATE, Compression.fromId(32946))
        assertNull(Compression.fromId(2))
        assertEquals(PhotometricInterpretation.YCBCR, PhotometricInterpretation.fromId(6))
        assertNull(PhotometricInterpretation.fromId(4))
        assertEquals(Predictor.HORIZONTAL, Predictor.fromId(2))
        assertNull(Predictor.fromId(null))
        assertEquals(SampleFormat.FLOAT, SampleFormat.fromId(3))
        assertNull(SampleFormat.fromId(4))
        assertEquals(ExtraSamples.UNASSOCIATED_ALPHA, ExtraSamples.fromId(2))
        // ExtraSamples alone falls back: an unknown id, and a missing one, give UNSPECIFIED rather
        // than null.
        assertEquals(ExtraSamples.UNSPECIFIED, ExtraSamples.fromId(9))
        assertEquals(ExtraSamples.UNSPECIFIED, ExtraSamples.fromId(null))
    }
}
