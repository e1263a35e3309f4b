package obsavia.ui.history

/** Looks up the content type of the item at an index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when index is outside items, and a null type is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
