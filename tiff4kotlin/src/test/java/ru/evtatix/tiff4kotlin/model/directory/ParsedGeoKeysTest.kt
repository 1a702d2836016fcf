/*
 * Tests ParsedGeoKeys on hand-built GeoKeyDirectory arrays. Each array has a four-int header whose
 * last value is the key count, then four ints per key. Those give the key's id, where its value
 * lives (0 inline, 34736 in the doubles, 34737 in the ASCII text), a count, and an inline value or
 * offset. The cases read each kind of key, directories that are cut short, and offsets past the
 * params.
 */
package ru.evtatix.tiff4kotlin.model.directory

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.evtatix.tiff4kotlin.coordinates.enums.GeoKey

class ParsedGeoKeysTest {

    private val header = intArrayOf(1, 1, 0, 4)
    private val modelType = intArrayOf(GeoKey.GT_MODEL_TYPE.id, 0, 1, 2)
    private val semiMajorAxis = intArrayOf(GeoKey.GEOG_SEMI_MAJOR_AXIS.id, 34736, 1, 0)
    /**
     * Two doubles starting at index 1, that is 52.5 and 55.0.
     */
    private val parallels = intArrayOf(GeoKey.PROJ_STD_PARALLEL_1.id, 34736, 2, 1)
    /**
     * Seven characters from offset 0 of "WGS 84|"; the value read drops the closing '|'.
     */
    private val citation = intArrayOf(GeoKey.GT_CITATION.id, 34737, 7, 0)
    private val doubles = doubleArrayOf(6378137.0, 52.5, 55.0)

    @Test
    fun readsInlineDoubleArrayAndAsciiKeys() {
        val keys = ParsedGeoKeys(header + modelType + semiMajorAxis + parallels + citation, doubles, "WGS 84|")

        assertFalse(keys.isEmpty)
        assertEquals(2, keys.getShortValue(GeoKey.GT_MODEL_TYPE))
        assertEquals(2.0, keys.getDoubleValue(GeoKey.GT_MODEL_TYPE)!!, 0.0)
        assertEquals(6378137.0, keys.getDoubleValue(GeoKey.GEOG_SEMI_MAJOR_AXIS)!!, 0.0)
        assertArrayEquals(doubleArrayOf(52.5, 55.0), keys.getDoubleArray(GeoKey.PROJ_STD_PARALLEL_1), 0.0)
        assertEquals("WGS 84", keys.getAsciiValue(GeoKey.GT_CITATION))
        // A key stored in a params tag has no inline short; an absent key has no value at all.
        assertNull(keys.getShortValue(GeoKey.GEOG_SEMI_MAJOR_AXIS))
        assertNull(keys.getAsciiValue(GeoKey.PROJECTION))
    }

    @Test
    fun truncatedDirectoriesKeepOnlyWholeKeys() {
        // Three ints are not even a whole header, so no keys are read.
        assertTrue(ParsedGeoKeys(intArrayOf(1, 1, 0), doubles).isEmpty)
        // The header claims three keys, but only one whole key and part of another follow.
        val overstated = ParsedGeoKeys(intArrayOf(1, 1, 0, 3) + modelType + semiMajorAxis.copyOf(3), doubles)
        assertEquals(2, overstated.getShortValue(GeoKey.GT_MODEL_TYPE))
        assertNull(overstated.getDoubleValue(GeoKey.GEOG_SEMI_MAJOR_AXIS))
    }

    @Test
    fun offsetsPastTheParamsGiveNoValue() {
        // Offset 3 lies past the end of the three doubles. Three doubles from index 1 also need
        // index 3, and 8 characters overrun the 7-character text.
        val farDouble = intArrayOf(GeoKey.GEOG_SEMI_MAJOR_AXIS.id, 34736, 1, 3)
        val farArray = intArrayOf(GeoKey.PROJ_STD_PARALLEL_1.id, 34736, 3, 1)
        val farAscii = intArrayOf(GeoKey.GT_CITATION.id, 34737, 8, 0)
        val keys = ParsedGeoKeys(intArrayOf(1, 1, 0, 3) + farDouble + farArray + farAscii, doubles, "WGS 84|")

        assertNull(keys.getDoubleValue(GeoKey.GEOG_SEMI_MAJOR_AXIS))
        assertNull(keys.getDoubleArray(GeoKey.PROJ_STD_PARALLEL_1))
        assertNull(keys.getAsciiValue(GeoKey.GT_CITATION))
    }
}
