package obsavia.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Focus state of text editors, one entry per editor key, so that shortcut handlers can check
 * whether any editor is focused at the moment a key is pressed.
 */
class TextFocus {
    /**
     * False entries mean a registered editor without focus; editing treats them like absent keys.
     */
    val active: SnapshotStateMap<Any, Boolean> = mutableStateMapOf()

    /** Whether some registered field currently holds focus. */
    val editing: Boolean get() = active.values.any { it }
}
