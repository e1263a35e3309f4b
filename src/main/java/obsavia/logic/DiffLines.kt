package obsavia.logic

import obsavia.ui.t

/**
 * Captures each side's start line; counts are optional. "@@ -12,3 +15,4 @@" starts old numbering
 * at 12 and new at 15.
 */
private val HunkStart = Regex("^@@ -(\\d+)(?:,\\d+)? \\+(\\d+)")

/** Parses diff text into rendered lines with gutter numbers. */
fun parseDiffLines(diff: String): List<DiffLine> {
    var oldNo = 0; var newNo = 0; var inHunks = false
    return diff.split("\n").map { line ->
        when {
            HunkStart.find(line) != null -> {
                inHunks = true
                val g = HunkStart.find(line)!!.groupValues
                oldNo = g[1].toInt(); newNo = g[2].toInt()
                DiffLine(line, DiffLineKind.HUNK, null, null)
            }
            // Must precede the +/- checks, or the "---" and "+++" header lines would count as
            // removed and added lines.
            !inHunks -> DiffLine(line, DiffLineKind.HEADER, null, null)
            // The line takes the current number; only its own side advances.
            line.startsWith("+") -> DiffLine(line, DiffLineKind.ADDED, null, newNo++)
            line.startsWith("-") -> DiffLine(line, DiffLineKind.REMOVED, oldNo++, null)
            // A no-newline marker carries no line numbers in either column.
            line.startsWith("\\") -> DiffLine(line, DiffLineKind.CONTEXT, null, null)
            line.isNotEmpty() -> DiffLine(line, DiffLineKind.CONTEXT, oldNo++, newNo++)
            // An empty line carries no line numbers either.
            else -> DiffLine(line, DiffLineKind.CONTEXT, null, null)
        }
    }
}

/** Pairs each removed line with its replacement, as the split view renders them. */
fun List<DiffLine>.toSplitRows(): List<SplitRow> {
    val rows = ArrayList<SplitRow>()
    val removed = ArrayList<DiffLine>(); val added = ArrayList<DiffLine>()
    fun flush() {
        // Pairs removed and added lines by position, padding the shorter run with null: 3 removed
        // and 1 added give 3 rows.
        for (i in 0 until maxOf(removed.size, added.size))
            rows.add(SplitRow(removed.getOrNull(i), added.getOrNull(i)))
        removed.clear(); added.clear()
    }
    for (line in this) when (line.kind) {
        DiffLineKind.REMOVED -> removed.add(line)
        DiffLineKind.ADDED   -> added.add(line)
        else -> { flush(); if (line.kind != DiffLineKind.HEADER) rows.add(SplitRow(line, line)) }
    }
    // A trailing run of changes has no later line to flush it.
    flush()
    return rows
}

/** The mode change this diff records, if any. */
fun modeChange(lines: List<DiffLine>): ModeChange? {
    val header = lines.filter { it.kind == DiffLineKind.HEADER }.map { it.text }
    val old = header.firstOrNull { it.startsWith("old mode ") }?.removePrefix("old mode ")?.trim()
    val new = header.firstOrNull { it.startsWith("new mode ") }?.removePrefix("new mode ")?.trim()
    return if (old == null || new == null || old == new) null else ModeChange(old, new)
}

/** The one-line reason a diff has no hunks, judged from its header lines. */
fun emptyDiffMessage(lines: List<DiffLine>): String {
    val header = lines.filter { it.kind == DiffLineKind.HEADER }.map { it.text }
    // Checked first, so a mode change wins over the binary, rename and copy messages.
    modeChange(lines)?.let { change ->
        return t("${change.text}; content unchanged", "仅${change.text}，内容没有变化")
    }
    return when {
        header.any { it.startsWith("Binary files") || it == "GIT binary patch" } ->
            t("Binary file; changes can't be shown", "二进制文件，无法显示改动")
        header.any { it.startsWith("rename from ") } ->
            t("Renamed only; content unchanged", "仅重命名，内容没有变化")
        header.any { it.startsWith("copy from ") } ->
            t("Copied file; content unchanged", "复制的文件，内容没有变化")
        else -> t("No text changes to show", "没有可显示的文本改动")
    }
}
