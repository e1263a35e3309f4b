package obsavia.ui.changes

import obsavia.git.ConflictPart

internal class HunkPaneItemLookup(private val items: List<Pair<ConflictPart, Int>>) : (Int) -> Any? {
	// Hunks carry no content type; the item is still looked up for the index.
	override fun invoke(index: Int): Any? {
		// An out-of-range index throws here instead of quietly returning null.
		items[index]
		return null
	}
}
