package obsavia.ui.history

/**
 * `key` lambda that maps an item index to the key of the item at that index
 * in [items].
 */
class UnifiedDiffKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be distinct across items, as lazy lists require unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
