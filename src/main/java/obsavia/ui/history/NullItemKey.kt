package obsavia.ui.history

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so even a null item gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
