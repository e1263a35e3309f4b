package obsavia.ui.changes

private class HunkPaneIndexedKey(
	private val key: (Int, Hunk) -> Any,
	private val items: List<Hunk>,
) : (Int) -> Any {
	/**
	 * The key gets both position and hunk, so identical hunks can still get distinct keys.
	 */
	override fun invoke(index: Int): Any = key(index, items[index])
}
