package obsavia.ui.tools

import androidx.compose.runtime.MutableState

import obsavia.git.RebaseEdit

/** Applies a new [message] to [edit], leaving other fields untouched. */
internal class EditMessageConfirm(private val edit: RebaseEdit, private val edits: MutableState<List<RebaseEdit>>) : (String) -> Unit {
    override fun invoke(message: String) {
        // Only the edit's id is passed on, with the message copy as the change.
        changeEdit(edits, edit.id, WithEditMessage(message))
    }
}
