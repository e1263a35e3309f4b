package obsavia.ui.tools

import androidx.compose.runtime.MutableState

import obsavia.git.RebaseEdit

/** Moves the edit at [index] one place down. */
internal class MoveEditDown(private val edits: MutableState<List<RebaseEdit>>, private val index: Int) : () -> Unit {
    override fun invoke() {
        val list = edits.value.toMutableList()
        // index must be below the last; at the last, the add past the end throws.
        list.add(index + 1, list.removeAt(index))
        edits.value = list
    }
}
