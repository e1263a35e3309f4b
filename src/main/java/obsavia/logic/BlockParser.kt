package obsavia.logic

/**
 * Parses Markdown source lines into a small, explicit Markdown block AST,
 * keeping blank lines, code fences, quotes, and lists together.
 */
internal class BlockParser(private val references: Map<String, String>) {
    /**
     * Recursive entry point, also used for quote and list item bodies. Lines gather in paragraph
     * until a blank line or another block start flushes them.
     */
    fun parse(lines: List<String>): List<MdBlock> {
        val blocks = mutableListOf<MdBlock>()
        val paragraph = mutableListOf<String>()
        var index = 0
        fun flush() {
            if (paragraph.isEmpty()) return
            blocks += MdBlock.Paragraph(InlineParser(references).parse(joinParagraph(paragraph)))
            paragraph.clear()
        }
        while (index < lines.size) {
            val line = lines[index]
            if (line.isBlank()) { flush(); index++; continue }
            if (paragraph.isEmpty() && ReferenceDefinition.matches(line)) { index++; continue }

            Fence.matchEntire(line)?.let { match ->
                flush()
                val indent = match.groupValues[1].length
                val marker = match.groupValues[2]
                val body = mutableListOf<String>()
                index++
                while (index < lines.size) {
                    val closing = lines[index].trimStart()
                    // A closing fence needs at most 3 columns of indent and only the opening
                    // marker's character, and may be longer than the opener. Without a closing
                    // line, the code block runs to the end of input.
                    if (lines[index].indentWidth() <= 3 && closing.startsWith(marker) && closing.trimEnd().all { it == marker[0] }) { index++; break }
                    // Body lines lose up to the opening fence's indent, so an indented fence keeps
                    // its content's relative indentation.
                    body += lines[index].removeIndent(indent); index++
                }
                blocks += MdBlock.Code(match.groupValues[3], body.joinToString("\n"))
                continue
            }

            if (paragraph.isNotEmpty() && SetextUnderline.matches(line)) {
                val count = if (line.trim().startsWith("=")) 1 else 2
                blocks += MdBlock.Heading(
                    count,
                    InlineParser(references).parse(joinParagraph(paragraph))
                )
                paragraph.clear()
                index++
                continue
            }

            AtxHeading.matchEntire(line)?.let {
                flush(); blocks += MdBlock.Heading(it.groupValues[1].length, InlineParser(references).parse(it.groupValues[2].trim())); index++; continue
            }
            if (ThematicBreak.matches(line)) { flush(); blocks += MdBlock.Rule; index++; continue }
            // Everything through the line containing "-->" is dropped; an unclosed comment drops
            // the rest of the input.
            if (line.trimStart().startsWith("<!--")) {
                flush()
                while (index < lines.size && !lines[index].contains("-->")) {
                    index++
                }
                index++
                continue
            }
            // The HTML fragment runs to the next blank line and is flattened to one line. A
            // heading tag becomes a heading at that tag's level, and a fragment with no visible
            // text adds nothing.
            if (paragraph.isEmpty() && HtmlBlockStart.containsMatchIn(line)) {
                val fragment = mutableListOf<String>()
                while (index < lines.size && lines[index].isNotBlank()) {
                    fragment += lines[index]; index++
                }
                val source = fragment.joinToString(" ") { it.trim() }
                val htmlHeading = HtmlHeading.matchEntire(source)
                val spans = InlineParser(references).parse(htmlHeading?.groupValues?.get(2) ?: source).trimLineBreaks()
                if (spans.any { it.text.isNotBlank() }) {
                    blocks += if (htmlHeading != null) {
                        MdBlock.Heading(htmlHeading.groupValues[1].toInt(), spans)
                    } else {
                        MdBlock.Paragraph(spans)
                    }
                }
                continue
            }
            if (line.trimStart().startsWith(">") && line.indentWidth() <= 3) {
                flush(); val quote = mutableListOf<String>()
                while (index < lines.size && lines[index].isNotBlank()) {
                    val current = lines[index]
                    val markerIndex = current.indexOf('>')
                    // The marker is stripped only if it sits in the first four columns behind
                    // whitespace; other lines are kept whole as lazy continuation.
                    quote += if (markerIndex in 0..3 && current.indentWidth() <= 3 &&
                        current.substring(0, markerIndex).isBlank()
                    ) current.substring(markerIndex + 1).removePrefix(" ") else current
                    index++ }
                blocks += MdBlock.Quote(parse(quote)); continue
            }
            val list = ListMarker.matchEntire(line)
            // An item with no content may not interrupt a paragraph, so the line stays paragraph
            // text.
            val startsNewList = list != null && (paragraph.isEmpty() || list.groupValues[4].isNotBlank())
            if (startsNewList && (!paragraph.isEmpty() && list!!.groupValues[2].let {
                    it[0].isDigit() && it.dropLast(1) != "1"
                })) {
                // A CommonMark paragraph cannot be interrupted by an ordered list
                // whose first item is not 1; preserve the line as paragraph text
                // rather than manufacturing a false list.
                paragraph += line
                index++
                continue
            }
            if (startsNewList) { flush(); index = parseList(lines, index, blocks); continue }
            // A table needs a header line and a delimiter line, both containing '|'; its rows end
            // at a blank line or a line without '|'.
            if (paragraph.isEmpty() && line.contains('|') && index + 1 < lines.size && lines[index + 1].contains('|') && TableDelimiter.matches(lines[index + 1])) {
                val header = splitRow(line); val rows = mutableListOf<List<String>>(); index += 2
                while (index < lines.size && lines[index].isNotBlank() && lines[index].contains('|')) { rows += splitRow(lines[index]); index++ }
                val inline = InlineParser(references)
                // Every row is padded or cut to the header's column count.
                blocks += MdBlock.Table(
                    header.map(inline::parse),
                    rows.map { row -> List(header.size) { column -> inline.parse(row.getOrNull(column).orEmpty()) } }
                ); continue
            }
            if (paragraph.isEmpty() && line.indentWidth() >= 4) {
                val code = mutableListOf<String>()
                while (index < lines.size && (lines[index].indentWidth() >= 4 || lines[index].isBlank())) { code += lines[index].removeIndent(4); index++ }
                blocks += MdBlock.Code("", code.joinToString("\n").trimEnd('\n')); continue
            }
            paragraph += line; index++
        }
        flush(); return blocks
    }

