package obsavia.ui.changes

private class HunkPaneItemLookup(private val items: List<Hunk>) : (Int) -> Any? {
	// Hunks carry no content type; the item is still looked up for the index.
	override fun invoke(index: Int): Any? {
		// An out-of-range index throws here instead of quietly returning null.
		items[index]
		return null
	}
}
