/*
 * Copies a regular file or directory tree into a destination folder without following symbolic
 * links. The source is walked first to enforce limits of 100,000 entries and depth 64. It is then
 * copied into a hidden staging folder inside the destination and moved out under the first free
 * name. The check callback runs throughout and can abort by throwing; the staging folder is always
 * deleted afterwards.
 */
package com.calnevan.shared

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

object LocalFileCopy {
    fun copy(source: Path, destination: Path, check: () -> Unit = {}): Path {
        // Links are rejected before toRealPath, which would otherwise resolve them silently.
        require(!Files.isSymbolicLink(source) && !Files.isSymbolicLink(destination)) { "I collegamenti simbolici non possono essere copiati" }
        val src = source.toRealPath(); val dest = destination.toRealPath()
        require(Files.isDirectory(dest) && Files.isWritable(dest)) { "Cartella di destinazione non scrivibile" }
        // Prevents copying a directory into itself or a subfolder, where the walk would descend
        // into its own new copy.
        require(!(Files.isDirectory(src) && dest.startsWith(src))) { "Non puoi copiare una cartella dentro se stessa" }
        // Walk the whole tree first so limits and unsupported entries fail before anything is written.
        var count = 0; fun validate(p: Path, depth: Int) { check(); require(++count <= 100_000 && depth <= 64) { "Troppi elementi: scegli una cartella più piccola" }; require(!Files.isSymbolicLink(p) && (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))) { "Elemento non supportato: ${p.fileName}" }; if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) Files.newDirectoryStream(p).use { values -> values.filter { it.fileName.toString() != ".synch-rtc-partials" && !it.fileName.toString().startsWith(".synch-part-") }.forEach { validate(it, depth + 1) } } }
        validate(src, 0)
        // Copy into a hidden staging folder, then move the result into the destination under a free name.
        val stage = Files.createTempDirectory(dest, ".synch-part-copy-")
        val payload = stage.resolve(src.fileName.toString()); var copiedCount = 0
        // Limits and link checks repeat because the tree may change after validation. Size and
        // modification time are compared before and after each file copy to catch concurrent
        // writes. kotlin.check is qualified because the check parameter shadows it.
        fun perform(from: Path, to: Path, depth: Int) { check(); require(++copiedCount <= 100_000 && depth <= 64); require(!Files.isSymbolicLink(from)); if (Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) { Files.createDirectory(to); Files.newDirectoryStream(from).use { values -> values.filter { it.fileName.toString() != ".synch-rtc-partials" && !it.fileName.toString().startsWith(".synch-part-") }.forEach { perform(it, to.resolve(it.fileName.toString()), depth + 1) } } } else { require(Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS)); val before = Files.readAttributes(from, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS); Files.newInputStream(from, LinkOption.NOFOLLOW_LINKS).use { input -> Files.newOutputStream(to, StandardOpenOption.CREATE_NEW).use { output -> val buffer = ByteArray(64 * 1024); while (true) { check(); val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read) } } }; val after = Files.readAttributes(from, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS); kotlin.check(before.size() == after.size() && before.lastModifiedTime() == after.lastModifiedTime()) { "Il file è cambiato durante la copia. Riprova." } } }
        // Candidates are the original name, then numbered copies, with the number before the
        // extension for files. Example: report.pdf, then report - copia (1).pdf; a name starting
        // with a dot, such as .env, is not split.
        fun targetNames(): Sequence<String> { val name = src.fileName.toString(); if (Files.isDirectory(src)) return generateSequence(0) { it + 1 }.take(10_001).map { if (it == 0) name else "$name - copia ($it)" }; val dot = name.lastIndexOf('.'); val stem = if (dot > 0) name.substring(0, dot) else name; val ext = if (dot > 0) name.substring(dot) else ""; return generateSequence(0) { it + 1 }.take(10_001).map { if (it == 0) name else "$stem - copia ($it)$ext" } }
        // A taken name makes Files.move throw FileAlreadyExistsException, so the next candidate is
        // tried; after 10,001 candidates it fails.
        try { perform(src, payload, 0); for (targetName in targetNames()) { check(); try { return Files.move(payload, dest.resolve(targetName)) } catch (e: FileAlreadyExistsException) {} }; error("Troppi elementi con lo stesso nome") }
        finally { stage.toFile().deleteRecursively() }
    }
}
