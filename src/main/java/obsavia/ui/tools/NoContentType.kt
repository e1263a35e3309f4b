package obsavia.ui.tools

/** Content type of the item at an index: always none. */
class NoContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw rather than return null.
        items[index]
        return null
    }
}
