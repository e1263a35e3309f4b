/*
 * Writes the edit's id into the shared actionMenu state, which holds a single id, so each call
 * replaces any earlier one.
 */
package obsavia.ui.tools

import androidx.compose.runtime.MutableState

import obsavia.git.RebaseEdit

/** Opens the action picker for [edit]. */
internal class SelectEditAction(private val edit: RebaseEdit, private val actionMenu: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        actionMenu.value = edit.id
    }
}
