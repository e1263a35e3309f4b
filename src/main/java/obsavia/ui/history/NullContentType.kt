package obsavia.ui.history

/**
 * Default `contentType` lambda: every item has a null content type.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Null is a valid content type, so all items count as compatible for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
