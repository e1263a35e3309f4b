package obsavia.ui.changes

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import obsavia.git.WorkingFile
import obsavia.logic.ChangeRow

// The width of the checkbox cell of a row.
private val CheckCellWidth = (18 + 3 + 3).dp

// The track at the right edge reserved for the scrollbars.
private val ScrollbarGutter = 18.dp

/**
 * One list of changes, staged or not; all rows share one horizontal scroll and one content width.
 */
@Composable
private fun ChangeList(
    rows: List<ChangeRow>,
    staged: Boolean,
    /** Show the working list as a directory tree instead of a flat list. */
    tree: Boolean,
    group: GroupState,
    current: Selection,
    onSelect: (WorkingFile) -> Unit,
) {
    // Kept across recompositions so the vertical position survives and the scrollbar can follow
    // it.
    val listState = rememberLazyListState()
    // The horizontal scroll shared by all rows.
    val scroll = rememberScrollState()
    // Density is a key of the width cache below, so row widths are measured again when it changes.
    val d = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // The width of the widest row, shared by all rows so they scroll together.
    val contentWidth = remember(rows, tree, d) { widestRow(rows, tree, measurer, d) }

    // Whether there is horizontal overflow to scroll. When there is not, the
    // horizontal scrollbar is not drawn and the list gets no bottom padding.
    val canHorizontalScroll = scroll.maxValue > 0 && scroll.maxValue != Int.MAX_VALUE

    // Box: the list claims the whole area, the scrollbars float on top of it.
    // The vertical scrollbar sits at the right edge; the horizontal one at the
    // bottom, only if there is something to scroll to.
    Box(Modifier.fillMaxSize()) {
        // A narrow empty track at the end for the vertical scrollbar (see ScrollbarGutter).
        LazyColumn(
            Modifier.fillMaxSize().padding(end = ScrollbarGutter),
            listState,
            // The bottom padding only when the horizontal scrollbar is shown.
            contentPadding = PaddingValues(bottom = if (!canHorizontalScroll) 0.dp else 10.dp),
        ) {
            val base =
                listOf(
                    Selection.Section(staged),
                    Selection.Group,
                    Selection.Text,
                )
            // Adds one directory line of the tree as a lazy item.
            fun direntRow(
                d: DirentRow,
                path: String,
            ) = item(key = "$path/${d.name}") {
                val n = d.node
                // The line is highlighted when its node is the current selection.
                DirentLine(
                    d.name,
                    n.changed,
                    n.untracked,
                    n.suppressed,
                    n.submodule,
                    n.staged,
                    n.overridden,
                    n.counts,
                    n == current,
                    depth = d.depth,
                    preview = n.preview,
                    contentWidth = contentWidth,
                    horizontalScroll = scroll,
                ) {
                    // Paths are compared, so clicking the directory line that is already selected
                    // does not call onSelect again.
                    if (n.file.fullPath != current.file?.fullPath) onSelect(
                        n.file,
                    )
                }
            }
            // Shared by the tree and flat modes, so a file row looks and selects the same in both.
            val node = node@{ f: WorkingFile ->
                FileRow(
                    f,
                    staged,
                    f == current.file,
                    group,
                    contentWidth = contentWidth,
                    horizontalScroll = scroll,
                ) {
                    // The same path check as for directory lines: re-clicking the selected file is
                    // a no-op.
                    if (f.fullPath !=
                        current.file?.fullPath
                    ) {
                        onSelect(f)
                    }
                }
            }
            if (tree) {
                treeItems(tree(rows), "", base, node, ::direntRow)
            } else {
                // Header keys carry the "h-" prefix so they cannot clash with file keys, which are
                // bare paths; LazyColumn needs every key to be unique.
                rows.forEach { r ->
                    when (r) {
                        is ChangeRow.Header ->
                            item(key = "h-${r.folder}") {
                                FolderHeader(r.folder, r.n)
                            }

                        is ChangeRow.Row ->
                            item(key = r.file.fullPath) {
                                node(
                                    r.file,
                                )
                            }
                    }
                }
            }
        }
        // Vertical is always; horizontal only when there is something to scroll.
        VerticalScrollbar(
            rememberScrollbarAdapter(listState),
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
        )
        if (canHorizontalScroll) {
            // The right end is pulled back by the scrollbar gutter and the
            // checkbox cell.
            HorizontalScrollbar(
                rememberScrollbarAdapter(scroll),
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(end = ScrollbarGutter + CheckCellWidth),
            )
        }
    }
}
