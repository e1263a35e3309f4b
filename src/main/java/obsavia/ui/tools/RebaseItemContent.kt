/*
 * Draws one entry of an interactive rebase list: reorder buttons, an action button, the commit's
 * short id and message, and a message field when the action is REWORD. The edit comes from items
 * at index, and its commit is looked up in plan by id. Changes flow out only through the click and
 * value-change handlers built from editsState and actionMenuState.
 */
package obsavia.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import obsavia.git.InteractiveRebasePlan
import obsavia.git.RebaseAction
import obsavia.git.RebaseEdit
import obsavia.ui.DialogButton
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.textInputFocus

/**
 * Must be called with index inside items, since the edit is read directly by position.
 */
@Composable
internal fun LazyItemScope.RebaseItemContent(
    index: Int,
    items: List<RebaseEdit>,
    plan: InteractiveRebasePlan,
    busy: Boolean,
    editsState: MutableState<List<RebaseEdit>>,
    actionMenuState: MutableState<String?>)
{
val edit = items[index]
// first throws NoSuchElementException if no commit in plan has the edit's id.
val commit = plan.commits.first { it.id == edit.id }
Column(
    modifier = Modifier 
        .fillMaxWidth()
        .background(Palette.ground)
        .padding(8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Moving up is disabled for the first row (index 0) and whenever busy is true.
                    DialogButton(
                        label = "↑",
                        enabled = !busy && index > 0,
                        onClick = MoveEditUp(editsState, index)
                    )
                    // The last index comes from editsState, so with three edits the row at index 2
                    // gets a disabled down button.
                    DialogButton(
                        label = "↓",
                        enabled = !busy && index < editsState.value.lastIndex,
                        onClick = MoveEditDown(editsState, index)
                    )
                    // The label is the lowercased enum name, so a DROP edit shows "drop".
                    DialogButton(
                        label = edit.action.name.lowercase(),
                        color = Palette.accentInk,
                        enabled = !busy,
                        onClick = SelectEditAction(edit, actionMenuState)
                    )
                    Text(
                        commit.shortId,
                        fontSize = TypeScale.small,
                        fontFamily = codeFont,
                        modifier = Modifier.padding(end = 10.dp)
                    )
                    // weight(1f) gives the message the row's leftover width; dropped commits are
                    // tinted with the removed color.
                    Text(
                        commit.shortMessage,
                        fontSize = TypeScale.body,
                        color = if (edit.action == RebaseAction.DROP)
                            Palette.removed else Palette.ink,
                        modifier = Modifier.weight(1f)
                    )
                }
                if (edit.action == RebaseAction.REWORD) {
                    // Height is capped at 150dp so long messages scroll inside the field instead
                    // of stretching the row.
                    OutlinedTextField(
                        value = edit.message,
                        onValueChange = EditMessageConfirm(edit, editsState),
                        enabled = !busy,
                        label = { Text("New commit message") },
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = 150.dp).textInputFocus()
                    )
                }
}
}
