/*
 * Builds a line-selectable view of one file's diff and turns a chosen subset of its added and
 * removed lines into a patch that changes only the index. patchDocument reads the index entry and
 * blob plus the working bytes, runs git diff, and parses the output into DiffLines; it records a
 * reason whenever partial staging is not supported for the file. applySelection reloads the
 * document and compares signatures so that a selection made on a stale diff is refused, then has
 * PatchDocument.patch rebuild the content and pipes the patch to git apply --cached. Positions in
 * lines are the shared currency between changes, hunk and patch's selected set.
 */
package obsavia.git

import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind.ADDED
import obsavia.logic.DiffLineKind.CONTEXT
import obsavia.logic.DiffLineKind.HEADER
import obsavia.logic.DiffLineKind.HUNK
import obsavia.logic.DiffLineKind.REMOVED
import obsavia.logic.DiffSources
import obsavia.logic.DiffLineKind
import obsavia.logic.modeChange
import obsavia.logic.parseDiffLines
import obsavia.logic.source
import obsavia.ui.t
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.EditList
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

/**
 * base holds the index blob bytes, which is the old side of an unstaged diff and the new side of a
 * staged one; exists records whether the path had an index entry, and signature fingerprints every
 * input the document was built from.
 */
data class PatchDocument(val file: WorkingFile, val staged: Boolean,
    val raw: String, val lines: List<DiffLine>,
    val base: ByteArray, val exists: Boolean,
    val destinationExists: Boolean, val mode: String,
    val signature: String, val unavailable: String?,
    val sources: DiffSources? = null) {
    /**
     * Positions of ADDED and REMOVED lines; patch accepts only these as selected.
     */
    val changes = lines.indices.filter {
        lines[it].kind == ADDED || lines[it].kind == REMOVED }.toSet()

    /**
     * Given the position of a HUNK line, collects the change positions up to the next HUNK line or
     * the end; for example, with HUNK lines at 3 and 9 it returns the changes among 4..8.
     */
    fun hunk(index: Int): Set<Int> {
        val end = (index + 1 until lines.size).firstOrNull {
            lines[it].kind == HUNK } ?: lines.size
        return (index + 1 until end).filter(changes::contains).toSet()
    }

    // Rebuilds base with only the selected changes applied and returns the
    // git patch from base to that result.
    fun patch(selected: Set<Int>): ByteArray {
        unavailable?.let { error(it) }
        // The selection must be non-empty and must contain only positions of changes.
        require(selected.isNotEmpty() &&
            selected.all(changes::contains))
        val original = rawLines(String(base))
        // cursor is the next base line not yet copied; hunk stays false until the first header, so
        // the file header lines above it are ignored.
        val output = mutableListOf<String>(); var cursor = 0; var hunk = false
        lines.forEachIndexed { index, line ->
            if (line.kind == HUNK) {
                val header = hunkPattern.find(line.text) ?:
                    error("Malformed hunk")
                // Base is the old side for unstaged diffs (groups 1 and 2) and the new side for
                // staged ones (groups 3 and 4).
                val part = if (staged) 3 else 1
                // An omitted count means one line, so the count defaults to 1.
                val count = header.groupValues[part + 1].toIntOrNull() ?: 1
                // Converts the start to zero-based; with a count of 0 the header names the line
                // before the insertion point, so it is kept as is. "@@ -5,3 +5,4 @@" unstaged
                // gives 4; "@@ -0,0 +1,2 @@" staged gives 0.
                val start = header.groupValues[part].toInt() -
                    if (count == 0) 0 else 1
                // Hunks must move forward through base and stay inside it; otherwise the document
                // no longer fits the bytes.
                check(start >= cursor && start <= original.size)
                output += original.subList(cursor, start); cursor = start; hunk = true
                return@forEachIndexed
            }
            // Skips everything before the first hunk, header lines, empty lines and "\ No newline"
            // markers.
            if (!hunk || line.kind == HEADER || line.text.isEmpty() ||
                line.text.startsWith('\\')) return@forEachIndexed
            // For a staged diff base is the new side, so additions and removals swap
            val kind = if (!staged) line.kind else when (line.kind) {
                ADDED -> REMOVED; REMOVED -> ADDED; else -> line.kind
            }
            // Drops the one-character prefix and adds the newline back unless a no-newline marker
            // follows, so the text matches the entries rawLines produces.
            val text = line.text.drop(1) +
                if (lines.getOrNull(index + 1)?.text
                        ?.startsWith("\\ No newline") == true) "" else "\n"
            when (kind) {
                // A selected addition is inserted; an unselected one is left out because base does
                // not have it.
                ADDED -> if (index in selected) output += text
                // An unselected removal keeps the base line, a selected one drops it; the cursor
                // moves past it in both cases.
                REMOVED -> {
                    check(original.getOrNull(cursor) == text) {
                        "Patch source no longer matches index" }
                    if (index !in selected) output += original[cursor]
                    cursor++
                }
                CONTEXT -> {
                    check(original.getOrNull(cursor) == text) {
                        "Patch context no longer matches index" }
                    output += original[cursor++]
                }
                else -> Unit
            }
        }
        output += original.drop(cursor)
        // Only the last line may lack a newline. Replacing "x" without a newline by "x\n" and
        // "y\n" and selecting only the "y" addition would leave "x" mid-file without one, so this
        // check fails.
        check(output.dropLast(1).all { it.endsWith('\n') }) {
            t( "Select the adjacent end-of-file " +
                "change as well, or select the whole hunk.",
                "\u8bf7\u540c\u65f6\u9009\u62e9\u76f8\u90bb\u7684\u6587\u4ef6\u672b\u5c3e\u6362\u884c\u6539\u52a8\uff0c" +
                    "\u6216\u9009\u62e9\u6574\u4e2a hunk\u3002")
        }
        val desired = output.joinToString("").toByteArray()
        // An empty result tells applySelection there is nothing to apply.
        if (base.contentEquals(desired)) return ByteArray(0)
        // The patch deletes the file only when the destination side lacks it, every change is
        // selected and nothing is left.
        val delete = !destinationExists && selected == changes &&
            desired.isEmpty()
        // The new content is diffed against base again, so the emitted hunks come from the rebuilt
        // bytes rather than from the original diff text.
        val first = RawText(base); val second = RawText(desired)
        val edits: EditList = HistogramDiff().diff(
            RawTextComparator.DEFAULT, first, second)
        val patch = ByteArrayOutputStream()
        patch.write(buildString {
            val left = quotePatchPath("a/${file.path}")
            val right = quotePatchPath("b/${file.path}")
            append("diff --git $left $right\n")
            // A missing index entry makes this a new-file patch with an old side of /dev/null.
            if (!exists) append("new file mode $mode\n") else
                if (delete) append("deleted file mode $mode\n")
            append("--- ${if (exists) left else "/dev/null"}\n")
            append("+++ ${if (delete) "/dev/null" else right}\n")
        }.toByteArray())
        // The git header above is written by hand; DiffFormatter only appends the hunks.
        DiffFormatter(patch).use { it.format(edits, first, second) }
        return patch.toByteArray()
    }
}

