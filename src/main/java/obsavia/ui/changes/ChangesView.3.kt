package obsavia.ui.changes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.WorkingFile
import obsavia.logic.CheckState
import obsavia.logic.checkState
import obsavia.logic.flattenChanges
import obsavia.ui.MenuEntry
import obsavia.ui.Palette
import obsavia.ui.TypeScale

// Карточка группы изменений: заголовок, список или текст для пустой группы, и нижняя панель.
@Composable
private fun ChangeGroup(
    title: String,
    empty: String,
    files: List<WorkingFile>,
    staged: Boolean,
    group: GroupState,
    tree: Boolean,
    current: Selection?,
    onSelect: (WorkingFile) -> Unit,
    batchMenu: (List<WorkingFile>) -> List<MenuEntry>,
    modifier: Modifier,
) {
    // Rows are rebuilt only when files, tree mode or collapsed folders change.
    val rows = remember(files, tree, group.collapsed) {
        flattenChanges(files, tree, group.collapsed)
    }
    // Checked paths with no file in this group are ignored, so the count and batch menu cover only
    // visible files.
    val picked = files.filter { it.path in group.checked }
    val state = checkState(files.map { it.path }, group.checked)

    Column(modifier) {
        // Всегда видимый заголовок группы с числом файлов
        Row(Modifier.fillMaxWidth().height(28.dp).padding(start = 14.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("$title · ${files.size}", color = Palette.muted, fontSize = TypeScale.small)
        }
        HorizontalDivider()
        // Weight gives the list all leftover height, keeping the footer at the bottom.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (files.isEmpty()) {
                Text(empty, color = Palette.faint, fontSize = TypeScale.small, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            } else {
                ChangeList(rows, staged, tree, group, current, onSelect)
            }
        }
        HorizontalDivider()
        // Toggle-all clears the set only when every file is checked; from a partial or empty state
        // it checks all current paths. The handler is re-remembered when state or files change so
        // it never acts on stale values.
        GroupFooter(
            allState = state, picked = picked.size, hasFiles = files.isNotEmpty(),
            menu = batchMenu(picked),
            onToggleAll = remember(group, state, files) {
                { group.checked = if (state == CheckState.ALL) emptySet() else files.mapTo(HashSet()) { it.path } }
            },
        )
    }
}
