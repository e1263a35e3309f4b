package obsavia.ui.history

/** Adapts a per-item key function to the index-based form used by lazy lists. */
public class LazyItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must fall inside items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
