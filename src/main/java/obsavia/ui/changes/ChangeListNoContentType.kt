package obsavia.ui.changes

// Default content type: every item gets null.
object ChangeListNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any input, so every row shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
