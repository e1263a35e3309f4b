package obsavia.ui.changes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import obsavia.git.WorkingFile

/** Holder for the checked and collapsed path sets. */
internal class GroupState {
    var checked: Set<String> by mutableStateOf(emptySet())
    var collapsed: Set<String> by mutableStateOf(emptySet())

    /** Drops checked paths that are not among the given files. */
    fun prune(files: List<WorkingFile>) {
        val live = files.mapTo(HashSet()) { it.path }
        // Reassigns only when some checked path is gone, so an unchanged set causes no state write
        // or recomposition.
        if (!live.containsAll(checked)) checked = checked.filterTo(HashSet()) { it in live }
    }
}
