package obsavia.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import obsavia.logic.DiffSyntax
import obsavia.logic.SplitRow
import obsavia.ui.changes.DiffSelection

/** Emits one split-diff row: left and right cells side by side, separated by a [VerticalDivider]. */
internal class SplitDiffRowContent(
    private val items: List<SplitRow>,
    private val selection: DiffSelection?,
    private val syntax: DiffSyntax?,
    private val side: MutableState<Boolean?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; otherwise this throws IndexOutOfBoundsException.
        val row = items[index]
        // Each row spans the full width at a fixed line height.
        Row(
            modifier = Modifier.fillMaxWidth().height(LineHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // true => before (left), false => after (right).
            for ((left, line) in listOf(true to row.left, false to row.right)) {
                // Emitted only before the right cell, so exactly one divider sits between the two
                // halves.
                if (!left) VerticalDivider()
                // Keyed on left, so each side keeps one handler across recompositions;
                // pointerInput restarts only when left or the handler changes.
                val handler = remember(left) { SplitDiffPointerHandler(left, side) }
                SplitCell(
                    line,
                    left,
                    // The weight sizes the cell; fillMaxHeight stretches it to
                    // the row's height.
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .pointerInput(left, handler),
                    selection,
                    syntax,
                    // Active when no side is chosen or this cell is on the chosen side.
                    side.value == null || side.value == left,
                )
            }
        }
    }
}
