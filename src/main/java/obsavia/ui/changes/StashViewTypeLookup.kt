/*
 * Turns a per-entry contentType function into an index lookup over the stash entries; null results
 * pass through.
 */
package obsavia.ui.changes

import obsavia.git.StashEntry

// 按下标取 stash 条目列表元素的 contentType。
class StashViewTypeLookup(private val contentType: (Any) -> Any?, private val items: List<StashEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
