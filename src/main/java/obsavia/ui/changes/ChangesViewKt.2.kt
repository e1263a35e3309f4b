package obsavia.ui.changes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import obsavia.logic.ChangeRow
import obsavia.logic.CheckState
import obsavia.ui.ChangeBadge
import obsavia.ui.Hint
import obsavia.ui.Icon
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight
import obsavia.ui.t

private val ListRowHeight = 30.dp
private val RowStart = 10.dp
private val RowEnd = 32.dp
private val RowGap = 8.dp

/**
 * One row in the changes view, for a folder or a file. Rows given the same scroll state share one
 * horizontal offset, and the same content width keeps their strips equally long.
 */
@Composable
private fun ChangeLine(
    row: ChangeRow,
    tree: Boolean,
    staged: Boolean,
    selected: Boolean,
    state: CheckState,
    contentWidth: Dp,
    scroll: ScrollState,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(ListRowHeight)
            .hoverRow()
            .rowHighlight(selected)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The body scrolls horizontally instead of clipping.
        Box(
            modifier = Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The content is laid out at the given width inside the scrolling strip.
            Row(
                modifier = Modifier.width(contentWidth).padding(start = RowStart, end = RowEnd),
                horizontalArrangement = Arrangement.spacedBy(RowGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Indent(row.depth)
                when (row) {
                    is ChangeRow.Folder -> {
                        Icon(
                            "M6 9l6 6 6-6",
                            Palette.muted,
                            Modifier.rotate(if (row.collapsed) -90f else 0f),
                            size = 12.dp,
                            strokeWidth = 3f,
                        )
                        Icon(
                            "M22 19a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h5l2 3h9a2 2 0 0 1 2 2z",
                            Palette.muted,
                            size = 14.dp,
                        )
                        Text(
                            row.label,
                            color = Palette.muted,
                            fontSize = TypeScale.small,
                            softWrap = false,
                            maxLines = 1,
                        )
                        // The count is the number of paths gathered under this folder row.
                        Text(
                            "${row.paths.size}",
                            color = Palette.faint,
                            fontSize = TypeScale.caption,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    is ChangeRow.File -> {
                        // In tree mode a spacer takes the place of the folder arrow,
                        // so the badge lines up with folder rows.
                        if (tree) Spacer(Modifier.width(12.dp))

                        // The staged list shows the file's index status and the unstaged list its
                        // worktree status, so one file can carry different badges in the two
                        // lists.
                        val (tag, color) = statusBadge(if (staged) row.file.index else row.file.worktree)
                        ChangeBadge(tag, color)

                        // The file name carries the full path as its hint.
                        Hint(hint = row.file.path) {
                            // With no '/' the whole path is kept as the name, so a root-level file
                            // still shows its name.
                            Text(
                                row.file.path.substringAfterLast('/'),
                                fontSize = TypeScale.body,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }

                        // In list mode the parent directory follows the file name.
                        if (!tree) {
                            // A path with no '/' yields an empty directory and no caption:
                            // "src/app/Main.kt" gives "src/app", "README.md" gives "".
                            val dir = row.file.path.substringBeforeLast('/', "")
                            if (dir.isNotEmpty()) {
                                Text(
                                    dir,
                                    color = Palette.faint,
                                    fontSize = TypeScale.caption,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The checkbox sits outside the scrolling strip so it never scrolls away.
        val label = when (row) {
            is ChangeRow.Folder -> row.label
            is ChangeRow.File -> row.file.path.substringAfterLast('/')
        }
        // The checkbox label names the folder, or only the file name for a file, matching the
        // visible text rather than the full path.
        CheckCell(state, t("Select $label", "勾选 $label"), Modifier.fillMaxHeight(), onToggle)
    }
}
