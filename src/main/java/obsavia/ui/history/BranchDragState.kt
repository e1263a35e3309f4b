package obsavia.ui.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import obsavia.git.RefLabel

// Hit-rects and hover state for an active branch-drag gesture.
class BranchDragState(
    val enabled: Boolean,
    val onDrop: (source: RefLabel, target: RefLabel) -> Unit,
) {
    /**
     * mutableMapOf keeps insertion order, which decides the winner when targets overlap.
     */
    val targets = mutableMapOf<Any, Pair<RefLabel, Rect>>()
    val blockers = mutableMapOf<Any, Rect>()
    var source by mutableStateOf<RefLabel?>(null)
    var over by mutableStateOf<RefLabel?>(null)
    var point: Offset = Offset.Zero

    fun move(point: Offset) {
        this.point = point
        // A blocker under the pointer clears the hover; otherwise the last registered target
        // under the pointer that is not the source wins.
        over = if (blockers.values.any { it.contains(point) }) {
            null
        } else {
            targets.values.lastOrNull { (label, rect) -> rect.contains(point) && label != source }?.first
        }
    }

    fun cancel() {
        source = null
        over = null
    }

    fun drop() {
        val src = source
        val dst = over
        // Source and hover are read first, so the gesture is cleared before onDrop runs.
        cancel()
        // Same name and kind means dropping onto itself, which is ignored.
        if (enabled && src != null && dst != null && (src.name != dst.name || src.kind != dst.kind)) {
            onDrop(src, dst)
        }
    }
}
