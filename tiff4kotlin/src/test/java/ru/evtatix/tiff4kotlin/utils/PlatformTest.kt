/*
 * Round-trips a small file and a zlib stream through the platform helpers, then checks the
 * reported OS type.
 */
package ru.evtatix.tiff4kotlin.utils

import java.util.zip.Deflater
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PlatformTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun readsFilesAndInflatesUpToTheExpectedSize() {
        val file = folder.newFile("strip.bin").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        assertArrayEquals(byteArrayOf(7, 8, 9), readFileBytes(file.path))

        val raw = ByteArray(100) { it.toByte() }
        val zlib = ByteArray(200)
        // After finish, one deflate into 200 bytes holds the whole stream; end frees the deflater.
        val zlibSize = Deflater().run { setInput(raw); finish(); deflate(zlib).also { end() } }
        val compressed = zlib.copyOf(zlibSize)
        assertArrayEquals(raw.copyOf(40), inflateBytes(compressed, 40))
        // A 150-byte limit must still give exactly 100 bytes, not padding.
        assertArrayEquals(raw, inflateBytes(compressed, 150))

        collectGarbage()
        assertEquals(OsType.Android, getOsType())
    }
}
