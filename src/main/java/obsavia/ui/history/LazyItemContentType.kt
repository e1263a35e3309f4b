package obsavia.ui.history

/** Adapts a per-item content-type function to the index-based form used by lazy lists. */
public class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as LazyItemKey: an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
