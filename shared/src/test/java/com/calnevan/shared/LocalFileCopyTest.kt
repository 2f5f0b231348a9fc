/*
 * Runs LocalFileCopy.copy on real files in a JUnit temporary folder. The tests cover copying a
 * folder tree and a file, numbering a repeated name, and refusing a copy into the source itself, a
 * symbolic-link source and a copy whose check callback throws.
 */
package com.calnevan.shared

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class LocalFileCopyTest {
    @Test
    fun copiesTreesAndNumbersRepeatedNames(@TempDir dir: Path) {
        Files.createDirectories(dir.resolve("album/viaggio")).resolve("foto.txt").writeText("ciao")
        val file = dir.resolve("report.pdf").also { it.writeText("pdf") }
        val dest = Files.createDirectory(dir.resolve("dest"))
        val album = LocalFileCopy.copy(dir.resolve("album"), dest)
        assertEquals("ciao", album.resolve("viaggio/foto.txt").readText())
        LocalFileCopy.copy(file, dest)
        // The first copy of report.pdf took the plain name, so the second gets the " - copia (1)"
        // suffix before the extension; copy returns the path it wrote.
        assertEquals("report - copia (1).pdf", LocalFileCopy.copy(file, dest).name)
        assertEquals(setOf("album", "report.pdf", "report - copia (1).pdf"), dest.listDirectoryEntries().map { it.name }.toSet())
    }

    @Test
    fun refusesSelfCopiesLinksAndAbortedChecks(@TempDir dir: Path) {
        val album = Files.createDirectories(dir.resolve("album/viaggio")).parent
        assertFailsWith<IllegalArgumentException> { LocalFileCopy.copy(album, album.resolve("viaggio")) }
        val link = Files.createSymbolicLink(dir.resolve("link"), album)
        assertFailsWith<IllegalArgumentException> { LocalFileCopy.copy(link, dir) }
        val dest = Files.createDirectory(dir.resolve("dest"))
        var calls = 0
        // The third call comes after the walk, once the staging folder exists.
        assertFailsWith<IllegalStateException> { LocalFileCopy.copy(album, dest) { check(++calls < 3) } }
        // The callback's IllegalStateException reaches the caller unchanged, and dest has no
        // entries afterwards, so nothing partial is left behind.
        assertEquals(emptyList(), dest.listDirectoryEntries())
    }
}
