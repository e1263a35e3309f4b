package obsavia.ui.changes

// stash 文件列表 items 的默认 contentType：恒为 null。
object StashDetailNullKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives all file rows one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
