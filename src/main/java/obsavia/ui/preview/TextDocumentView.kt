/*
 * Renders a blob's text preview as a centered, width-capped column that scrolls vertically and can
 * be selected. Plain text is split into chunks of monospace text. Markdown blocks are drawn
 * recursively as headings, paragraphs, code boxes, quotes, lists, tables and rules, with inline
 * spans turned into styled AnnotatedStrings. Each chunk or block is its own Text composable, so
 * zero-height SelectionBreak texts sit where they meet and put newlines and tabs back into copied
 * selections. Tabs in code keep their character and are widened with letter-spacing measured from
 * rendered glyph widths.
 */
package obsavia.ui.preview

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import obsavia.logic.MdBlock
import obsavia.logic.MdSpan
import obsavia.logic.TextDocument
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont

/**
 * Cap on the document column's width; in wider windows the column is centered and the space beside
 * it stays empty.
 */
private val DocumentMaxWidth = 860.dp
/**
 * Plain text is split into Text composables of this many lines; for example, 450 lines become
 * chunks of 200, 200 and 50.
 */
private const val PLAIN_LINES_PER_CHUNK = 200
private val CellPadding = 6.dp
/**
 * Tab stops fall every 4 columns, so a tab at column 0, 1, 2 or 3 always lands on column 4.
 */
private const val TAB_COLUMNS = 4
/**
 * A glyph's width is measured over this many copies, so rounding of the total pixel width is
 * shared out across the run.
 */
private const val TAB_SAMPLE = 64
private val CodeTextStyle = TextStyle(
    fontFamily = codeFont, fontSize = 12.5.sp, lineHeight = 19.sp, letterSpacing = 0.sp,
)

/** Text preview of a blob: plain text, or markdown rendered as a document. Text is selectable. */
@Composable
fun TextDocumentView(doc: TextDocument, modifier: Modifier = Modifier) {
    // The same scroll state drives both the content's verticalScroll and the scrollbar, which
    // keeps the two in step.
    val scroll = rememberScrollState()
    Box(modifier) {
        // One SelectionContainer wraps the whole document, so a selection can run across chunks,
        // blocks and the truncation notice.
        SelectionContainer(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    Modifier
                        .widthIn(max = DocumentMaxWidth)
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp),
                ) {
                    // The plain-text path runs only when markdown is null. A non-null block list,
                    // even an empty one, replaces the raw text entirely.
                    doc.markdown?.let { MarkdownBlocks(it, 12.dp) } ?: PlainText(doc.text)
                    if (doc.truncated) {
                        // The truncation notice is kept out of selections, so it never appears in
                        // copied text.
                        DisableSelection {
                            Text("… file truncated for preview", color = Palette.muted, fontSize = TypeScale.small)
                        }
                    }
                }
            }
        }
        // The scrollbar sits outside the SelectionContainer, pinned to the right edge of the outer
        // Box.
        VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * Invisible, zero-height text that puts a newline or tab into copied selections where separate
 * Text composables meet.
 */
@Composable
fun SelectionBreak(text: String, modifier: Modifier = Modifier) = Text(
    text, modifier.height(0.dp), color = Color.Transparent, fontSize = 1.sp, lineHeight = 1.sp,
)

/**
 * Aligns `text`'s tab characters to [TAB_COLUMNS]-column stops using the rendered glyph width, by
 * giving each tab a letter-spacing rather than inserting spaces, so copied text keeps its tabs.
 */
fun alignTabs(text: String, style: TextStyle, measurer: TextMeasurer, density: Density): AnnotatedString {
    // Text with no tab needs no spacing spans and is returned unstyled.
    if ('\t' !in text) return AnnotatedString(text)
    // Letter-spacing is zeroed for measuring, so both advances are pure glyph widths, whatever
    // spacing the caller's style carries.
    val fixed = style.copy(letterSpacing = 0.sp)
    // The width of one column is taken as the advance of '0'.
    val column = alignTabsAdvance(measurer, fixed, '0')
    // The tab glyph's own advance is subtracted later, so the tab plus its added spacing covers
    // exactly the gap.
    val tab = alignTabsAdvance(measurer, fixed, '\t')
    return buildAnnotatedString {
        append(text)
        var col = 0
        for ((i, ch) in text.withIndex()) when {
            ch == '\n' -> col = 0
            ch == '\t' -> {
                // Worked example: at col 6, gap = 4 − 6 % 4 = 2 and col becomes 8. If a column is
                // 7.5px and a tab 10px, the tab gets 2 × 7.5 − 10 = 5px of letter-spacing,
                // converted to sp with the current density.
                val gap = TAB_COLUMNS - col % TAB_COLUMNS
                addStyle(SpanStyle(letterSpacing = with(density) { (gap * column - tab).toSp() }), i, i + 1)
                col += gap
            }
            // Low surrogates are skipped, so a surrogate pair advances col by one. Every other
            // character, newline and tab aside, also counts as one column.
            !ch.isLowSurrogate() -> col++
        }
    }
}