/**
 * Groups 1 and 2 are the old start and optional count, groups 3 and 4 the new start and optional
 * count.
 */
internal val hunkPattern = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@""")

/**
 * Splits text into lines that keep their newline; "a\nb" gives ["a\n", "b"], "a\n" gives ["a\n"]
 * and empty text gives an empty list.
 */
internal fun rawLines(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val parts = text.split('\n')
    return parts.dropLast(1).map { "$it\n" } + listOfNotNull(parts.last().takeIf(String::isNotEmpty))
}

/**
 * Always wraps the path in quotes and escapes each UTF-8 byte outside printable ASCII as three
 * octal digits, so a byte 0xC3 becomes \303; quotes and backslashes get a backslash.
 */
internal fun quotePatchPath(path: String): String = buildString {
    append('"')
    path.toByteArray(Charsets.UTF_8).forEach { byte ->
        when (val character = byte.toInt() and 0xff) {
            '"'.code, '\\'.code -> append('\\').append(character.toChar())
            in 32..126 -> append(character.toChar())
            else -> append('\\').append(character.toString(8).padStart(3, '0'))
        }
    }
    append('"')
}

// Each part is prefixed with its length so that different splits never hash alike.
private fun digestParts(parts: List<ByteArray>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(part.size.toLong()).array())
        digest.update(part)
    }
    // Returns lowercase hex, two characters per digest byte.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

// Hash of the index file together with any split-index shared files.
fun GitCli.indexStamp(): String {
    // Shared index files are sorted by name so that the hash does not depend on directory listing
    // order; a missing file contributes its name and empty content.
    val files = listOf(ownDirectory.resolve("index")) +
        ownDirectory.listFiles().orEmpty().filter { it.name.startsWith("sharedindex.") }.sortedBy(File::getName)
    val parts = ArrayList<ByteArray>()
    files.forEach { file ->
        parts += file.name.toByteArray(Charsets.UTF_8)
        parts += if (file.exists()) Files.readAllBytes(file.toPath()) else ByteArray(0)
    }
    return digestParts(parts)
}

fun GitCli.patchDocument(file: WorkingFile, staged: Boolean): PatchDocument {
    val path = safeWorkingPath(this, file.path)
    // The first NUL-separated record of ls-files --stage, of the form "mode blob stage<TAB>path",
    // or null when the path has no index entry.
    val entry = read("ls-files", "--stage", "-z", "--", ":(literal)${file.path}").split('\u0000').firstOrNull(String::isNotEmpty)
    val prefix = entry?.substringBefore('\t')?.split(' ')
    val baseMode = prefix?.first()
    // Without an index entry the mode follows the working file's executable bit.
    var mode = baseMode ?: if (Files.isExecutable(path)) "100755" else "100644"
    val maximum = 1_048_576L
    if (staged) {
        // A failing cat-file, such as when HEAD lacks the path, skips this size check.
        val oldSize = raw(listOf("cat-file", "-s", "HEAD:${file.path}"))
        if (oldSize.exitCode == 0 && oldSize.text.trim().toLong() > maximum) {
            return patchDocumentUnavailable(file, staged, prefix, mode, entry, t("Old version exceeds 1 MiB; use whole-file staging", "旧版本超过 1 MiB，请整文件暂存"))
        }
    }
    val tooBig = prefix?.getOrNull(1)?.let { read("cat-file", "-s", it).trim().toLong() > maximum } == true
    // Working size is checked only for a regular file that is not a symbolic link.
    if (!tooBig && (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) <= maximum)) {
        if (!Files.isSymbolicLink(path) && mode in setOf("100644", "100755")) {
            val base = prefix?.getOrNull(1)?.let { bytes("cat-file", "blob", it) } ?: ByteArray(0)
            val working = if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.readAllBytes(path) else ByteArray(0)
            if (strictText(base) != null && strictText(working) != null) {
                val command = listOf("diff", "--no-color", "--no-ext-diff", "--no-textconv", "--full-index", "--no-renames", "--binary") +
                    when {
                        // --no-index compares against /dev/null and exits with 1 when the file has
                        // content, which the next check allows.
                        file.untracked -> listOf("--no-index", "--", "/dev/null", file.path)
                        staged -> listOf("--cached", "--", ":(literal)${file.path}")
                        else -> listOf("--", ":(literal)${file.path}")
                    }
                val diff = raw(command)
                if (diff.uncertain || (diff.exitCode != 0 && !(file.untracked && diff.exitCode == 1))) throw IllegalStateException(diff.output)
                val text = strictText(diff.stdout) ?: return patchDocumentUnavailable(file, staged, prefix, mode, entry, t("Patch contains non-UTF-8 or exceeds 1 MiB; use whole-file staging", "补丁含非 UTF-8 内容或超过 1 MiB，请整文件暂存"))
                // With no index entry the mode is taken from the diff's new or deleted file mode
                // line.
                if (baseMode == null) {
                    Regex("""(?m)^(?:deleted|new) file mode (\d+)$""").find(text)?.let { mode = it.groupValues[1] }
                }
                val lines = parseDiffLines(text)
                // check-attr -z emits path, attribute and value triples; these become an
                // attribute-to-value map.
                val attrs = read("check-attr", "-z", "filter", "working-tree-encoding", "text", "eol", "--", file.path)
                    .split('\u0000').chunked(3).filter { it.size == 3 }.associate { it[1] to it[2] }
                // The first matching reason wins; the document is still built with it, so the diff
                // can be shown while patch refuses to run.
                val unsupported = when {
                    file.conflicted -> t("Resolve conflicts first", "请先解决冲突")
                    file.oldPath != null -> t("Use whole-file staging for renames", "重命名请使用整文件暂存")
                    mode !in setOf("100644", "100755") || Files.isSymbolicLink(path) -> t("Use whole-file staging for symbolic links", "符号链接请使用整文件暂存")
                    modeChange(lines) != null -> t("Use whole-file staging for permission changes", "权限变化请使用整文件暂存")
                    strictText(base) == null || strictText(working) == null || text.contains("GIT binary patch") -> t("Binary, non-UTF-8 or large file: use whole-file staging", "二进制、非 UTF-8 或大文件：请整文件暂存")
                    listOf("filter", "working-tree-encoding").any { attrs[it] !in setOf(null, "unspecified", "unset") } -> t("Custom conversion: use whole-file staging", "自定义内容转换：请整文件暂存")
                    file.untracked && (config("core.autocrlf") in setOf("true", "input") || attrs["text"] !in setOf("unspecified", "unset", null) || attrs["eol"] !in setOf("unspecified", "unset", null)) ->
                        t("New file with line-ending conversion: stage the file first, then partially unstage", "新文件启用了换行转换：请先整文件暂存，再部分取消暂存")
                    lines.none { it.kind == DiffLineKind.HUNK } -> t("No selectable text changes; use whole-file staging", "没有可选择的文本改动，请整文件暂存")
                    else -> null
                }
                // Any change to the index entry, diff output, base, working bytes, mode or
                // attributes changes the signature, which applySelection compares before applying.
                val stamp = digestParts(listOf((entry ?: "").toByteArray(Charsets.UTF_8), diff.stdout, base, working, mode.toByteArray(Charsets.UTF_8), attrs.toString().toByteArray(Charsets.UTF_8)))
                // The old blob id comes from the first "index" line, which --full-index makes 40
                // hex digits long.
                val oldBlob = Regex("""(?m)^index ([0-9a-f]{40})\.\.""").find(text)?.groupValues?.get(1)
                // Old-side bytes: base for unstaged diffs, the HEAD blob for staged ones, empty
                // when the id is all zeros, and null when unknown or over the limit.
                val oldBytes = when {
                    !staged -> base
                    oldBlob == null -> null
                    oldBlob.all { it == '0' } -> ByteArray(0)
                    read("cat-file", "-s", oldBlob).trim().toLong() > maximum -> null
                    else -> bytes("cat-file", "blob", oldBlob)
                }
                val sources = DiffSources(source(file.oldPath ?: file.path, oldBytes), source(file.path, if (staged) base else working))
                // Reading the working file again catches an edit made while the document was being
                // built.
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !working.contentEquals(Files.readAllBytes(path))) throw IllegalStateException("Worktree changed while loading patch")
                // The destination exists for a staged diff unless the diff creates the file, and
                // for an unstaged one when the path exists without following links.
                return PatchDocument(file, staged, text, lines, base, prefix != null, staged && text.lineSequence().none { it.startsWith("new file mode ") } || !staged && Files.exists(path, LinkOption.NOFOLLOW_LINKS), mode, stamp, unsupported, sources)
            }
            return patchDocumentUnavailable(file, staged, prefix, mode, entry, t("Binary or non-UTF-8 file: use whole-file staging", "二进制或非 UTF-8 文件：请整文件暂存"))
        }
        return patchDocumentUnavailable(file, staged, prefix, mode, entry, t("Use whole-file staging for symbolic links", "符号链接请使用整文件暂存"))
    }
    return patchDocumentUnavailable(file, staged, prefix, mode, entry, t("File exceeds 1 MiB; use whole-file staging", "文件超过 1 MiB，请整文件暂存"))
}

/**
 * Runs as an INDEX operation under coordinator; it rebuilds the document first so a selection made
 * against an older diff is rejected before anything is written.
 */
fun GitCli.applySelection(document: PatchDocument, selected: Set<Int>): GitResult = coordinator.execute(OperationRequest(OperationKind.INDEX, listOf(if (document.staged) "partial-unstage" else "partial-stage", document.file.path))) {
    if (document.signature != patchDocument(document.file, document.staged).signature) throw IllegalStateException(t("Diff changed. Reload and select again.", "Diff 已改变，请重新加载并选择。"))
    val patch = document.patch(selected)
    // An empty patch ends the operation without running git.
    if (patch.isEmpty()) return@execute GitResult(null, "")
    // The patch is passed to git apply --cached on standard input; a failing result is returned
    // unchanged, a successful one is replaced by a message.
    raw(listOf("apply", "--cached", "--whitespace=nowarn", "-"), patch, teach = true).result().let {
        if (it.ok) {
            GitResult(null, t("Selected changes updated in index; working files unchanged", "已更新选中改动的暂存状态，工作区文件保持不变"))
        } else {
            it
        }
    }
}

/**
 * Creates a document with no lines and empty base whose signature hashes only the reason and the
 * index entry, so patch always fails with the reason.
 */
private fun patchDocumentUnavailable(file: WorkingFile, staged: Boolean, prefix: List<String>?, mode: String, entry: String?, reason: String) =
    PatchDocument(file, staged, "", emptyList(), ByteArray(0), prefix != null, true, mode, digestParts(listOf(reason.toByteArray(Charsets.UTF_8), (entry ?: "").toByteArray(Charsets.UTF_8))), reason)
