package obsavia.ui.tools

import androidx.compose.runtime.MutableState

import obsavia.git.RebaseEdit

/** Moves the edit at [index] one place up. */
internal class MoveEditUp(private val edits: MutableState<List<RebaseEdit>>, private val index: Int) : () -> Unit {
    override fun invoke() {
        val list = edits.value.toMutableList()
        // index must be at least 1; at 0, the add at -1 throws.
        list.add(index - 1, list.removeAt(index))
        edits.value = list
    }
}