/** Average advance of one character, measured over a run of [TAB_SAMPLE] copies of it. */
private fun alignTabsAdvance(measurer: TextMeasurer, fixed: TextStyle, ch: Char) =
    measurer.measure(ch.toString().repeat(TAB_SAMPLE), style = fixed).size.width / TAB_SAMPLE.toFloat()

/**
 * Merges the ambient text style with the code style and draws the tab-aligned result. Measuring
 * reruns only when the text, style, measurer or density changes.
 */
@Composable
private fun CodeText(text: String, softWrap: Boolean = true) {
    val style = LocalTextStyle.current.merge(CodeTextStyle)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val aligned = remember(text, style, measurer, density) { alignTabs(text, style, measurer, density) }
    Text(aligned, softWrap = softWrap, style = style)
}

@Composable
private fun PlainText(text: String) {
    // lines() splits on \n, \r\n and \r, and each chunk is rejoined with \n only. Empty text still
    // yields one empty chunk.
    val chunks = remember(text) { text.lines().chunked(PLAIN_LINES_PER_CHUNK) { it.joinToString("\n") } }
    chunks.forEachIndexed { i, chunk ->
        Box {
            // Chunks get no spacing between them, so visually they read as one continuous block of
            // lines.
            CodeText(chunk)
            // Chunks are separate Text composables; the break puts the newline between them
            // back into copied text.
            if (i < chunks.lastIndex) SelectionBreak("\n", Modifier.align(Alignment.BottomStart))
        }
    }
}

/** Block-level markdown, rendered as a document. */
@Composable
private fun MarkdownBlocks(blocks: List<MdBlock>, gap: Dp = 10.dp) {
    // The visual gap comes from spacedBy. The "\n\n" break adds no height but makes copied blocks
    // separated by a blank line.
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        blocks.forEachIndexed { i, block ->
            Box {
                MarkdownBlock(block)
                // See PlainText: bridge separate logical blocks without adding visual spacing.
                if (i < blocks.lastIndex) SelectionBreak("\n\n", Modifier.align(Alignment.BottomStart))
            }
        }
    }
}

@Composable
private fun MarkdownBlock(block: MdBlock) {
    // Each block type maps to one layout. Quote and list items recurse into MarkdownBlocks, so
    // nesting has no fixed depth.
    when (block) {
        is MdBlock.Heading -> Column(Modifier.fillMaxWidth().padding(top = if (block.level <= 2) 6.dp else 2.dp)) {
            // Level 1 is 24sp, 2 is 20sp, 3 is 17sp and deeper levels use body size. Line height
            // is 1.3× the size, so 20sp gives 26sp.
            val size = when (block.level) { 1 -> 24.sp; 2 -> 20.sp; 3 -> 17.sp; else -> TypeScale.body }
            Text(inlineText(block.text), fontSize = size, fontWeight = FontWeight.SemiBold,
                lineHeight = size * 1.3f)
            // Only levels 1 and 2 get the underline divider and the larger top padding.
            if (block.level <= 2) HorizontalDivider(Modifier.padding(top = 8.dp))
        }
        is MdBlock.Paragraph -> Text(inlineText(block.text), fontSize = TypeScale.body, lineHeight = 22.sp)
        is MdBlock.Code -> Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Palette.panel)
                .border(1.dp, Palette.line, RoundedCornerShape(6.dp)).horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 12.dp),
        ) { CodeText(block.text, softWrap = false) }
        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            // The bar stretches to the quoted content's height because the Row is measured at
            // IntrinsicSize.Min.
            Box(Modifier.width(3.dp).fillMaxHeight().background(Palette.line, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(12.dp))
            // Quoted blocks inherit a muted content color; spans with no color of their own pick
            // it up.
            CompositionLocalProvider(LocalContentColor provides Palette.muted) { MarkdownBlocks(block.blocks) }
        }
        is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            block.items.forEachIndexed { i, item ->
                Box {
                    Row(verticalAlignment = Alignment.Top) {
                        // A checkbox state wins over numbering, so a task item in an ordered list
                        // shows a box. Numbers count from start: with start 3, the second item
                        // shows "4.".
                        val mark = when {
                            item.checked == true -> "☑"
                            item.checked == false -> "☐"
                            block.ordered -> "${block.start + i}."
                            else -> "•"
                        }
                        // Markers are kept out of selections, so copied list items contain only
                        // their text.
                        DisableSelection {
                            Text(mark, color = Palette.muted, fontSize = TypeScale.body, lineHeight = 22.sp,
                                modifier = Modifier.widthIn(min = 18.dp))
                        }
                        Spacer(Modifier.width(6.dp))
                        // Weight gives the item body all the width left after the marker, so long
                        // items wrap beside it.
                        Box(Modifier.weight(1f)) { MarkdownBlocks(item.blocks) }
                    }
                    if (i < block.items.lastIndex) {
                        // Newline between list items in copied text.
                        SelectionBreak("\n", Modifier.align(Alignment.BottomStart))
                    }
                }
            }
        }
        is MdBlock.Table -> MarkdownTable(block)
        // Rule carries no data, so it is matched by value rather than by type.
        MdBlock.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp), thickness = 2.dp, color = Palette.line)
    }
}

