/*
 * Reads a CR2 file's TIFF header, then walks up to eight chained IFDs, collecting the single-count
 * SHORT and LONG tag values of each. An IFD pointing at data that starts with FF D8 becomes a
 * candidate preview, and the largest candidate wins. The candidate uses tags 513/514, or strip
 * tags 273/279 in IFD0 only. The orientation from IFD0 is attached to the result. Any out-of-range
 * read or failed require throws, and runCatching turns that into null.
 */
package com.calnevan.shared

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Finds a large embedded JPEG preview in a Canon CR2 TIFF. */
object CanonRawPreview {

    fun read(source: File): Preview? = runCatching {
        RandomAccessFile(source, "r").use { file ->
            val header = ByteArray(16)
            file.readFully(header)
            // The first two bytes give the byte order; every later multi-byte read uses it.
            val order = when {
                header[0].toInt() == 'I'.code && header[1].toInt() == 'I'.code -> ByteOrder.LITTLE_ENDIAN
                header[0].toInt() == 'M'.code && header[1].toInt() == 'M'.code -> ByteOrder.BIG_ENDIAN
                else -> return null
            }
            val head = ByteBuffer.wrap(header).order(order)
            if (head.getShort(2).toInt() != 42 ||
                header[8].toInt() != 'C'.code ||
                header[9].toInt() != 'R'.code ||
                header[10].toInt() != 2
            ) return null

            // Offsets are unsigned 32-bit, so the sign bits are masked off.
            var offset = head.getInt(4).toLong() and 0xFFFF_FFFFL
            var orientation = 1
            var best: Preview? = null
            val visited = mutableSetOf<Long>()
            repeat(8) {
                // A zero next-offset ends the chain, and so does an offset that was already
                // visited, which stops loops; either way the best preview found so far is
                // returned.
                if (offset == 0L || !visited.add(offset)) return best
                val count = ByteBuffer.wrap(readBlock(file, offset, 2)).order(order).short.toInt() and 0xFFFF
                // The cap keeps the entry read at or below 12292 bytes.
                require(count <= 1024)
                val fields = ByteBuffer.wrap(readBlock(file, offset + 2, count * 12 + 4)).order(order)
                val values = mutableMapOf<Int, Long>()
                repeat(count) { i ->
                    val p = i * 12
                    val type = fields.getShort(p + 2).toInt() and 0xFFFF
                    // Only count-1 entries hold their value inline at bytes 8–11; a SHORT value
                    // sits in the first two of those bytes.
                    if (fields.getInt(p + 4) == 1) when (type) {
                        3 -> values[fields.getShort(p).toInt() and 0xFFFF] =
                            (fields.getShort(p + 8).toInt() and 0xFFFF).toLong()
                        4 -> values[fields.getShort(p).toInt() and 0xFFFF] =
                            fields.getInt(p + 8).toLong() and 0xFFFF_FFFFL
                    }
                }
                // mutableSetOf keeps insertion order, so visited.first() is the IFD0 offset.
                if (/* IFD0 */ offset == visited.first()) orientation = values[274]?.toInt()?.takeIf { it in 1..8 } ?: 1
                val start = values[513] ?: if (offset == visited.first()) values[273] else null
                val length = values[514] ?: if (offset == visited.first()) values[279] else null
                // The preview must be 4 bytes to 16 MiB, start past the header and end inside the
                // file.
                if (start != null &&
                    length != null &&
                    length in 4L..16L * 1024 * 1024 &&
                    start >= 8L &&
                    start <= file.length() - length
                ) {
                    // A missing compression tag counts as 2.
                    val compression = values[262] ?: 2L
                    if (compression != 32803L) {
                        val magic = readBlock(file, start, 2)
                        if (magic[0] == 0xFF.toByte() && magic[1] == 0xD8.toByte()) {
                            // Only a strictly longer JPEG replaces the current one, so on equal
                            // sizes the earlier IFD is kept.
                            if (length > (best?.jpeg?.size ?: 0)) {
                                best = Preview(
                                    jpeg = readBlock(file, start, length.toInt()),
                                    orientation = orientation,
                                )
                            }
                        }
                    }
                }
                // The next-IFD offset follows the last 12-byte entry.
                offset = fields.getInt(count * 12).toLong() and 0xFFFF_FFFFL
            }
            best
        }
    }.getOrNull()

    /**
     * Rejects reads before byte 8 or past the end of the file with an exception, which read turns
     * into null.
     */
    private fun readBlock(file: RandomAccessFile, offset: Long, length: Int): ByteArray {
        require(offset >= 8L && length >= 0 && offset <= file.length() - length)
        file.seek(offset)
        return ByteArray(length).also(file::readFully)
    }

    data class Preview(val jpeg: ByteArray, val orientation: Int)
}
