/*
 * Gives a lazy list the content type for an index by applying contentType to the file at that
 * index.
 */
package obsavia.ui.changes

import obsavia.git.WorkingFile

internal class ConflictViewItemsContentType(
	private val contentType: (WorkingFile) -> Any?,
	private val items: List<WorkingFile>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
