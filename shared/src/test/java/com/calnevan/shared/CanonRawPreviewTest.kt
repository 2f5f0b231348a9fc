/*
 * Tests CanonRawPreview.read against a tiny CR2 built in memory, with an 8-byte strip in the first
 * IFD and a 16-byte JPEG in the second, plus a copy with its CR marker broken.
 */
package com.calnevan.shared

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class CanonRawPreviewTest {
    // Header, IFD0 at 16 (strip of 8 bytes at 88, orientation 6), IFD1 at 58 (JPEG of 16 bytes at 96).
    private fun cr2(): ByteArray {
        val bytes = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN)
        bytes.put("II".toByteArray()).putShort(42).putInt(16).put("CR".toByteArray()).put(2.toByte()).put(0.toByte()).putInt(0)
        fun entry(tag: Int, type: Int, value: Int) { bytes.putShort(tag.toShort()).putShort(type.toShort()).putInt(1).putInt(value) }
        // IFD0 has 3 entries of 12 bytes, so it spans 16 + 2 + 36 + 4 = 58, where its next-IFD
        // pointer sends IFD1. IFD1 has 2 entries, so it ends at 58 + 2 + 24 + 4 = 88, where the
        // strip starts.
        bytes.putShort(3); entry(273, 4, 88); entry(274, 3, 6); entry(279, 4, 8); bytes.putInt(58)
        bytes.putShort(2); entry(513, 4, 96); entry(514, 4, 16); bytes.putInt(0)
        bytes.put(0xFF.toByte()).put(0xD8.toByte()).position(96)
        bytes.put(0xFF.toByte()).put(0xD8.toByte()).put(ByteArray(14) { 7 })
        return bytes.array()
    }

    @Test
    fun readsTheLargestJpegWithIfd0Orientation(@TempDir dir: Path) {
        val raw = cr2()
        val preview = CanonRawPreview.read(File(dir.toFile(), "IMG_0001.CR2").also { it.writeBytes(raw) })!!
        // The expected bytes are the 16-byte block at 96, not the 8-byte strip at 88.
        assertContentEquals(raw.copyOfRange(96, 112), preview.jpeg)
        assertEquals(6, preview.orientation)
    }

    @Test
    fun fileThatIsNotACr2GivesNull(@TempDir dir: Path) {
        // Byte 8 is the 'C' of the CR marker, so the header still starts like a TIFF but no longer
        // reads as a CR2.
        val tiff = cr2().also { it[8] = 'X'.code.toByte() }
        assertNull(CanonRawPreview.read(File(dir.toFile(), "scan.tif").also { it.writeBytes(tiff) }))
    }
}
