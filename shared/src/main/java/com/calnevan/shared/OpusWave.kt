/*
 * Decodes a single-stream mono or stereo Ogg Opus input into a 16-bit PCM WAV file at 48 kHz.
 * convert reads Ogg pages one at a time and checks each page's capture pattern, serial number,
 * sequence number, continuation flag and CRC. It joins lacing segments into whole packets: the
 * first must be OpusHead, the second OpusTags, and every later one is decoded, scaled by the
 * header gain, trimmed by pre-skip and appended. The end-of-stream page's granule position cuts
 * off the tail. Only then is the 44-byte placeholder overwritten with the real RIFF header.
 */
package com.calnevan.shared

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import io.github.jaredmdobson.concentus.OpusDecoder

// Converter streaming da Ogg Opus a WAV temporaneo senza dipendere da componenti Android.
object OpusWave {

    // Legge un intero little-endian senza segno di length byte a partire da position.
    private fun le(bytes: ByteArray, position: Int, length: Int): Long =
        (0 until length).fold(0L) { value, i ->
            value or ((bytes[position + i].toLong() and 0xFF) shl (8 * i))
        }

    // CRC-32 Ogg (polinomio 0x04C11DB7, non riflesso); i byte 22..25 del checksum contano come zero.
    private fun crc(bytes: ByteArray): Int {
        // The register starts at zero and is processed most significant bit first, with no final
        // XOR.
        var value = 0
        bytes.forEachIndexed { i, b ->
            value = value xor ((if (i in 22 until 26) 0 else b.toInt() and 0xFF) shl 24)
            repeat(8) {
                // A negative value means the top bit is set, so the polynomial is XORed in after
                // the shift.
                value = if (value < 0) (value shl 1) xor 0x04C11DB7 else value shl 1
            }
        }
        return value
    }

    // Converte un contenitore Ogg con un solo flusso Opus in un WAV PCM 48 kHz.

