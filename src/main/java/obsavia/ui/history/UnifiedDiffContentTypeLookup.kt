package obsavia.ui.history

/**
 * `contentType` lambda that maps an item index to the content type of the
 * item at that index in [items].
 */
class UnifiedDiffContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items; otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
