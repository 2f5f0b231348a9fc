/*
 * Converts a bundled Ogg Opus resource to WAV with OpusWave.convert, then checks the 44-byte
 * header, the data length and that the samples are not silent. A corrupted copy must fail and
 * leave no file.
 */
package com.calnevan.shared

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.experimental.xor
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class OpusWaveTest {
    // tone.opus: opusenc of a 0.2 s stereo sox tone; pre-skip 312, final granule position 9912.
    private val opus = javaClass.getResourceAsStream("/tone.opus")!!.use { it.readBytes() }

    @Test
    fun convertsOggOpusToWave(@TempDir dir: Path) {
        val output = File(dir.toFile(), "nota.wav")
        OpusWave.convert(opus.inputStream(), output)
        val wav = output.readBytes()
        val fields = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", wav.decodeToString(0, 4))
        assertEquals("WAVE", wav.decodeToString(8, 12))
        assertEquals(2, fields.getShort(22).toInt())
        assertEquals(48_000, fields.getInt(24))
        // The data length is (9_912 - 312) = 9_600 frames × 2 channels × 2 bytes = 38_400; at
        // 48_000 Hz that is the 0.2 s tone.
        assertEquals((9_912 - 312) * 2 * 2, fields.getInt(40))
        assertEquals(44 + fields.getInt(40), wav.size)
        // At least one 16-bit sample must exceed 1_000 in magnitude, so an all-silent output
        // fails.
        assertTrue((44 until wav.size step 2).any { abs(fields.getShort(it).toInt()) > 1_000 })
    }

    @Test
    fun damagedFileFailsAndLeavesNoOutput(@TempDir dir: Path) {
        val output = File(dir.toFile(), "nota.wav")
        // Flipping the low bit of one byte near the end changes the data but keeps the length.
        val damaged = opus.copyOf().also { it[it.size - 10] = it[it.size - 10] xor 1 }
        val error = assertFailsWith<IllegalArgumentException> { OpusWave.convert(damaged.inputStream(), output) }
        assertEquals("File Opus danneggiato", error.message)
        assertFalse(output.exists())
    }
}
