package obsavia.ui.changes

import obsavia.git.StashEntry

// 选中 stash 条目时以其 id 回调 onSelect。
internal class StashEntrySelectAction(private val onSelect: (String) -> Unit, private val entry: StashEntry) : () -> Unit {
    override fun invoke() {
        // Only the entry's id, not the entry itself, reaches onSelect.
        onSelect(entry.id)
    }
}
