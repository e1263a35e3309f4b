package obsavia.ui.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ClipboardManager
import obsavia.git.GitCli
import obsavia.logic.DirRow
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** One row of the files-view list — an item, a delayed Loading placeholder, or a Note. */
@Composable
private fun LazyItemScope.FilesViewItem(
    items: List<DirRow>,
    index: Int,
    now: Long,
    selected: MutableState<String?>,
    filtering: Boolean,
    expanded: MutableState<Set<String>>,
    onFailure: (String, String) -> Unit,
    scope: CoroutineScope,
    root: File,
    clipboard: ClipboardManager,
    onSuccess: (String) -> Unit,
    status: MutableState<String?>,
    onShowChanges: (String) -> Unit,
    onShowHistory: (String) -> Unit,
    busy: Boolean,
    onRun: (debugLabel: String, opName: String, allowDiscard: Boolean, isCherryPick: Boolean) -> Unit,
    cli: GitCli,
    listFocus: FocusRequester,
    revision: MutableState<Int>,
    dialog: MutableState<Any?>,
    menu: MutableState<Any?>,
) = when (val row = items[index]) {
    is DirRow.Loading -> AfterDelay { LoadingRowContent(row) }
    is DirRow.Note -> RowNote(row.text, row.depth)
    is DirRow.Item -> TreeTableRow(
        row = row, now = now, selected = row.entry.path == selected.value,
        onSelect = { selectRow(row, listFocus, selected) },
        onToggle = { toggleRow(row, listFocus, selected, filtering, expanded) },
        onShow = { showRow(row, onFailure, filtering, expanded, selected, scope, root) },
        onMenu = {
            runRowMenu(
                row, selected, root, filtering, busy, expanded, onFailure, scope, clipboard,
                onSuccess, status, onShowChanges, onShowHistory, onRun, revision, cli, dialog, menu,
            )
        },
    )
}
