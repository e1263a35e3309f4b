package obsavia.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.OperationIntent
import obsavia.git.PreviewKind
import obsavia.git.RebaseAction
import obsavia.git.RebaseEdit
import obsavia.git.interactiveRange
import obsavia.ui.DialogButton
import obsavia.ui.GitMenuPopup
import obsavia.ui.MenuItem
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.Loaded
import obsavia.ui.t

/**
 * The interactive rebase editor for the commits after [base] on the current branch, oldest
 * first: reorder them, choose each one's action, reword messages. The edited plan is validated
 * on every change and handed to [onPreview] for the preview/confirm dialog.
 */
@Composable
fun InteractiveRebaseDialog(
    cli: GitCli,
    base: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onPreview: (OperationIntent) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {},
        dismissButton = { DialogButton(t("Cancel", "取消"), onClick = onDismiss) },
        title = { Text(t("Edit commits after ${base.take(7)}", "编辑 ${base.take(7)} 之后的提交"), fontSize = TypeScale.heading) },
        text = {
            Loaded(cli to base, Modifier.width(640.dp).heightIn(min = 180.dp), { cli.interactiveRange(base) }) { plan ->
                val editsState = remember(plan) { mutableStateOf(plan.edits) }
                val actionMenuState = remember(plan) { mutableStateOf<String?>(null) }
                val edited = plan.copy(edits = editsState.value)
                // The reason the edited plan can't run, or null when it is valid.
                val problem = remember(edited) { runCatching { edited.validate() }.exceptionOrNull()?.message }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                        items(editsState.value.size, ItemsKeyAt({ (it as RebaseEdit).id }, editsState.value),
                            ItemsContentTypeAt(ItemsNullContentType, editsState.value)) { index ->
                            RebaseItemContent(index, editsState.value, plan, busy, editsState, actionMenuState)
                        }
                    }
                    problem?.let { Text(it, color = Palette.removed, fontSize = TypeScale.small) }
                    // The dialog closes first, so the preview opens with no editor behind it.
                    DialogButton(t("Preview…", "预览…"), color = Palette.accentInk, enabled = !busy && problem == null) {
                        onDismiss()
                        onPreview(OperationIntent(PreviewKind.REBASE, plan.base, expectedHead = plan.head, interactive = edited))
                    }
                }
                actionMenuState.value?.let { id ->
                    val edit = editsState.value.first { it.id == id }
                    GitMenuPopup(
                        RebaseAction.entries.map { action ->
                            MenuItem(action.name.lowercase(), checked = action == edit.action) {
                                changeEdit(editsState, edit.id) { it.copy(action = action) }
                            }
                        },
                        { actionMenuState.value = null },
                    )
                }
            }
        },
    )
}

/** Replaces the edit with [id] by [change] applied to it; the list keeps its order. */
internal fun changeEdit(edits: MutableState<List<RebaseEdit>>, id: String, change: (RebaseEdit) -> RebaseEdit) {
    edits.value = edits.value.map { if (it.id == id) change(it) else it }
}
