package obsavia.ui.changes

import obsavia.logic.ChangeRow

// Maps a list index to the content type of the row at that index.
class ChangeListContentType(
    private val contentType: (ChangeRow) -> Any?,
    private val items: List<ChangeRow>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
