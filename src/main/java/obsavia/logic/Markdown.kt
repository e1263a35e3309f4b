package obsavia.logic

/** One block of a parsed Markdown document. */
sealed class MdBlock {
    data class Paragraph(val text: List<MdSpan>) : MdBlock()
    data class Heading(val level: Int, val text: List<MdSpan>) : MdBlock()
    data class Code(val info: String, val text: String) : MdBlock()
    data class Quote(val blocks: List<MdBlock>) : MdBlock()
    data class ListBlock(val ordered: Boolean, val start: Int, val items: List<MdListItem>) : MdBlock()
    data class Table(val header: List<List<MdSpan>>, val rows: List<List<List<MdSpan>>>) : MdBlock()
    data object Rule : MdBlock()
}

/** A run of inline text with one style; an image span holds its alt text. */
data class MdSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val strike: Boolean = false,
    val code: Boolean = false,
    val link: String? = null,
    val image: Boolean = false,
)

/** [checked] is null for an item that is not a task. */
data class MdListItem(val blocks: List<MdBlock>, val checked: Boolean?)

/** Parses Markdown [text]; `[label]: url` definitions outside code fences serve every reference link. */
fun parseMarkdown(text: String): List<MdBlock> {
    val lines = text.lines()
    val references = HashMap<String, String>()
    var fence: String? = null
    for (line in lines) {
        val closing = line.trimStart()
        when {
            fence == null -> Fence.matchEntire(line)?.let { fence = it.groupValues[2] }
                ?: ReferenceDefinition.matchEntire(line)?.let {
                    // The first definition of a label wins.
                    references.putIfAbsent(normalizeLabel(it.groupValues[1]), it.groupValues[2].removeSurrounding("<", ">"))
                }
            line.indentWidth() <= 3 && closing.startsWith(fence) && closing.trimEnd().all { it == fence[0] } -> fence = null
        }
    }
    return BlockParser(references).parse(lines)
}