    /**
     * Appends one ListBlock and returns the index of the first line not consumed.
     */
    private fun parseList(lines: List<String>, start: Int, blocks: MutableList<MdBlock>): Int {
        val firstMatch = ListMarker.matchEntire(lines[start])!!
        val ordered = firstMatch.groupValues[2][0].isDigit()
        val bullet = firstMatch.groupValues[2].last()
        val items = mutableListOf<MdListItem>()
        var index = start
        while (index < lines.size) {
            val match = ListMarker.matchEntire(lines[index]) ?: break
            val marker = match.groupValues[2]
            // Switching between ordered and bullet, or changing the delimiter character, starts a
            // new list.
            if (marker[0].isDigit() != ordered || marker.last() != bullet) break
            val markerEnd = match.groupValues[1].length + marker.length
            val afterSpaces = columnsAfter(match.groupValues[3], markerEnd) - markerEnd
            // Example: "  1. x" gives markerEnd 2 + 2 = 4 and contentIndent 5. The gap counts as 1
            // to 4 columns, so empty items still get 1.
            val contentIndent = markerEnd + afterSpaces.coerceIn(1, 4)
            val body = mutableListOf(match.groupValues[4]); index++
            while (index < lines.size) {
                val line = lines[index]
                if (line.isBlank()) {
                    val nextContent = (index + 1 until lines.size).firstOrNull { lines[it].isNotBlank() }
                    // A blank line stays in the item only if the next content line is indented to
                    // the item's content.
                    if (nextContent == null || lines[nextContent].indentWidth() < contentIndent) break
                    body += ""; index++
                } else if (line.indentWidth() >= contentIndent) {
                    body += line.removeIndent(contentIndent); index++
                } else if (
                    ListMarker.matches(line) ||
                    ThematicBreak.matches(line) ||
                    AtxHeading.matches(line) ||
                    Fence.matches(line) ||
                    line.trimStart().startsWith(">") ||
                    body.last().isBlank()
                ) {
                    break
                } else {
                    // Lazy continuation: allowed only while the previous body line is not blank.
                    body += line.trim()
                    index++
                }
            }
            // At least one line is kept so body[0] exists for the checkbox test.
            while (body.size > 1 && body.last().isBlank()) {
                body.removeAt(body.lastIndex)
            }
            val checkbox = TaskBox.matchEntire(body[0])
            if (checkbox != null) body[0] = checkbox.groupValues[2]
            // Checked is any mark other than a space; non-task items get null.
            items += MdListItem(parse(body), checkbox?.groupValues?.get(1)?.let { it != " " })
            // Skip blank lines only when the next content line is a sibling list marker.
            while (index < lines.size && lines[index].isBlank()) {
                val nextContent = (index + 1 until lines.size).firstOrNull { lines[it].isNotBlank() }
                if (nextContent == null ||
                    !ListMarker.matches(lines[nextContent]) ||
                    lines[nextContent].indentWidth() >= contentIndent
                ) {
                    break
                }
                index++
            }
        }
        // The delimiter is dropped to read the start number; a non-numeric value falls back to 1.
        val first = if (ordered) firstMatch.groupValues[2].dropLast(1).toIntOrNull() ?: 1 else 1
        blocks += MdBlock.ListBlock(ordered, first, items)
        return index
    }

}

