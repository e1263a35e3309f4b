/*
 * Gathers the base, ours and theirs stages and the working-tree copy of one conflicted path as
 * text, plus a SHA-256 signature of the whole conflict state. conflictSources lists the unmerged
 * index entries and reads each regular-file blob through strictText. It resolves the working file
 * through safeWorkingPath and feeds the entry listing and the working file's kind, permissions,
 * size and bytes into one digest via length-prefixed frames. Content that is not small, NUL-free
 * UTF-8 regular-file text clears textSupported. editedLineEndings restores CRLF endings on edited
 * text.
 */
package obsavia.git

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest

/**
 * A missing stage or unreadable content is null, signature is lowercase hex SHA-256, and stages
 * keeps the raw NUL-separated ls-files output.
 */
data class ConflictSources(
    val path: String,
    val base: String?,
    val ours: String?,
    val theirs: String?,
    val working: String?,
    val signature: String,
    val textSupported: Boolean,
    val stages: String,
)

/**
 * Returns null for input over 1,048,576 bytes, for any NUL byte, or for invalid UTF-8, because the
 * strict decoder reports errors instead of substituting replacement characters.
 */
fun strictText(bytes: ByteArray): String? =
    if (bytes.size > 1_048_576 || bytes.contains(0)) null else runCatching { Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString() }.getOrNull()

fun safeWorkingPath(git: GitCli, name: String): Path {
    val root = git.workTree.canonicalFile.toPath()
    val relative = Path.of(name)
    // Rejecting .. and .git components, in any case, before resolving keeps the path inside the
    // worktree and out of the repository directory.
    require(!relative.isAbsolute && relative.none { it.toString() == ".." || it.toString().equals(".git", true) }) { "Invalid worktree path" }
    val path = root.resolve(relative).normalize()
    require(path != root && path.startsWith(root))
    var current = root
    // Walks each parent directory from the root downward so a symlinked directory cannot redirect
    // the path outside the worktree; the last component may itself be a link, which the caller
    // handles.
    root.relativize(path.parent).forEach { part ->
        current = current.resolve(part)
        check(!Files.isSymbolicLink(current)) { "Parent path is a symbolic link: $name" }
    }
    return path
}

fun GitCli.conflictSources(path: String): ConflictSources {
    val entries = read("ls-files", "--unmerged", "-z", "--", ":(literal)$path")
    val digest = MessageDigest.getInstance("SHA-256")
    digest.frame(entries.toByteArray())
    var supported = true
    // Each -z entry is mode, object id and stage separated by spaces, then a tab and the path; the
    // map is keyed by stage number, where 1 is base, 2 ours and 3 theirs.
    val versions = entries.split('\u0000').filter(String::isNotEmpty).associate { entry ->
        val metadata = entry.substringBefore('\t').split(' ')
        // Only regular-file modes are read, and their size is asked only then: a submodule's
        // object is a commit that need not exist here. Links and submodules count as unsupported.
        val text = if (metadata[0] in setOf("100644", "100755") && read("cat-file", "-s", metadata[1]).trim().toLong() <= 1_048_576) strictText(bytes("cat-file", "blob", metadata[1])) else null
        if (text == null) supported = false
        metadata[2].toInt() to text
    }
    val file = safeWorkingPath(this, path)
    val working = when {
        Files.isSymbolicLink(file) -> { supported = false; digest.frame("link".toByteArray()); digest.frame(Files.readSymbolicLink(file).toString().toByteArray()); null }
        !Files.exists(file, LinkOption.NOFOLLOW_LINKS) -> { digest.frame("missing".toByteArray()); null }
        Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) -> {
            digest.frame("file".toByteArray())
            // Permission names are sorted so their order is stable; without POSIX attributes an
            // empty string is framed instead.
            digest.frame(runCatching { Files.getPosixFilePermissions(file).sortedBy(PosixFilePermission::name).joinToString() }.getOrDefault("").toByteArray())
            val size = Files.size(file)
            digest.frame(size.toString().toByteArray())
            val content = ByteArrayOutputStream()
            var withinLimit = size <= 1_048_576
            Files.newInputStream(file).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    // Reading goes on past the limit so the digest still covers the whole file;
                    // only the kept copy stops, so a 2 MiB file is fully hashed but gives null
                    // text.
                    if (content.size() + read > 1_048_576) withinLimit = false
                    if (withinLimit) content.write(buffer, 0, read)
                }
            }
            val text = if (withinLimit) strictText(content.toByteArray()) else null
            if (text == null) supported = false
            text
        }
        else -> { supported = false; digest.frame("special".toByteArray()); null }
    }
    // Stages absent from the listing become null; for example, a path added on both sides has no
    // stage 1 and so a null base.
    return ConflictSources(path, versions[1], versions[2], versions[3], working, digest.digest().joinToString("") { "%02x".format(it) }, supported, entries)
}

/**
 * Converts to CRLF only when the original has CRLF and no bare LF: original a\r\nb\r\n turns x\ny
 * into x\r\ny, while a mixed or null original leaves the text unchanged.
 */
fun editedLineEndings(text: String, original: String?): String =
    if (original?.contains("\r\n") == true && '\n' !in original.replace("\r\n", "")) text.replace("\r\n", "\n").replace("\n", "\r\n") else text

// Length-prefixed update so adjacent fields cannot run into each other.
private fun MessageDigest.frame(bytes: ByteArray) { update(ByteBuffer.allocate(8).putLong(bytes.size.toLong()).array()); update(bytes) }
