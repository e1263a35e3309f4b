package obsavia.ui.changes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import obsavia.git.StashEntry

// One row per stash entry; the entry equal to `current` is shown as selected, and a click hands
// its id to onSelect.
internal fun LazyListScope.stashItems(
    items: List<StashEntry>,
    current: StashEntry?,
    onSelect: (String) -> Unit,
) {
    // Keys are stash ids, so row state follows an entry when entries above it are added or removed.
    items(
        items.size,
        key = StashViewKeyLookup({ (it as StashEntry).id }, items),
        contentType = StashViewTypeLookup(StashViewNullKey, items),
    ) { index ->
        val entry = items[index]
        val isCurrent = entry == current
        // Keyed on both, the click action is rebuilt only when the entry or callback changes.
        StashRow(entry, isCurrent, remember(onSelect, entry) { StashEntrySelectAction(onSelect, entry) })
    }
}
