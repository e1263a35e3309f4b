/*
 * A function that ignores its argument and returns null for every item.
 */
package obsavia.ui.changes

internal object ConflictViewItemsNullKey : (Any?) -> Any? {
	override fun invoke(item: Any?): Any? = null
}
