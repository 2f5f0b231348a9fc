/*
 * Tests LocalFileRename.rename within one folder: a plain rename moves the content, while a name
 * with a path separator or a name already taken is refused.
 */
package com.calnevan.shared

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class LocalFileRenameTest {
    @Test
    fun renamesAFile(@TempDir dir: Path) {
        val file = dir.resolve("a.txt").also { it.writeText("ciao") }
        val renamed = LocalFileRename.rename(file, "b.txt")
        assertEquals("ciao", renamed.readText())
        // The old path no longer exists, so the file was moved, not copied.
        assertFalse(file.exists())
    }

    @Test
    fun refusesBadNamesAndTakenTargetsButAcceptsTheSameName(@TempDir dir: Path) {
        val file = dir.resolve("a.txt").also { it.writeText("a") }
        dir.resolve("b.txt").writeText("b")
        assertFailsWith<IllegalArgumentException> { LocalFileRename.rename(file, "x/y.txt") }
        assertFailsWith<IllegalArgumentException> { LocalFileRename.rename(file, "b.txt") }
        // Renaming to the current name is accepted: it returns the file's resolved real path and
        // leaves its content untouched.
        assertEquals(file.toRealPath(), LocalFileRename.rename(file, "a.txt"))
        assertEquals("a", file.readText())
    }
}
