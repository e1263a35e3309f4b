package obsavia.ui.tools

/** Key of the item at an index, computed from the index and the item. */
class ItemKeyAt(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
