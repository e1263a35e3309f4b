/*
 * Turns a per-file key function into an index-based one by looking up items[index].
 */
package obsavia.ui.changes

import obsavia.git.WorkingFile

internal class ConflictViewItemsKey(
	private val key: (WorkingFile) -> Any,
	private val items: List<WorkingFile>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
