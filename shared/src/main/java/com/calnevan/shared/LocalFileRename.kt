/*
 * Renames one file or folder within its own real parent directory. It checks the new name, refuses
 * symbolic links and roots, and runs a caller callback before the compare and before the move so
 * the caller can abort.
 */
package com.calnevan.shared

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** Validated single-name rename for local files and folders. */
object LocalFileRename {
    /**
     * For example, " a" fails because of its edge spaces, and "a/b" fails because of the
     * separator.
     */
    fun validName(name: String): Boolean =
        name.isNotBlank() && name == name.trim() && name !in setOf(".", "..") &&
            name.all { it != '/' && it != '\\' && it.code >= 32 }

    /** Throws when [name] is invalid, [source] is a symbolic link or a root, or the destination already exists. */
    fun rename(source: Path, name: String, check: () -> Unit = {}): Path {
        require(validName(name)) { "Inserisci un nome valido, senza separatori di percorso." }
        require(!Files.isSymbolicLink(source)) { "Non è possibile rinominare un collegamento simbolico." }
        // Resolves the path to its real form so the target lands in the actual parent directory.
        val original = source.toRealPath()
        val parent = requireNotNull(original.parent) { "Non puoi rinominare la radice." }
        val target = parent.resolve(name)
        check()
        // Renaming to the same name moves nothing.
        if (target == original) return original
        require(!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            "Esiste già un elemento con questo nome."
        }
        check()
        return Files.move(original, target)
    }
}
