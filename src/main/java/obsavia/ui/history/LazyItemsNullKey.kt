/*
 * A key function that returns null for every item.
 */
package obsavia.ui.history

public object LazyItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
