package obsavia.ui.changes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import obsavia.git.StashEntry

// One row per stash entry; the entry equal to `current` is shown as selected.
internal fun LazyListScope.stashItems(
    items: List<StashEntry>,
    current: StashEntry?,
    onSelect: (StashEntry) -> Unit,
) {
    // No key is passed, so rows are tracked by list position.
    items(items) { entry ->
        val isCurrent = entry == current
        // Keyed on both, the click lambda is rebuilt only when the entry or callback changes.
        StashRow(entry, isCurrent, remember(onSelect, entry) { { onSelect(entry) } })
    }
}