/**
 * A markdown table drawn as real columns. Each column's width follows its longest cell,
 * clamped to 4..40 characters.
 */
@Composable
private fun MarkdownTable(table: MdBlock.Table) {
    // A column's width comes from its longest cell, counted as the summed span text length. The
    // count is clamped to 4..40 and becomes count × 7.6 + 24 dp: 10 characters give 100dp, 2 are
    // raised to 4 for 54.4dp, and 100 are capped at 40 for 328dp. Cells are read by header index,
    // so rows are expected to match the header's cell count.
    val widths = remember(table) {
        table.header.indices.map { c ->
            (listOf(table.header[c]) + table.rows.map { it[c] }).maxOf { cell -> cell.sumOf { it.text.length } }
                .coerceIn(4, 40)
                .let { (it * 7.6f + 24).dp }
        }
    }
    val shape = RoundedCornerShape(6.dp)
    // Wide tables scroll sideways inside their border; clip and border share one shape so the
    // corners line up.
    Column(
        Modifier.horizontalScroll(rememberScrollState()).clip(shape).border(1.dp, Palette.line, shape),
    ) {
        val rows = listOf(table.header) + table.rows
        rows.forEachIndexed { r, row ->
            if (r > 0) HorizontalDivider()
            // The header row is shaded. IntrinsicSize.Min gives every cell in a row the same
            // height.
            Row(Modifier.background(if (r == 0) Palette.panel else Color.Transparent).height(IntrinsicSize.Min)) {
                row.forEachIndexed { c, cell ->
                    Box(Modifier.width(widths[c])) {
                        Text(
                            inlineText(cell),
                            Modifier.padding(horizontal = 12.dp, vertical = CellPadding),
                            fontSize = TypeScale.small,
                            fontWeight = if (r == 0) FontWeight.SemiBold else null, lineHeight = 19.sp,
                        )
                        // Last column copies a line break, inner ones a tab; nothing follows the
                        // table's final cell.
                        val last = c == row.lastIndex
                        // In a 2-row, 3-column table, cells copy as "a\tb\tc\n", then "d\te\tf"
                        // with nothing after f.
                        if (!last || r < rows.lastIndex) {
                            SelectionBreak(
                                if (last) "\n" else "\t",
                                Modifier.align(Alignment.TopEnd).padding(top = CellPadding),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * True for `https://`, `http://` and `mailto:` targets. Links with any other target render as
 * plain text.
 */
fun isExternalLink(url: String): Boolean =
    url.startsWith("https://", ignoreCase = true) ||
        url.startsWith("http://", ignoreCase = true) ||
        url.startsWith("mailto:", ignoreCase = true)

@Composable
private fun inlineText(spans: List<MdSpan>): AnnotatedString {
    // Palette colors are read outside remember and used as its keys, so a palette change rebuilds
    // the string.
    val linkColor = Palette.link
    val codeBg = Palette.raised
    val muted = Palette.muted
    return remember(spans, linkColor, codeBg, muted) {
        buildAnnotatedString {
            for (s in spans) {
                val style = SpanStyle(
                    // Image alt text is muted.
                    color = if (s.image) muted else Color.Unspecified,
                    fontFamily = if (s.code) codeFont else null,
                    // Inline code is sized relative to the surrounding text.
                    fontSize = if (s.code) 0.9.em else TextUnit.Unspecified,
                    fontWeight = if (s.bold) FontWeight.SemiBold else null,
                    fontStyle = if (s.italic) FontStyle.Italic else null,
                    background = if (s.code) codeBg else Color.Unspecified,
                    textDecoration = if (s.strike) TextDecoration.LineThrough else null,
                )
                // An image shows its alt text in brackets.
                val label = if (s.image) "[${s.text}]" else s.text
                // Only external links become clickable; any other link stays plain text.
                val safe = s.link?.takeIf(::isExternalLink)
                // Link color comes from the link styles layered over the span style; a span whose
                // link fails the check keeps its label as plain styled text.
                if (safe != null) withLink(
                    LinkAnnotation.Url(safe, TextLinkStyles(style = SpanStyle(color = linkColor))),
                ) { withStyle(style) { append(label) } } else withStyle(style) { append(label) }
            }
        }
    }
}
