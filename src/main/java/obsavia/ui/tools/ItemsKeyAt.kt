/*
 * Maps an index to the key computed for the item there.
 */
package obsavia.ui.tools

internal class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
