package obsavia.ui.history

/** Looks up the key of the item at an index. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items, and the returned key is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
