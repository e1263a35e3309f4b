package obsavia.git

import obsavia.logic.DiffLine
import obsavia.logic.DiffLineKind.ADDED
import obsavia.logic.DiffLineKind.CONTEXT
import obsavia.logic.DiffLineKind.HEADER
import obsavia.logic.DiffLineKind.HUNK
import obsavia.logic.DiffLineKind.REMOVED
import obsavia.logic.DiffSources
import obsavia.ui.t
import java.io.ByteArrayOutputStream
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.EditList
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

data class PatchDocument(val file: WorkingFile, val staged: Boolean,
    val raw: String, val lines: List<DiffLine>,
    val base: ByteArray, val exists: Boolean,
    val destinationExists: Boolean, val mode: String,
    val signature: String, val unavailable: String?,
    val sources: DiffSources? = null) {
    /**
     * Indices into lines of added and removed rows; patch() accepts only selections drawn from
     * this set.
     */
    val changes = lines.indices.filter {
        lines[it].kind == ADDED || lines[it].kind == REMOVED }.toSet()

    fun hunk(index: Int): Set<Int> {
        // Changes from the line after a hunk header up to the next header, or to the end.
        val end = (index + 1 until lines.size).firstOrNull {
            lines[it].kind == HUNK } ?: lines.size
        return (index + 1 until end).filter(changes::contains).toSet()
    }

    // Rebuilds base with only the selected changes applied and returns the
    // git patch from base to that result.
    fun patch(selected: Set<Int>): ByteArray {
        // A document with an unavailable reason can never produce a patch.
        unavailable?.let { error(it) }
        require(selected.isNotEmpty() &&
            selected.all(changes::contains))
        val original = rawLines(String(base))
        val output = mutableListOf<String>(); var cursor = 0; var hunk = false
        lines.forEachIndexed { index, line ->
            if (line.kind == HUNK) {
                val header = hunkPattern.find(line.text) ?:
                    error("Malformed hunk")
                val part = if (staged) 3 else 1
                // A missing count means one line, so "-5" reads as start 5, count 1.
                val count = header.groupValues[part + 1].toIntOrNull() ?: 1
                // Converts to a zero-based index, except that a zero count already points past the
                // anchor line: "-5,3" gives 4, "-5,0" gives 5.
                val start = header.groupValues[part].toInt() -
                    if (count == 0) 0 else 1
                // Hunks must arrive in order and inside base, or the copied gaps would overlap.
                check(start >= cursor && start <= original.size)
                output += original.subList(cursor, start); cursor = start; hunk = true
                return@forEachIndexed
            }
            if (!hunk || line.kind == HEADER || line.text.isEmpty() ||
                line.text.startsWith('\\')) return@forEachIndexed
            // For a staged diff base is the new side, so additions and removals swap
            val kind = if (!staged) line.kind else when (line.kind) {
                ADDED -> REMOVED; REMOVED -> ADDED; else -> line.kind
            }
            // The "\ No newline" marker on the next line means this row has no trailing newline.
            val text = line.text.drop(1) +
                if (lines.getOrNull(index + 1)?.text
                        ?.startsWith("\\ No newline") == true) "" else "\n"
            when (kind) {
                ADDED -> if (index in selected) output += text
                REMOVED -> {
                    // A mismatch means base changed since the diff was read.
                    check(original.getOrNull(cursor) == text) {
                        "Patch source no longer matches index" }
                    // An unselected removal keeps its line.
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
        // A line without a newline anywhere but last would merge with the line after it.
        check(output.dropLast(1).all { it.endsWith('\n') }) {
            t( "Select the adjacent end-of-file " +
                "change as well, or select the whole hunk.",
                "\u8bf7\u540c\u65f6\u9009\u62e9\u76f8\u90bb\u7684\u6587\u4ef6\u672b\u5c3e\u6362\u884c\u6539\u52a8\uff0c" +
                    "\u6216\u9009\u62e9\u6574\u4e2a hunk\u3002")
        }
        val desired = output.joinToString("").toByteArray()
        if (base.contentEquals(desired)) return ByteArray(0)
        // Deletion needs every change selected and nothing left.
        val delete = !destinationExists && selected == changes &&
            desired.isEmpty()
        val first = RawText(base); val second = RawText(desired)
        val edits: EditList = HistogramDiff().diff(
            RawTextComparator.DEFAULT, first, second)
        val patch = ByteArrayOutputStream()
        patch.write(buildString {
            val left = quotePatchPath("a/${file.path}")
            val right = quotePatchPath("b/${file.path}")
            append("diff --git $left $right\n")
            if (!exists) append("new file mode $mode\n") else
                if (delete) append("deleted file mode $mode\n")
            append("--- ${if (exists) left else "/dev/null"}\n")
            append("+++ ${if (delete) "/dev/null" else right}\n")
        }.toByteArray())
        DiffFormatter(patch).use { it.format(edits, first, second) }
        return patch.toByteArray()
    }
}
