/*
 * Turns a per-item contentType function into an index lookup over items; null results pass through
 * unchanged.
 */
package obsavia.ui.changes

import obsavia.git.StashFile

// 按下标取 stash 文件列表元素的 contentType。
class StashDetailTypeLookup(private val contentType: (Any) -> Any?, private val items: List<StashFile>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
