/*
 * Checks LocalFileDelete.delete on a small album/viaggio/foto.txt tree: it removes the whole tree,
 * refuses a symbolic link, and removes nothing when its check callback throws.
 */
package com.calnevan.shared

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LocalFileDeleteTest {
    private fun tree(dir: Path): Path =
        Files.createDirectories(dir.resolve("album/viaggio")).resolve("foto.txt").also { it.writeText("ciao") }

    @Test
    fun deletesATree(@TempDir dir: Path) {
        tree(dir)
        LocalFileDelete.delete(dir.resolve("album"))
        assertFalse(dir.resolve("album").exists())
        // Only the named folder goes; its parent, the temporary directory, survives.
        assertTrue(dir.exists())
    }

    @Test
    fun refusesLinksAndDeletesNothingWhenTheWalkIsAborted(@TempDir dir: Path) {
        val photo = tree(dir)
        val link = Files.createSymbolicLink(dir.resolve("link"), dir.resolve("album"))
        assertFailsWith<IllegalArgumentException> { LocalFileDelete.delete(link) }
        var calls = 0
        // The callback passes on its first two calls and throws on the third, and foto.txt must
        // still exist afterwards.
        assertFailsWith<IllegalStateException> { LocalFileDelete.delete(dir.resolve("album")) { check(++calls < 3) } }
        assertTrue(photo.exists())
    }
}
