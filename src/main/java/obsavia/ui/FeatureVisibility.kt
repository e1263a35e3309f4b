package obsavia.ui

// Feature ids that are hidden from the UI
object FeatureVisibility {
    /**
     * Any id not in this set is visible, including unknown or empty ids.
     */
    private val hidden = setOf("ai", "reflog")
    fun visible(id: String) = id !in hidden
}
