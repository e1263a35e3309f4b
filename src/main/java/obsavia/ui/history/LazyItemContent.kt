/*
 * Renders one lazy-list row: the list entry at a position holds an index that picks both the
 * commit and its graph row, which go to CommitRow along with head and selection flags and
 * callbacks.
 */
package obsavia.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import obsavia.RepoState
import obsavia.git.CommitInfo

/** Looks up each visible row's commit and graph row and wires its callbacks into [CommitRow]. */
public class LazyItemContent(
    private val items: List<Any?>,
    private val state: RepoState,
    private val lanesShown: Int,
    private val selected: CommitInfo?,
    private val now: Long,
    private val focus: FocusRequester,
    private val onSelect: (CommitInfo) -> Unit,
    private val onMenu: (CommitInfo) -> Unit,
    private val highlight: Int?,
    private val hoverLine: MutableState<Int?>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, position: Int) {
        // Every entry in items must be an Int, since any other value fails this cast during
        // composition.
        val index = items[position] as Int
        // Commits and rows share one index, so both lists must line up; for example, items[3] = 7
        // reads commits[7] and rows[7].
        val c = state.result.commits[index]
        val row = state.rows[index]
        // The click lambda is rebuilt only when focus, onSelect or the commit changes, and it
        // requests focus before selecting.
        CommitRow(
            c = c,
            row = row,
            lanesShown = lanesShown,
            isHead = c.id == state.headId,
            isSelected = c.id == selected?.id,
            nowSeconds = now,
            onClick = remember(focus, onSelect, c) { { focus.requestFocus(); onSelect(c) } },
            onMenu = onMenu,
            branchColors = state.branchColors,
            highlight = highlight,
            onHoverLine = remember { { it: Int? -> hoverLine.value = it } },
        )
    }
}