/** An opening code fence: indent (group 1), the backtick or tilde run (2), the info string (3). */
internal val Fence = Regex("( {0,3})(`{3,}(?=[^`]*$)|~{3,})[ \\t]*(.*?)[ \\t]*")
/** `#` run (group 1) and the heading text (2), without an optional closing `#` run. */
internal val AtxHeading = Regex(" {0,3}(#{1,6})(?:[ \\t]+(.*?))??(?:[ \\t]+#+)?[ \\t]*")
internal val SetextUnderline = Regex(" {0,3}(?:=+|-+)[ \\t]*")
internal val ThematicBreak = Regex(" {0,3}([-*_])(?:[ \\t]*\\1){2,}[ \\t]*")
/** `[label]: url "title"`: the label (group 1) and the destination (2), maybe in angle brackets. */
internal val ReferenceDefinition = Regex(" {0,3}\\[([^\\[\\]]*[^\\[\\]\\s][^\\[\\]]*)]:[ \\t]*(<[^>]*>|\\S+)(?:[ \\t]+(?:\"[^\"]*\"|'[^']*'|\\([^)]*\\)))?[ \\t]*")
/** A line opening an HTML block: a block-level tag, opening or closing. */
internal val HtmlBlockStart = Regex(
    "^ {0,3}</?(?:address|article|aside|blockquote|center|details|div|dl|dt|dd|figure|figcaption|footer|form|" +
        "h[1-6]|header|hr|li|main|nav|ol|p|picture|pre|section|summary|table|tbody|td|th|thead|tr|ul)(?=[\\s/>]|$)",
    RegexOption.IGNORE_CASE,
)
/** A fragment that is one heading element: the level (group 1) and its inner HTML (2). */
internal val HtmlHeading = Regex("<h([1-6])(?:\\s[^>]*)?>(.*)</h\\1\\s*>", RegexOption.IGNORE_CASE)
/** Indent (group 1), bullet or number with delimiter (2), the gap (3) and the content (4). */
internal val ListMarker = Regex("( {0,3})([-+*]|\\d{1,9}[.)])(?:([ \\t]+)(.*))?")
internal val TableDelimiter = Regex("[ \\t]*\\|?[ \\t]*:?-+:?[ \\t]*(?:\\|[ \\t]*:?-+:?[ \\t]*)*\\|?[ \\t]*")
/** A task item's `[ ]` or `[x]`: the mark (group 1) and the text after it (2). */
internal val TaskBox = Regex("\\[([ xX])][ \\t]+(.*)")

/** The column reached after [text] starting at column [start]; a tab advances to the next multiple of 4. */
internal fun columnsAfter(text: String, start: Int): Int =
    text.fold(start) { column, c -> if (c == '\t') column + 4 - column % 4 else column + 1 }

/** Columns of leading spaces and tabs. */
internal fun String.indentWidth(): Int = columnsAfter(takeWhile { it == ' ' || it == '\t' }, 0)

/** Drops up to [columns] columns of leading whitespace; a tab reaching past them leaves spaces for the rest. */
internal fun String.removeIndent(columns: Int): String {
    var column = 0
    var i = 0
    while (i < length && column < columns && (this[i] == ' ' || this[i] == '\t')) {
        val next = columnsAfter(this[i].toString(), column)
        if (next > columns) return " ".repeat(next - columns) + substring(i + 1)
        column = next; i++
    }
    return substring(i)
}

/**
 * Paragraph lines joined: a line ending in two spaces or a backslash is a hard break ("\n"),
 * any other line end is a soft break (a space).
 */
internal fun joinParagraph(lines: List<String>): String = lines.mapIndexed { i, raw ->
    val line = raw.trimStart()
    when {
        i == lines.lastIndex -> line.trimEnd()
        line.endsWith("\\") -> line.dropLast(1) + "\n"
        line.endsWith("  ") -> line.trimEnd() + "\n"
        else -> line.trimEnd() + " "
    }
}.joinToString("")

/** A table row's cells: outer pipes dropped, split on unescaped `|`, each cell trimmed. */
internal fun splitRow(line: String): List<String> {
    var row = line.trim().removePrefix("|")
    if (row.endsWith("|") && !row.endsWith("\\|")) row = row.dropLast(1)
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var i = 0
    while (i < row.length) {
        when {
            row.startsWith("\\|", i) -> { cell.append('|'); i++ }
            row[i] == '|' -> { cells += cell.trim().toString(); cell.clear() }
            else -> cell.append(row[i])
        }
        i++
    }
    return cells + cell.trim().toString()
}

/** Drops blank spans at both ends and trims the whitespace and line breaks left at the edges. */
internal fun List<MdSpan>.trimLineBreaks(): List<MdSpan> {
    val spans = dropWhile { it.text.isBlank() }.dropLastWhile { it.text.isBlank() }.toMutableList()
    if (spans.isEmpty()) return spans
    spans[0] = spans[0].copy(text = spans[0].text.trimStart())
    spans[spans.lastIndex] = spans.last().copy(text = spans.last().text.trimEnd())
    return spans
}
