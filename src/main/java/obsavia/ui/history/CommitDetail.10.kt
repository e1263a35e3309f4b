package obsavia.ui.history

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.logic.DiffSyntax
import obsavia.logic.toSplitRows
import obsavia.ui.changes.DiffSelection
import obsavia.logic.DiffLine

/**
 * A diff in a two-column (side-by-side) layout, shown as a selectable [LazyColumn] with a
 * vertical scrollbar. The rows are built from [lines] once per list of lines.
 */
@Composable
fun SplitDiff(
    lines: List<DiffLine>,
    modifier: Modifier,
    selection: DiffSelection? = null,
    syntax: DiffSyntax? = null,
) {
    val rows = remember(lines) { lines.toSplitRows() }
    // The list and the scrollbar read this same state, so dragging either one moves the other.
    val listState = rememberLazyListState()
    // The column side shared by all rows; null until a row sets it.
    var side by remember { mutableStateOf<SplitSide?>(null) }
    // The container wraps the whole list so a text selection can cross row boundaries.
    SelectionContainer(modifier) {
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // Every row gets the shared side and may replace it, and any change recomposes the
                // rows that read it.
                items(rows) { row ->
                    splitDiffRow(row, selection, syntax, side) { side = it }
                }
            }
            // Drawn after the list inside the Box, so it overlays the list's right edge.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(listState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}
