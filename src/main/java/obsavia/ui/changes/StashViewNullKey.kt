package obsavia.ui.changes

// stash 条目列表 items 的默认 contentType：恒为 null。
object StashViewNullKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives all entry rows one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
