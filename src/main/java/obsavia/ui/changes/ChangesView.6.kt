package obsavia.ui.changes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import obsavia.logic.ChangeRow
import obsavia.ui.Palette
import obsavia.ui.TypeScale

val IndentStep = 12.dp

private val RowStart = 10.dp

private val RowEnd = 8.dp

private val RowGap = 6.dp

/** Blank space for a row nested [depth] levels deep, with a guide line per level. */
@Composable
private fun Indent(depth: Int) {
    // At depth 0 the canvas has zero width and no guides are drawn.
    Canvas(Modifier.width(IndentStep * depth).fillMaxHeight()) {
        val guide = Palette.border.copy(alpha = 0.5f)
        // Each guide sits in the middle of its level's step, so level 2 is drawn at 2 × 12 + 6 =
        // 30dp, converted to pixels.
        val x = IndentStep.toPx() / 2
        repeat(depth) { level ->
            val guideX = IndentStep.toPx() * level + x
            drawLine(guide, Offset(guideX, 0f), Offset(guideX, size.height), 1f)
        }
    }
}

/**
 * How wide the widest row is: its indent, the fixed widths of chevron and badge, and the measured
 * widths of its labels, plus the row's padding and the gaps between its parts.
 */
private fun widestRow(
        rows: List<ChangeRow>,
        tree: Boolean,
        measurer: androidx.compose.ui.text.TextMeasurer,
        density: Density,
): Float {
    fun text(value: String, size: TextUnit): Dp =
            with(density) { measurer.measure(value, TextStyle(fontSize = size)).size.width.toDp() }

    var widest = 0.dp
    for (row in rows) {
        val parts = buildList {
            add(IndentStep * row.depth)
            when (row) {
                is ChangeRow.Folder -> {
                    add(12.dp)
                    add(14.dp)
                    add(
                            text(
                                    row.label,
                                    TypeScale.small,
                            )
                    )
                    add(
                            text(
                                    row.paths.size.toString(),
                                    TypeScale.caption,
                            )
                    )
                }
                is ChangeRow.File -> {
                    // Files get a chevron slot only in tree mode.
                    if (tree) add(12.dp)
                    add(16.dp)
                    add(
                            text(
                                    row.file.path.substringAfterLast('/'),
                                    TypeScale.body,
                            )
                    )
                    if (!tree) {
                        // A path with no slash yields an empty folder, so no folder label is
                        // counted.
                        val dir = row.file.path.substringBeforeLast('/', "")
                        if (dir.isNotEmpty()) {
                            add(
                                    text(
                                            dir,
                                            TypeScale.caption,
                                    )
                            )
                        }
                    }
                }
            }
        }
        // The gaps are one fewer than the parts. The indent is always a part, even at depth 0. For
        // a list-mode file at depth 0 with a 40dp name and a 30dp folder: 0 + 16 + 40 + 30 = 86,
        // plus 3 gaps × 6 = 18, plus 10 + 8 + 4, gives 126dp.
        val width =
                RowStart +
                        RowEnd +
                        parts.fold(0.dp) { acc, part -> acc + part } +
                        RowGap * (parts.size - 1) +
                        4.dp
        if (width > widest) widest = width
    }
    // This is a dp count, not pixels. With no rows it is 0.
    return widest.value
}

/**
 * The letter shown for a status code, and the color it reads in. Anything unrecognised is treated
 * as a modification.
 */
fun statusBadge(code: Char): Pair<String, Color> =
    when (code) {
        'A' -> "A" to Palette.added
        'D' -> "D" to Palette.removed
        'R' -> "R" to Palette.renamed
        'C' -> "C" to Palette.copied
        'U' -> "U" to Palette.removed // unmerged
        '?' -> "?" to Palette.link
        else -> "M" to Palette.modified
    }