    @JvmStatic
    fun convert(input: InputStream, output: File) {
        // Any failure, including cancellation, takes the catch below, which removes the partial
        // file.
        try {
            input.buffered().use { source ->
                RandomAccessFile(output, "rw").use { wav ->
                    wav.setLength(0)
                    // Reserves the header area; the sizes are known only after the last page, so
                    // the header is written at the end.
                    wav.write(ByteArray(44))
                    var serialNumber: Long? = null
                    var sequence = 0L
                    // 0 expects OpusHead, 1 expects OpusTags, and 2 means audio packets follow.
                    var packetKind = 0
                    var channels = 0
                    var preSkip = 0L
                    // Counts down across packets until every pre-skip sample has been dropped from
                    // the output.
                    var pendingPreSkip = 0L
                    // Total decoded samples per channel, including the skipped ones; the final
                    // granule position is checked against it.
                    var emitted = 0L
                    var dataBytes = 0L
                    var endOfStream = false
                    var gain = 1.0
                    var decoder: OpusDecoder? = null
                    val packet = ByteArrayOutputStream()

                    while (!endOfStream) {
                        // Cancellation is checked once per page, so an interrupted thread stops at
                        // the next page boundary.
                        check(!Thread.currentThread().isInterrupted) { "Conversione annullata" }

                        val header = ByteArray(27)
                        // A clean EOF is only acceptable after the end-of-stream flag, and then
                        // the loop has already exited; hitting EOF here raises an error.
                        if (source.read().also { header[0] = it.toByte() } < 0) {
                            throw IllegalArgumentException("File Opus incompleto")
                        }
                        source.readFully(header, 1, 26)
                        require(header.decodeToString(0, 4) == "OggS" && header[4].toInt() == 0) {
                            "Contenitore Opus non valido"
                        }

                        val flags = header[5].toInt() and 0xFF
                        val pageSerialNumber = le(header, 14, 4)
                        val pageSequence = le(header, 18, 4)
                        if (serialNumber == null) {
                            // The first page must carry the beginning-of-stream flag (bit 2) and
                            // sequence 0, and it fixes the serial number for all later pages.
                            require((flags and 2) != 0 && pageSequence == 0L)
                            serialNumber = pageSerialNumber
                        }
                        // The post-increment makes the pages need sequence numbers 0, 1, 2 and so
                        // on with no gaps.
                        require(serialNumber == pageSerialNumber && pageSequence == sequence++) {
                            "Sequenza Opus non valida"
                        }
                        // Flag bit 1 marks a page that continues a packet, which must match
                        // whether bytes from the previous page are still pending.
                        require(((flags and 1) != 0) == (packet.size() > 0)) {
                            "Pacchetto Opus incompleto"
                        }

                        val segmentTable = ByteArray(header[26].toInt() and 0xFF)
                        source.readFully(segmentTable)
                        var bodySize = 0
                        segmentTable.forEach { bodySize += it.toInt() and 0xFF }
                        val body = ByteArray(bodySize)
                        source.readFully(body)

                        // The CRC covers the 27-byte header, the segment table and the body.
                        val expectedChecksum = crc(header + segmentTable + body).toLong() and 0xFFFFFFFFL
                        require(expectedChecksum == le(header, 22, 4)) { "File Opus danneggiato" }
                        val granulePosition = le(header, 6, 8)
                        var bodyOffset = 0

                        segmentTable.forEach { size8 ->
                            val size = size8.toInt() and 0xFF
                            // Limits memory used by a packet spread over many 255-byte segments.
                            require(packet.size() + size <= OPUS_PACKET_LIMIT) {
                                "Pacchetto Opus troppo grande"
                            }
                            packet.write(body, bodyOffset, size)
                            bodyOffset += size

                            // A lacing value below 255 ends the packet; for example, a 600-byte
                            // packet is laced as 255, 255, 90.
                            if (size != 0xFF) {
                                val oggPacket = packet.toByteArray()
                                packet.reset()

                                when (packetKind) {
                                    0 -> {
                                        // Byte 8 is the version and byte 18 is the channel mapping
                                        // family; only family 0, meaning mono or stereo, is
                                        // accepted.
                                        val validHead = oggPacket.size >= 19 &&
                                            oggPacket.decodeToString(0, 8) == "OpusHead" &&
                                            oggPacket[8].toInt() in 1..15
                                        require(validHead)
                                        channels = oggPacket[9].toInt() and 0xFF
                                        require(channels in 1..2 && oggPacket[18].toInt() == 0) {
                                            "Opus multicanale non supportato"
                                        }
                                        preSkip = le(oggPacket, 10, 2)
                                        pendingPreSkip = preSkip
                                        // Output gain is a signed Q7.8 value in dB; for example,
                                        // 0x0100 gives 1 dB, which is a linear factor of about
                                        // 1.122.
                                        val gainDb = le(oggPacket, 16, 2).toInt().toShort() / 256.0
                                        gain = Math.pow(10.0, gainDb / 20.0)
                                        decoder = OpusDecoder(OPUS_SAMPLE_RATE, channels)
                                        packetKind++
                                    }
                                    1 -> {
                                        val validTags = oggPacket.size >= 8 &&
                                            oggPacket.decodeToString(0, 8) == "OpusTags"
                                        require(validTags)
                                        packetKind++
                                    }
                                    else -> {
                                        // Sized for 5760 samples per channel, which is 120 ms at
                                        // 48 kHz, the longest duration one packet can decode to.
                                        val pcm = ShortArray(OPUS_FRAME_SAMPLES_PER_CHANNEL * channels)
                                        val decodedSamples = decoder!!.decode(
                                            oggPacket,
                                            0,
                                            oggPacket.size,
                                            pcm,
                                            0,
                                            OPUS_FRAME_SAMPLES_PER_CHANNEL,
                                            false,
                                        )
                                        require(decodedSamples > 0)
                                        // With a pre-skip of 312 and a first packet of 960
                                        // samples, 312 are dropped and 648 are written.
                                        val samplesToSkip = minOf(pendingPreSkip, decodedSamples.toLong()).toInt()
                                        pendingPreSkip -= samplesToSkip
                                        emitted += decodedSamples

                                        val pcmBytes = ByteArray((decodedSamples - samplesToSkip) * channels * 2)
                                        var outputOffset = 0
                                        // PCM is interleaved, so skipping per-channel samples
                                        // skips samplesToSkip times channels array entries.
                                        for (value in samplesToSkip * channels until decodedSamples * channels) {
                                            // Gain can push samples outside 16 bits, so they are
                                            // clamped before being written little-endian.
                                            val sample = (pcm[value] * gain).roundToInt().coerceIn(-32768, 32767)
                                            pcmBytes[outputOffset++] = sample.toByte()
                                            pcmBytes[outputOffset++] = (sample shr 8).toByte()
                                        }
                                        dataBytes += pcmBytes.size
                                        // The 1 GiB cap keeps 36 + dataBytes within the unsigned
                                        // 32-bit RIFF size fields.
                                        require(dataBytes <= WAV_DATA_LIMIT) {
                                            "Audio troppo lungo per la conversione temporanea"
                                        }
                                        wav.write(pcmBytes)
                                    }
                                }
                            }
                        }

                        if ((flags and 4) != 0) {
                            // The granule position counts samples including pre-skip, so it must
                            // lie between preSkip and the number of samples actually decoded.
                            val validEnd = packet.size() == 0 &&
                                packetKind == 2 &&
                                granulePosition >= preSkip &&
                                granulePosition <= emitted
                            require(validEnd) { "Fine Opus non valida" }
                            // A granule of 48312 with pre-skip 312 in stereo gives 48000 × 2 × 2 =
                            // 192000 bytes.
                            val trimmedDataBytes = (granulePosition - preSkip) * channels * 2
                            require(trimmedDataBytes <= dataBytes)
                            dataBytes = trimmedDataBytes
                            // Drops the decoded samples that lie beyond the end granule position.
                            wav.setLength(44 + dataBytes)
                            endOfStream = true
                        }
                    }

                    // Any byte after the end-of-stream page is treated as a further chained
                    // stream, which is rejected.
                    require(dataBytes > 0 && source.read() == -1) {
                        "Flussi Opus concatenati non supportati"
                    }
                    wav.seek(0)
                    wav.writeBytes("RIFF")
                    // The RIFF size counts everything after these first 8 bytes, which is the 36
                    // remaining header bytes plus the data.
                    wav.writeU32(36 + dataBytes)
                    wav.writeBytes("WAVEfmt ")
                    wav.writeU32(16)
                    wav.writeU16(1)
                    wav.writeU16(channels)
                    wav.writeU32(OPUS_SAMPLE_RATE.toLong())
                    // Byte rate is the sample rate times channels times 2 bytes per sample, and
                    // the block align below is channels times 2.
                    wav.writeU32((OPUS_SAMPLE_RATE * channels * 2).toLong())
                    wav.writeU16(channels * 2)
                    wav.writeU16(16)
                    wav.writeBytes("data")
                    wav.writeU32(dataBytes)
                }
            }
        } catch (error: Throwable) {
            // Deletes the partial output before rethrowing, so a failed call leaves no
            // half-written WAV behind.
            output.delete()
            throw error
        }
    }

    private const val OPUS_SAMPLE_RATE = 48_000
    private const val OPUS_FRAME_SAMPLES_PER_CHANNEL = 5_760
    private const val OPUS_PACKET_LIMIT = 1_048_576
    private const val WAV_DATA_LIMIT = 1L shl 30

    /**
     * A single read may return fewer bytes than asked for, so this keeps reading until the range
     * is filled or EOF raises EOFException.
     */
    private fun java.io.InputStream.readFully(buffer: ByteArray, offset: Int = 0, length: Int = buffer.size) {
        var read = offset
        while (read < offset + length) {
            val count = this.read(buffer, read, offset + length - read)
            if (count < 0) throw EOFException("File Opus troncato")
            read += count
        }
    }

    private fun RandomAccessFile.writeU16(value: Int) {
        // RandomAccessFile.write(Int) keeps only the low 8 bits, so each call writes one byte,
        // lowest first.
        write(value)
        write(value shr 8)
    }

    private fun RandomAccessFile.writeU32(value: Long) {
        // Writes bits 0–7, 8–15, 16–23 and 24–31 in that order, giving little-endian output.
        repeat(4) { write((value shr (8 * it)).toInt()) }
    }

}
