package obsavia.ui.changes

import obsavia.logic.ChangeRow

// Maps a list index to the key of the row at that index.
class ChangeListItemKey(
    private val key: (ChangeRow) -> Any,
    private val items: List<ChangeRow>,
) : (Int) -> Any {
    /**
     * The index must lie within items. The key is taken from the row itself, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
