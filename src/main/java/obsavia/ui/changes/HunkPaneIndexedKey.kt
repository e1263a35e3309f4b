/*
 * Builds the key from both the index and the pair stored at that index.
 */
package obsavia.ui.changes

import obsavia.git.ConflictPart

internal class HunkPaneIndexedKey(
	private val key: (Int, Pair<ConflictPart, Int>) -> Any,
	private val items: List<Pair<ConflictPart, Int>>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(index, items[index])
}
