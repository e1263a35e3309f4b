/*
 * Derives a row's covered paths, tri-state check and selection from the shared GroupState, then
 * hands ChangeLine remembered click and check callbacks that write new sets back into that state.
 */
package obsavia.ui.changes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import obsavia.git.WorkingFile
import obsavia.logic.ChangeRow
import obsavia.logic.CheckState
import obsavia.logic.checkState

// One row of the change list: a file selects it, a folder toggles its collapsed
// state, and the check box toggles every path the row covers.
@Composable
internal fun LazyItemScope.ChangeListItemContent(
    items: List<ChangeRow>,
    index: Int,
    group: GroupState,
    tree: Boolean,
    staged: Boolean,
    current: Selection?,
    contentWidth: Dp,
    scroll: ScrollState,
    onSelect: (WorkingFile) -> Unit,
) {
    val row = items[index]
    // A folder covers all its listed paths, a file only its own.
    val coveredBy = if (row is ChangeRow.Folder) row.paths else listOf((row as ChangeRow.File).file.path)
    val state = checkState(coveredBy, group.checked)
    // The staged flag must match too, so a path in both lists is highlighted in only one.
    val selected = row is ChangeRow.File && current == Selection(row.file.path, staged)

    val onClick = remember(row, onSelect, group) {
        {
            when (row) {
                is ChangeRow.File -> onSelect(row.file)
                is ChangeRow.Folder -> {
                    val collapsed = group.collapsed
                    group.collapsed =
                        if (row.collapsed) collapsed - row.path else collapsed + row.path
                }
            }
        }
    }
    // Keyed on state so the toggle direction follows the current check state.
    val onCheck = remember(group, state, coveredBy) {
        {
            val checked = group.checked
            // Only a fully checked row clears; a partly checked folder, say one of three paths,
            // checks all three.
            group.checked = if (state == CheckState.ALL) {
                checked - coveredBy.toSet()
            } else {
                checked + coveredBy
            }
        }
    }
    ChangeLine(row, tree, staged, selected, state, contentWidth, scroll, onClick, onCheck)
}
