package obsavia.git

/**
 * Conflict-marker parser and line-resolution. A conflicted file is the plain
 * `<<<<<<<` merge result the worktree holds; it splits into unconflicted
 * "same" runs and one [ConflictHunk] per conflicted region.
 */

/** Markers start at column 0, run the same length the hunk opened with, and
 *  are followed by the end of the line or a space. */
private fun isMarker(line: String, mark: Char, width: Int): Boolean {
    // Dropping '\r' lets CRLF files match. A marker run longer than width fails here, because the
    // next char is then neither end of line nor a space.
    val trimmed = line.trimEnd('\r')
    if (trimmed.length < width) return false
    if (!trimmed.take(width).all { it == mark }) return false
    return trimmed.length == width || trimmed[width] == ' '
}

/** Parses conflict markers into parts. Null when the text holds no conflict
 *  or its markers are malformed. */
fun parseConflict(text: String): ConflictFile? {
    val parts = mutableListOf<ConflictPart>()
    val same = mutableListOf<String>()
    var ours = mutableListOf<String>()
    var theirs = mutableListOf<String>()
    var base: MutableList<String>? = null
    var width = 7
    var original = mutableListOf<String>()
    var oursLabel = ""
    var theirsLabel = ""
    var section = Section.SAME

    // Skips the marker run and one space, so "<<<<<<< HEAD" gives "HEAD".
    fun label(line: String, width: Int) = line.trimEnd('\r').drop(width + 1)

    // A trailing newline yields a final empty line, which the "\n" join in the rebuilders turns
    // back into that newline.
    for (line in text.split('\n')) {
        // Keep the raw hunk lines, markers included.
        if (section != Section.SAME) original.add(line)
        when {
            // Opening needs at least seven '<'. That run length becomes the width every later
            // marker in the hunk must match exactly.
            section == Section.SAME && line.takeWhile { it == '<' }.let { it.length >= 7 && isMarker(line, '<', it.length) } -> {
                if (same.isNotEmpty()) parts.add(SameLines(same.toList()))
                same.clear()
                ours = mutableListOf()
                theirs = mutableListOf()
                base = null
                // The opening line is added here because the add above only runs once inside a
                // hunk.
                original = mutableListOf(line)
                width = line.takeWhile { it == '<' }.length
                oursLabel = label(line, width)
                section = Section.OURS
            }
            section == Section.SAME -> same.add(line)
            section == Section.OURS && isMarker(line, '|', width) -> {
                section = Section.BASE
                base = mutableListOf()
            }
            section == Section.OURS && isMarker(line, '=', width) -> section = Section.THEIRS
            section == Section.BASE && isMarker(line, '=', width) -> section = Section.THEIRS
            section == Section.OURS -> ours.add(line)
            section == Section.BASE -> base?.add(line)
            section == Section.THEIRS && isMarker(line, '>', width) -> {
                // Both labels are reassigned for each hunk, so the file carries those of the last
                // hunk.
                theirsLabel = label(line, width)
                parts.add(ConflictHunk(ours.toList(), theirs.toList(), base?.toList(), original.toList()))
                section = Section.SAME
            }
            else -> theirs.add(line)
        }
    }
    // Unterminated hunk or no hunks at all → null.
    if (section != Section.SAME) return null
    if (same.isNotEmpty()) parts.add(SameLines(same.toList()))
    if (parts.none { it is ConflictHunk }) return null
    return ConflictFile(parts, oursLabel, theirsLabel)
}

/** Rebuilds the full file text from a resolution — `choices` maps each hunk's
 *  index, in file order, to its [Choice]; every hunk needs one. */
fun resolveConflict(file: ConflictFile, choices: Map<Int, Choice>): String {
    // Counts only hunks, not same runs. getValue throws NoSuchElementException when a hunk has no
    // choice.
    var hunk = 0
    return file.parts.flatMap { part ->
        when (part) {
            is SameLines -> part.lines
            is ConflictHunk -> part.lines(choices.getValue(hunk++))
        }
    }.joinToString("\n")
}

/** Draft text for the editable view. Hunks without a choice keep their raw
 *  lines, `<<<<<<<` markers included. */
fun conflictDraftText(file: ConflictFile, choices: Map<Int, Choice>): String {
    // The index advances even for hunks left raw, so later choices stay aligned with their hunks.
    var hunk = 0
    return file.parts.flatMap { part ->
        when (part) {
            is SameLines -> part.lines
            is ConflictHunk -> choices[hunk++]?.let { part.lines(it) } ?: part.original
        }
    }.joinToString("\n")
}
