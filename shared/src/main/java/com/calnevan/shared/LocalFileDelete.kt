/*
 * Deletes a file or directory tree without following symbolic links, and refuses filesystem roots.
 * The tree is first walked in full under limits of 100,000 entries and depth 64, then removed. The
 * check callback can abort either phase by throwing.
 */
package com.calnevan.shared

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object LocalFileDelete {
    fun delete(source: Path, check: () -> Unit = {}) {
        require(!Files.isSymbolicLink(source))
        val root = source.toRealPath()
        require(root.parent != null) { "Cannot delete a filesystem root" }
        var count = 0
        fun validate(p: Path, depth: Int) {
            check(); require(++count <= 100_000 && depth <= 64); require(!Files.isSymbolicLink(p) && (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) || Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)))
            if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) Files.newDirectoryStream(p).use { values -> values.forEach { validate(it, depth + 1) } }
        }
        // Validate the whole tree before removing anything.
        validate(root, 0)
        // Children are removed before their directory because Files.delete fails on a non-empty
        // directory.
        fun remove(p: Path) { check(); require(!Files.isSymbolicLink(p)); if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) Files.newDirectoryStream(p).use { values -> values.forEach(::remove) }; check(); Files.delete(p) }
        remove(root)
    }
}
